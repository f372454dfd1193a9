/*
 * Builds a PowerPoint report with Apache POI: it lays out attachments on slides, adds a closing
 * thank-you slide, and prepares report JSON before it is rendered. Images are fetched from the
 * attachment file service, measured with ImageIO, scaled to fit, and placed two to a row, or alone
 * and centred. Non-image attachments become a numbered, underlined list with hyperlinks. All
 * placement goes through a shared slide context: ensure is called with the height a block needs,
 * the slide it returns is drawn on at the curY cursor, and curY is then moved down. Static tables
 * set field order, column order and which JSON fields each sub-node from D3-01 to D4-06 renders.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;

import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFHyperlink;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;

/**
 * The only instance state shown is valueMap, which translateValue reads; every other member is a
 * constant or works through its arguments and the slide context.
 */
public class PptReportGenerator implements ReportGenerator {

    private static final Log logger = LogFactory.getLog(PptReportGenerator.class);
    /**
     * C_TEXT is the dark grey used for image captions and the thank-you heading; C_WHITE fills the
     * closing slide background.
     */
    private static final Color C_WHITE = Color.WHITE, C_TEXT = new Color(0x33, 0x33, 0x33);

    /**
     * Splits attachments into images and other files, keeping their original order, then renders
     * all images before the file list. A null or empty list returns without touching ctx, so no
     * slide space is claimed.
     */
    private void renderAttachments(SlideCtx ctx, List<AttachmentInfo> attachments) {
        if (attachments == null || attachments.isEmpty()) return;
        List<AttachmentInfo> images = new ArrayList<>(attachments.size());
        List<AttachmentInfo> docs = new ArrayList<>(attachments.size());
        for (AttachmentInfo att : attachments) {
            if (att.isImage()) {
                images.add(att);
            } else {
                docs.add(att);
            }
        }
        if (!images.isEmpty()) {
            // 图片排版：每行最多2张，有序遍历保持原始顺序
            int maxPairW = 380;
            // A lone image may be wider than one slot of a pair (420 against 380) because it takes
            // the whole row. All sizes are slide coordinates, and capH is the height of the
            // caption band under an image.
            int maxSingleW = 420;
            int maxImgH = 180;
            int gapX = 20;
            int gapY = 8;
            int capH = 16;
            int idx = 0;
            while (idx < images.size()) {
                // A pair is only tried while at least two images remain. With five images, the
                // pairs are (0,1) and (2,3), and image 4 is rendered alone.
                if (idx + 1 < images.size()) {
                    AttachmentInfo a1 = images.get(idx);
                    AttachmentInfo a2 = images.get(idx + 1);
                    byte[] img1 = safeDownloadImagePpt(a1);
                    byte[] img2 = safeDownloadImagePpt(a2);
                    // A row of two needs both downloads to succeed. Otherwise each image that did
                    // download is rendered alone and a failed one is skipped; either way idx moves
                    // past both.
                    if (img1 != null && img2 != null) {
                        int[] s1 = calcScaledSizePpt(img1, maxPairW, maxImgH);
                        int[] s2 = calcScaledSizePpt(img2, maxPairW, maxImgH);
                        // The row takes the taller image's height so the next row starts below
                        // both images. For example, heights 180 and 120 give rowH 180.
                        int rowH = Math.max(s1[1], s2[1]);
                        String cap1 = getPptCaption(a1), cap2 = getPptCaption(a2);
                        // The caption band is reserved for the whole row if either image has a
                        // caption, so both captions sit on the same line.
                        boolean hasCap = !cap1.isEmpty() || !cap2.isEmpty();
                        // Example: rowH 180 with a caption needs 180 + 16 + 8 = 204.
                        int needH = rowH + (hasCap ? capH : 0) + gapY;
                        // ensure runs before any shape is created, and both images then read the
                        // same ctx.curY, so they share a top edge.
                        XSLFSlide sl = ctx.ensure(needH);

                        // 左图
                        int leftX = 40;
                        XSLFPictureData pd1 = ctx.ppt.addPicture(img1, detectPicType(a1.getType()));
                        XSLFPictureShape pic1 = sl.createPicture(pd1);
                        pic1.setAnchor(new Rectangle(leftX, ctx.curY, s1[0], s1[1]));
                        // 右图
                        int rightX = leftX + maxPairW + gapX;
                        XSLFPictureData pd2 = ctx.ppt.addPicture(img2, detectPicType(a2.getType()));
                        XSLFPictureShape pic2 = sl.createPicture(pd2);
                        pic2.setAnchor(new Rectangle(rightX, ctx.curY, s2[0], s2[1]));

                        // curY is moved only after both pictures are anchored; moving it between
                        // them would stagger the pair.
                        ctx.curY += rowH;
                        if (hasCap) {
                            if (!cap1.isEmpty()) {
                                XSLFTextBox cb1 = sl.createTextBox();
                                // The caption box spans the full 380-wide slot with centred text,
                                // so the caption is centred under the slot rather than under a
                                // narrower scaled image.
                                cb1.setAnchor(new Rectangle(leftX, ctx.curY, maxPairW, capH));
                                XSLFTextParagraph p1 = cb1.addNewTextParagraph();
                                p1.setTextAlign(TextParagraph.TextAlign.CENTER);
                                addRun(p1, cap1, 7, false, C_TEXT);
                            }
                            if (!cap2.isEmpty()) {
                                XSLFTextBox cb2 = sl.createTextBox();
                                cb2.setAnchor(new Rectangle(rightX, ctx.curY, maxPairW, capH));
                                XSLFTextParagraph p2 = cb2.addNewTextParagraph();
                                p2.setTextAlign(TextParagraph.TextAlign.CENTER);
                                addRun(p2, cap2, 7, false, C_TEXT);
                            }
                            ctx.curY += capH;
                        }
                        ctx.curY += gapY;
                        idx += 2;
                    } else {
                        // If only one of the two downloads worked, that image is laid out alone
                        // and centred, using the single-image width.
                        if (img1 != null) renderSingleImagePpt(ctx, a1, img1, maxSingleW, maxImgH, gapY, capH);
                        idx++;
                        if (img2 != null) renderSingleImagePpt(ctx, a2, img2, maxSingleW, maxImgH, gapY, capH);
                        idx++;
                    }
                } else {
                    AttachmentInfo a = images.get(idx);
                    byte[] img = safeDownloadImagePpt(a);
                    if (img != null) renderSingleImagePpt(ctx, a, img, maxSingleW, maxImgH, gapY, capH);
                    idx++;
                }
            }
        }
        if (!docs.isEmpty()) {
            // Space for the whole list is asked for at once: a 26-high label, 20 per entry and a 6
            // margin. Three files need 26 + 60 + 6 = 92.
            int needH = 26 + docs.size() * 20 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            addSubLabel(sl, ResManager.loadKDString("附件清单", "PptReportGenerator_42", "qmc-pqt-8dcore", new Object[0]), ctx.curY);
            // Moves the cursor below the "attachment list" label before the first entry.
            ctx.advance(26);
            for (int i = 0; i < docs.size(); i++) {
                AttachmentInfo att = docs.get(i);
                String fileName = att.getName() != null ? att.getName() : "";
                String caption = att.getReportConfig() != null && att.getReportConfig().getCaption() != null
                        ? att.getReportConfig().getCaption() : "";
                // Entries are numbered from 1 and add " - caption" only when a caption exists. The
                // second file "a.pdf" with caption "Spec" reads "2. a.pdf - Spec".
                String displayText = (i + 1) + ". " + fileName + (caption.isEmpty() ? "" : " - " + caption);
                XSLFTextBox box = sl.createTextBox();
                box.setAnchor(new Rectangle(40, ctx.curY, 880, 20));
                XSLFTextParagraph p = box.addNewTextParagraph();
                XSLFTextRun run = p.addNewTextRun();
                run.setText(displayText);
                run.setFontFamily("Microsoft YaHei");
                run.setFontSize(9.0);
                // The blue colour and the underline make the entry look like a link even when no
                // URL is attached.
                run.setFontColor(new Color(0x05, 0x63, 0xC1));
                run.setUnderlined(true);
                // 添加超链接到文件地址
                String fileUrl = att.getUrl();
                // A hyperlink is added only for a non-empty URL. If creating it fails, the failure
                // is logged and the entry still shows as plain text.
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    try {
                        XSLFHyperlink link = run.createHyperlink();
                        link.setAddress(fileUrl);
                    } catch (Exception e) {
                        logger.warn("PPT添加附件超链接失败: {}", e.getMessage());
                    }
                }
                // Each entry moves the cursor by 14.
                ctx.advance(14);
            }
        }
    }

    /**
     * Returns null instead of throwing for a missing URL, empty data or any exception, so callers
     * treat null as "skip this image".
     */
    private byte[] safeDownloadImagePpt(AttachmentInfo att) {
        try {
            String url = att.getUrl();
            if (url == null || url.isEmpty()) return null;
            byte[] data = downloadImage(url);
            return data != null && data.length > 0 ? data : null;
        } catch (Exception e) {
            logger.warn("PPT下载图片失败: {}, {}", att.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Scales to fit while keeping the aspect ratio. Width is capped at maxW and height follows; if
     * the height then exceeds maxH, height is capped and width is recomputed. Example: 1000x500
     * with limits 380x180 gives 380x190, then 360x180. Results are never below 20x15.
     */
    private int[] calcScaledSizePpt(byte[] imageData, int maxW, int maxH) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imageData));
            // ImageIO.read returns null when no reader recognises the bytes; that case, like an
            // exception, falls through to the default size.
            if (img != null) {
                int origW = img.getWidth(), origH = img.getHeight();
                int w = Math.min(origW, maxW);
                int h = (int) ((double) origH / origW * w);
                if (h > maxH) { h = maxH; w = (int) ((double) origW / origH * h); }
                return new int[]{Math.max(w, 20), Math.max(h, 15)};
            }
        } catch (Exception e) {
            logger.warn("PPT读取图片尺寸失败，使用默认尺寸");
        }
        // Fallback is 200x150 clipped to the limits, so 200x150 for a 380x180 slot.
        return new int[]{Math.min(200, maxW), Math.min(150, maxH)};
    }

    /** 图片说明：优先取报告配置中的说明，否则取文件名，无附件号前缀 */
    private String getPptCaption(AttachmentInfo att) {
        if (att.getReportConfig() != null && att.getReportConfig().getCaption() != null) {
            return att.getReportConfig().getCaption();
        }
        // An empty string means "no caption", so callers skip both the caption box and its height.
        return att.getName() != null ? att.getName() : "";
    }

    // 单张图片居中渲染（独占一行）
    private void renderSingleImagePpt(SlideCtx ctx, AttachmentInfo att, byte[] imageData, int maxW, int maxH, int gapY, int capH) {
        // Any failure while placing the image is logged and only that image is dropped, so the
        // remaining attachments still render.
        try {
            int[] size = calcScaledSizePpt(imageData, maxW, maxH);
            String caption = getPptCaption(att);
            int needH = size[1] + (caption.isEmpty() ? 0 : capH) + gapY;
            XSLFSlide sl = ctx.ensure(needH);
            // Centres the image within a 960-wide area: a 420-wide image starts at x = 270.
            int imgX = (960 - size[0]) / 2;

            XSLFPictureData picData = ctx.ppt.addPicture(imageData, detectPicType(att.getType()));
            XSLFPictureShape pic = sl.createPicture(picData);
            pic.setAnchor(new Rectangle(imgX, ctx.curY, size[0], size[1]));
            ctx.curY += size[1];

            if (!caption.isEmpty()) {
                XSLFTextBox capBox = sl.createTextBox();
                // The caption box matches the image's width and x position, so centred text sits
                // under the image.
                capBox.setAnchor(new Rectangle(imgX, ctx.curY, size[0], capH));
                XSLFTextParagraph p = capBox.addNewTextParagraph();
                p.setTextAlign(TextParagraph.TextAlign.CENTER);
                addRun(p, caption, 7, false, C_TEXT);
                ctx.curY += capH;
            }
            ctx.curY += gapY;
        } catch (Exception e) {
            logger.warn("PPT嵌入图片附件失败: {}, {}", att.getName(), e.getMessage());
        }
    }

    /**
     * For an http URL that carries a path= parameter, the file-service path is the text after
     * "path=" up to the next "&". For "…?path=/a/b.png&t=1" it is "/a/b.png". Any other URL string
     * is used as the path unchanged.
     */
    private byte[] downloadImage(String url) {
        String filePath = url;
        if (url.startsWith("http") && url.contains("path=")) {
            filePath = url.substring(url.indexOf("path=") + 5);
            if (filePath.contains("&")) filePath = filePath.substring(0, filePath.indexOf("&"));
        }
        String finalPath = filePath;
        byte[] result = null;
        kd.bos.fileservice.FileService fs = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
        // The stream is closed by try-with-resources. An IOException is logged and null is
        // returned; other exceptions reach safeDownloadImagePpt, which also turns them into null.
        try (java.io.InputStream is = fs.getInputStream(finalPath)) {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int len;
            while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
            result = bos.toByteArray();
        } catch (java.io.IOException e) { logger.warn("下载图片失败: {}", finalPath, e); }
        return result;
    }

    /**
     * Maps the attachment type case-insensitively ("JPG" becomes JPEG). A null or unrecognised
     * type falls back to PNG.
     */
    private org.apache.poi.sl.usermodel.PictureData.PictureType detectPicType(String ext) {
        if (ext == null) return org.apache.poi.sl.usermodel.PictureData.PictureType.PNG;
        switch (ext.toLowerCase()) {
            case "jpg": case "jpeg": return org.apache.poi.sl.usermodel.PictureData.PictureType.JPEG;
            case "gif": return org.apache.poi.sl.usermodel.PictureData.PictureType.GIF;
            case "bmp": return org.apache.poi.sl.usermodel.PictureData.PictureType.BMP;
            default: return org.apache.poi.sl.usermodel.PictureData.PictureType.PNG;
        }
    }

    /**
     * Adds a closing slide with a white background, a large bold heading and a smaller grey
     * subtitle below it.
     */
    private void thankSlide(XMLSlideShow ppt) {
        XSLFSlide s = ppt.createSlide();
        s.getBackground().setFillColor(C_WHITE);
        XSLFTextBox t = s.createTextBox();
        t.setAnchor(new Rectangle(40, 150, 700, 60));
        addRun(t.addNewTextParagraph(), "THANK YOU", 40, true, C_TEXT);
        XSLFTextBox sub = s.createTextBox();
        sub.setAnchor(new Rectangle(40, 220, 700, 30));
        addRun(sub.addNewTextParagraph(), ResManager.loadKDString("感谢各位领导和同事的观看", "PptReportGenerator_417", "qmc-pqt-8dcore", new Object[0]), 14, false, new Color(0x78, 0x78, 0x78));
    }


    /**
     * 团队列表：组长若在团队中，在显示名后追加「（组长）」；并从顶层去掉冗余 leaderId 字段。
     */
    private static void mergeLeaderIntoTeam(JSONObject json) {
        // The leader id is looked up under three key spellings, in this order; if none is present
        // the JSON is left untouched.
        Object lid = json.get("leaderId");
        if (lid == null) lid = json.get("leader_id");
        if (lid == null) lid = json.get("leaderid");
        if (lid == null) return;
        // String.valueOf makes a numeric id and its text form compare equal against member ids.
        String leaderId = String.valueOf(lid);
        JSONArray team = json.getJSONArray("team");
        if (team == null) team = json.getJSONArray("team_members");
        if (team != null) {
            for (int j = 0; j < team.size(); j++) {
                JSONObject m = team.getJSONObject(j);
                if (m == null) continue;
                String mid = m.getString("id");
                // A member without an id is identified by its 1-based position in the array.
                if (mid == null) mid = String.valueOf(j + 1);
                String mname = m.getString("name");
                // A member matches on its own id or on its position: leaderId "2" matches the
                // second member even if that member's id is different. Only the first match is
                // marked, because the loop breaks.
                if (leaderId.equals(mid) || leaderId.equals(String.valueOf(j + 1))) {
                    // The suffix is added only when the name does not already contain the
                    // localised leader word, so running this twice does not mark the name twice. A
                    // null name is left as it is.
                    if (mname != null && !mname.contains(ResManager.loadKDString("组长", "PptReportGenerator_418", "qmc-pqt-8dcore", new Object[0]))) {
                        m.put("name", ResManager.loadKDString("%s（组长）", "PptReportGenerator_419", "qmc-pqt-8dcore", new Object[]{mname}));
                    }
                    break;
                }
            }
        }
        // All three leader keys are removed once an id was found, even if no team array or no
        // matching member exists.
        json.remove("leaderId");
        json.remove("leader_id");
        json.remove("leaderid");
    }

    /** ID 类 key */
    private static final Set<String> ID_KEYS = new HashSet<>(java.util.Arrays.asList(
        "no", "index", "id", "number", "_row_no", "why_level"));

    /** 文本类 key */
    private static final String[] TEXT_KEYS = {"note", "content", "description", "text",
        "value", "message", "detail"};

    /** D4-02 五个Why分块字段顺序 */
    private static final String[] FIVE_WHY_ORDER = {"occurrence_causes", "occurrence_cause",
        "escape_causes", "escape_cause", "system_failure_causes", "system_failure_cause"};

    /** D4-05 根本原因因素字段顺序 */
    private static final String[] ROOT_CAUSE_ORDER = {"occurrence", "leakage", "system_failure"};

    /** D3 字段顺序（标准字段名，避免重复渲染） */
    private static final String[][] D3_FIELD_ORDER_PPT = {
        {"production_summary"},
        {"production_records", "records", "productionRecords"},
        {"maintenance_summary", "maintenance", "maintenanceSummary"},
        {"maintenance_records", "maintenanceRecords"},
        {"risk_distribution_summary"},
        {"risk_distribution_records"},
        {"risk_assessment", "riskAssessment"},
        {"containment_measures", "measures", "containmentMeasures"},
        {"validation_data", "verification_data", "verificationData"}
    };

    /** 数组字段 → 列顺序 */
    private static final Map<String, String[]> ARRAY_COLUMN_ORDER_PPT = new LinkedHashMap<>();
    static {
        // risk_distribution: category,point,location,qty,responsible,department,action,handling,status,...
        String[] riskDistCols = {"category", "distribution_point", "location",
            "quantity", "responsible", "responsible_person", "department",
            "responsible_department", "action", "handling_method",
            "completion_status", "status"};
        // One column array is shared by the three risk-distribution spellings, so a change to it
        // affects all of them.
        ARRAY_COLUMN_ORDER_PPT.put("risk_distribution", riskDistCols);
        ARRAY_COLUMN_ORDER_PPT.put("riskDistribution", riskDistCols);
        ARRAY_COLUMN_ORDER_PPT.put("risk_distribution_records", riskDistCols);
        // optimization_suggestions: title,desc/section,type/status,priority,...
        String[] suggestionCols = {"title", "name", "description", "content",
            "section", "type", "status", "priority", "responsible", "deadline"};
        // All five spellings of the suggestion list share the same column order.
        ARRAY_COLUMN_ORDER_PPT.put("optimization_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("improvementSuggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("improvement_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER_PPT.put("optimizationSuggestions", suggestionCols);
    }

    /** D4 字段顺序（标准字段名，避免重复渲染别名：high_risk↔highRiskSteps, fta↔fault_tree, validation↔verification） */
    private static final String[][] D4_FIELD_ORDER_PPT = {{"steps"}, {"high_risk_steps", "highRiskSteps"}, {"fishbone"}, {"fta", "fault_tree"}, {"validation_data", "verification_data", "verificationData"}, {"five_why", "fiveWhy"}, {"root_cause_summary", "rootCauseSummary"}};

    /** 团队数组移除的字段 */
    private static final Set<String> TEAM_REMOVE_KEYS = new HashSet<>(java.util.Arrays.asList("id", "no", "index", "number", "recommended"));

    /**
     * 子节点字段映射：subNodeId → 该子节点负责的字段名集合
     * 用于将JSON中的字段按子节点位置分发渲染
     */
    private static final Map<String, Set<String>> SUB_LOCATION_FIELD_MAP = new LinkedHashMap<>();
    static {
        // D3-01: 生产记录
        SUB_LOCATION_FIELD_MAP.put("D3-01", new HashSet<>(java.util.Arrays.asList(
            "production_records", "records", "productionRecords", "production_summary")));
        // D3-02: 维修记录
        SUB_LOCATION_FIELD_MAP.put("D3-02", new HashSet<>(java.util.Arrays.asList(
            "maintenance_summary", "maintenance", "maintenanceSummary")));
        // D3-03: 风险区分布
        SUB_LOCATION_FIELD_MAP.put("D3-03", new HashSet<>(java.util.Arrays.asList(
            "risk_distribution", "riskDistribution", "risk_distribution_records")));
        // D3-04: 风险评估
        SUB_LOCATION_FIELD_MAP.put("D3-04", new HashSet<>(java.util.Arrays.asList(
            "risk_assessment", "riskAssessment")));
        // D3-05: 处理方案
        SUB_LOCATION_FIELD_MAP.put("D3-05", new HashSet<>(java.util.Arrays.asList(
            "containment_measures", "measures", "containmentMeasures", "containment_action")));
        // D3-06: 验证结果
        SUB_LOCATION_FIELD_MAP.put("D3-06", new HashSet<>(java.util.Arrays.asList(
            "validation_data", "verification_data", "verificationData",
            "validation_result", "validationResult")));
        // D4-01: 流程图
        SUB_LOCATION_FIELD_MAP.put("D4-01", new HashSet<>(java.util.Arrays.asList(
            "process_route", "steps", "high_risk_steps", "highRiskSteps", "processRoute")));
        // D4-02: 5Why
        SUB_LOCATION_FIELD_MAP.put("D4-02", new HashSet<>(java.util.Arrays.asList(
            "five_why", "fiveWhy", "occurrence_causes", "escape_causes",
            "system_failure_causes")));
        // D4-03: 鱼骨图
        SUB_LOCATION_FIELD_MAP.put("D4-03", new HashSet<>(java.util.Collections.singletonList("fishbone")));
        // D4-04: FTA
        SUB_LOCATION_FIELD_MAP.put("D4-04", new HashSet<>(java.util.Arrays.asList(
            "fta", "fault_tree")));
        // D4-05: 根本原因
        SUB_LOCATION_FIELD_MAP.put("D4-05", new HashSet<>(java.util.Arrays.asList(
            "root_cause_summary", "rootCauseSummary")));
        // D4-06: 验证结果
        SUB_LOCATION_FIELD_MAP.put("D4-06", new HashSet<>(java.util.Arrays.asList(
            "validation_data", "verification_data", "verificationData",
            "validation_result", "validationResult")));
    }

    /**
     * Keys are matched in lower-case, trimmed form by translateValue.
     */
    private java.util.Map<String, String> valueMap;

    /**
     * Looks up the value in lower-case and trimmed form (" Open " becomes "open") and returns the
     * original string when no mapping exists. Null and empty values are returned unchanged.
     */
    private String translateValue(String val) {
        if (val == null || val.isEmpty()) return val;
        String v = valueMap.get(val.toLowerCase().trim());
        return v != null ? v : val;
    }

    /**
     * Renders without attachments by passing null; stepIndex is passed through unchanged.
     */
    private void renderJson(SlideCtx ctx, JSONObject json, int stepIndex) {
        renderJsonWithAttachments(ctx, json, stepIndex, null); // 无附件版本
    }

}
