/*
 * Builds Word report content with Apache POI from JSON step data: JSON becomes subtitles,
 * two-column key/value tables, array renderings and embedded images, and attachments are placed
 * after the field they belong to. renderStepContentWithAttachments drives the content. It walks a
 * JSONObject either in key order or in a merged order (nested objects, then one table of scalars,
 * then arrays), recursing into nested objects. After a field it calls renderMatchedAttachments,
 * which takes matching attachment lists out of the shared subLocMap so each list is rendered at
 * most once. Images are fetched from the attachment file service, sized by calcScaledSize and
 * inserted inline or into cells; failures in these helpers are logged and skipped instead of
 * aborting the report.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

/**
 * ReportGenerator implementation that writes into a caller-supplied XWPFDocument; it keeps no
 * per-report state, and the only mutable input it changes is the attachment map passed down
 * through rendering.
 */
public class WordReportGenerator implements ReportGenerator {

    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);
    /**
     * Font family applied to caption runs and to all three font slots of hyperlink runs; it is
     * loaded through ResManager once per instance.
     */
    private final String FONT = ResManager.loadKDString("微软雅黑", "WordReportGenerator_0", "qmc-pqt-8dcore", new Object[0]);

    /**
     * 安全下载图片，失败或无数据时返回 null
     */
    private byte[] safeDownloadImage(AttachmentInfo att) {
        // Collapses every failure mode (no url, download error, zero-length data) into null, so
        // callers only need a null check before inserting a picture.
        try {
            String url = att.getUrl();
            if (url == null || url.isEmpty()) return null;
            byte[] data = downloadImage(url);
            return (data != null && data.length > 0) ? data : null;
        } catch (Exception e) {
            logger.warn("下载图片失败: {}, {}", att.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * 根据实际图片计算缩放尺寸（保持宽高比）
     */
    private int[] calcScaledSize(byte[] imageData, int maxW, int maxH) {
        // Returns {width, height} within maxW × maxH while keeping the aspect ratio. Example with
        // an 800×600 image and limits 400×300: origW = 601 and origH = 451 after dividing by 1.33.
        // w = min(601, 400) = 400, and h = 451/601 × 400 = 300.17, truncated to 300. That is not
        // above 300, so the result is {400, 300}.
        try {
            BufferedImage img = ImageIO.read(
                    new ByteArrayInputStream(imageData));
            if (img != null) {
                int origW = (int) (img.getWidth() / 1.33);
                int origH = (int) (img.getHeight() / 1.33);
                int w = Math.min(origW, maxW);
                int h = (int) ((double) origH / origW * w);
                // Width-first fitting can still overflow the height for tall images, so the height
                // is clamped and the width recomputed from the same ratio.
                if (h > maxH) {
                    h = maxH;
                    w = (int) ((double) origW / origH * h);
                }
                // Floors of 30 and 20 keep very small images visible. Because they apply after
                // clamping, they can exceed maxW or maxH when those limits are below the floors.
                return new int[]{Math.max(w, 30), Math.max(h, 20)};
            }
        } catch (Exception e) {
            logger.warn("读取图片尺寸失败，使用默认尺寸");
        }
        // Fallback used when ImageIO cannot decode the bytes (read returns null) or throws:
        // 200×150, reduced to the limits if these are smaller.
        return new int[]{Math.min(200, maxW), Math.min(150, maxH)};
    }

    /**
     * 在表格单元格中插入图片
     */
    private void insertImageInCell(XWPFTableCell cell, byte[] imageData, AttachmentInfo att, int w, int h) {
        try {
            // Writes into the cell's first existing paragraph, so the cell must already contain
            // one; an exception here is only logged and leaves the cell empty.
            XWPFParagraph p = cell.getParagraphs().get(0);
            p.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun run = p.createRun();
            // w and h go through Units.toEMU, so the sizes from calcScaledSize are treated as
            // points, not pixels.
            run.addPicture(new ByteArrayInputStream(imageData),
                    getPictureType(att.getType()), att.getName(),
                    Units.toEMU(w), Units.toEMU(h));
            cell.getCTTc().addNewTcPr().addNewTcBorders();
        } catch (Exception e) {
            logger.warn("单元格插入图片失败: {}", att.getName());
        }
    }

    /**
     * 在表格单元格中添加图片标题
     */
    private void addCaptionToCell(XWPFTableCell cell, String caption) {
        // The cell is centered and given a borders element even when the caption is null or empty,
        // so every caption cell gets the same formatting.
        XWPFParagraph p = cell.getParagraphs().get(0);
        p.setAlignment(ParagraphAlignment.CENTER);
        if (caption != null && !caption.isEmpty()) {
            XWPFRun run = p.createRun();
            run.setText(caption);
            run.setFontFamily(FONT);
            run.setFontSize(8);
            run.setColor("666666");
            run.setItalic(true);
        }
        cell.getCTTc().addNewTcPr().addNewTcBorders();
    }

    /**
     * 单张图片居中插入文档
     */
    private void renderSingleImage(XWPFDocument doc, AttachmentInfo att, byte[] imageData, int maxW, int maxH) {
        // The picture and its caption share one try block, so if the picture cannot be added, the
        // caption paragraph is not written either.
        try {
            int[] size = calcScaledSize(imageData, maxW, maxH);

            XWPFParagraph imgPara = doc.createParagraph();
            imgPara.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun imgRun = imgPara.createRun();
            imgRun.addPicture(new ByteArrayInputStream(imageData),
                    getPictureType(att.getType()), att.getName(),
                    Units.toEMU(size[0]),
                    Units.toEMU(size[1]));

            String caption = getAttachmentCaption(att);
            // getAttachmentCaption never returns null, so an empty string is the only case that
            // suppresses the caption paragraph.
            if (!caption.isEmpty()) {
                XWPFParagraph capPara = doc.createParagraph();
                capPara.setAlignment(ParagraphAlignment.CENTER);
                XWPFRun capRun = capPara.createRun();
                capRun.setText(caption);
                capRun.setFontFamily(FONT);
                capRun.setFontSize(8);
                capRun.setColor("666666");
                capRun.setItalic(true);
            }
        } catch (Exception e) {
            logger.warn("嵌入图片附件失败: {}, {}", att.getName(), e.getMessage());
        }
    }

    /**
     * 获取附件说明文字
     */
    private String getAttachmentCaption(AttachmentInfo att) {
        // A caption from the report config takes priority over the attachment name. With neither
        // present the result is "", which callers treat as no caption.
        if (att.getReportConfig() != null && att.getReportConfig().getCaption() != null) {
            return att.getReportConfig().getCaption();
        }
        return att.getName() != null ? att.getName() : "";
    }

    /**
     * 创建可点击的超链接单元格
     */
    private void setCellHyperlink(XWPFTableCell cell, String text, String url) {
        // Any failure falls back to plain text through setCellText, so the cell still shows the
        // text without a link.
        try {
            XWPFParagraph p = cell.getParagraphs().get(0);
            p.setAlignment(ParagraphAlignment.LEFT);

            // 清除已有 run
            for (int i = p.getRuns().size() - 1; i >= 0; i--) {
                p.removeRun(i);
            }

            // 添加外部超链接关系
            String rId = cell.getPart().getPackagePart().addExternalRelationship(
                    url, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink"
            ).getId();

            // 创建超链接元素
            CTHyperlink hyperlink =
                    p.getCTP().addNewHyperlink();
            hyperlink.setId(rId);

            // The run is built directly in the hyperlink XML with blue color, single underline and
            // the report font, since a plain XWPFRun would not sit inside the hyperlink element.
            CTR ctr = hyperlink.addNewR();
            CTRPr rpr = ctr.addNewRPr();
            rpr.addNewColor().setVal("0563C1");
            rpr.addNewU().setVal(STUnderline.SINGLE);
            CTFonts fonts = rpr.addNewRFonts();
            fonts.setAscii(FONT);
            fonts.setEastAsia(FONT);
            fonts.setHAnsi(FONT);
            // Run size is counted in half-points.
            rpr.addNewSz().setVal(BigInteger.valueOf(18)); // 9pt

            ctr.addNewT().setStringValue(text);
        } catch (Exception e) {
            // 降级：直接写文本
            setCellText(cell, text, false, null);
        }
    }

    /**
     * 从附件文件服务下载图片文件
     */
    private byte[] downloadImage(String url) {
        try {
            // 提取 path 部分
            String filePath = url;
            // Only the value of the first "path=" parameter is used. For example, a url ending in
            // "?path=abc/img.png&v=2" yields "abc/img.png". A url without "path=" is passed whole
            // as the file path.
            if (url.contains("path=")) {
                filePath = url.substring(url.indexOf("path=") + 5);
                if (filePath.contains("&")) {
                    filePath = filePath.substring(0, filePath.indexOf("&"));
                }
            }

            FileService fs = FileServiceFactory.getAttachmentFileService();
            // Try-with-resources closes the service stream and the buffer even when reading fails
            // midway.
            try (InputStream is = fs.getInputStream(filePath);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int len;
                // The file is copied in 4096-byte chunks until read returns -1, so the whole file
                // ends up in memory.
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                return bos.toByteArray();
            }
        } catch (Exception e) {
            logger.warn("下载图片失败: {}, {}", url, e.getMessage());
            // Returning null instead of throwing lets safeDownloadImage and other callers carry on
            // with the rest of the report.
            return null;
        }
    }

    private int getPictureType(String ext) {
        // Matching ignores case ("JPG" and "jpeg" both map to JPEG). Null or any unlisted
        // extension falls back to PNG.
        if (ext == null) return XWPFDocument.PICTURE_TYPE_PNG;
        switch (ext.toLowerCase()) {
            case "jpg": case "jpeg": return XWPFDocument.PICTURE_TYPE_JPEG;
            case "gif": return XWPFDocument.PICTURE_TYPE_GIF;
            case "bmp": return XWPFDocument.PICTURE_TYPE_BMP;
            default: return XWPFDocument.PICTURE_TYPE_PNG;
        }
    }

    // ========== 通用内容渲染（批量合并Table） ==========

    private void renderStepContent(XWPFDocument doc, JSONObject json) {
        // Merged mode without attachments: nested objects first, then one scalar table, then
        // arrays.
        renderStepContentWithAttachments(doc, json, null, false);
    }

    /**
     * 渲染步骤内容，并渲染与字段匹配的附件
     * @param preserveOrder true 时严格按 JSON key 顺序逐个渲染
     *                     false 时先渲染嵌套对象，再将标量合并为 KV 表，最后渲染数组
     */
    private void renderStepContentWithAttachments(XWPFDocument doc, JSONObject json,
                                                   Map<String, List<AttachmentInfo>> subLocMap,
                                                   boolean preserveOrder) {
        // In ordered mode each key is handled in its own try block, so a failing field only logs a
        // warning and the remaining keys still render.
        if (preserveOrder) {
            // ===== 严格按 JSON key 顺序渲染 =====
            for (String key : json.keySet()) {
                Object val = json.get(key);
                // Null values, and the continue statements below, skip renderMatchedAttachments
                // for that key, so attachments for a skipped field stay in subLocMap for later
                // fields.
                if (val == null) continue;

                try {
                    if (val instanceof JSONObject) {
                        JSONObject obj = (JSONObject) val;
                        if (obj.isEmpty()) continue;
                        // Objects whose values are all null, empty or the text "null" are skipped
                        // entirely, title included.
                        if (!hasAnyData(obj)) continue;

                        // fishbone and fta/fault_tree get dedicated renderers instead of the
                        // generic table or recursion path.
                        if ("fishbone".equals(key)) {
                            addSubTitle(doc, formatLabel(key));
                            renderFishbone(doc, obj);
                            renderFishboneCauseTable(doc, obj);
                        } else if ("fta".equals(key) || "fault_tree".equals(key)) {
                            addSubTitle(doc, formatLabel(key));
                            renderFtaWord(doc, obj);
                        } else {
                            // 检查所有值是否都是标量（非数组/对象）
                            boolean allSimple = true;
                            // An object qualifies for a flat KV table only if no direct child is
                            // an array or object; nesting deeper than one level is never inspected
                            // here.
                            for (String k : obj.keySet()) {
                                Object v = obj.get(k);
                                if (v instanceof JSONArray || v instanceof JSONObject) {
                                    allSimple = false;
                                    break;
                                }
                            }
                            // 摘要类 key（根因摘要除外）不输出独立标题
                            boolean isSummary = (key.endsWith("_summary") || key.endsWith("Summary"))
                                    && !"root_cause_summary".equals(key) && !"rootCauseSummary".equals(key);
                            // Keys ending in "_summary" or "Summary" get no subtitle, except the
                            // two root-cause summary spellings, which keep theirs.
                            if (!isSummary) {
                                addSubTitle(doc, formatLabel(key));
                            }
                            if (allSimple) {
                                // 全部为标量：渲染为 KV 表
                                addKvTable(doc, obj);
                            } else {
                                // validation_data：每个子对象渲染为子标题+独立表格
                                if ("validation_data".equals(key)) {
                                    // For validation_data, each non-empty child object gets its
                                    // raw key as a subtitle (not formatLabel) and its own
                                    // two-column table. Non-object children are ignored. One
                                    // spacer paragraph follows all of the tables.
                                    for (String subKey : obj.keySet()) {
                                        Object subVal = obj.get(subKey);
                                        if (subVal instanceof JSONObject) {
                                            JSONObject subObj = (JSONObject) subVal;
                                            if (subObj.isEmpty()) continue;
                                            addSubTitle(doc, subKey);
                                            String[] subKeys = subObj.keySet().toArray(new String[0]);
                                            XWPFTable t = doc.createTable(subKeys.length, 2);
                                            t.setWidth("100%");
                                            for (int si = 0; si < subKeys.length; si++) {
                                                XWPFTableRow r = t.getRow(si);
                                                r.getCell(0).setColor("EAF1F8");
                                                setCellText(r.getCell(0), formatLabel(subKeys[si]), true, null);
                                                setCellPadding(r.getCell(0));
                                                String sv = subObj.getString(subKeys[si]);
                                                // Value cells on odd rows get a light fill, giving
                                                // alternating row shading; label cells are always
                                                // shaded.
                                                if (si % 2 != 0) r.getCell(1).setColor("F5F8FC");
                                                setCellText(r.getCell(1), sv != null ? sv : "", false, null);
                                                setCellPadding(r.getCell(1));
                                            }
                                        }
                                    }
                                    doc.createParagraph();
                                } else {
                                    // 含复杂子结构（数组/对象子值）：递归合并渲染
                                    renderStepContentWithAttachments(doc, obj, subLocMap, false);
                                }
                            }
                        }

                    } else if (val instanceof JSONArray) {
                        JSONArray arr = (JSONArray) val;
                        if (arr.isEmpty()) continue;
                        // Arrays whose items are all null, empty, "null" or data-less objects are
                        // skipped before any title is written.
                        if (isArrayAllEmpty(arr)) continue;
                        // 记录类数组不输出标题
                        boolean skipTitle = "production_records".equals(key)
                                || "risk_distribution_records".equals(key)
                                || "maintenance_records".equals(key)
                                || "maintenanceRecords".equals(key);
                        if (!skipTitle) addSubTitle(doc, formatLabel(key));

                        if ("steps".equals(key)) {
                            // High-risk step names are looked up in the parent json that contains
                            // "steps", not in the steps array itself.
                            Set<String> riskNames = extractHighRiskStepNamesWord(json);
                            renderStepsAsFlow(doc, arr, riskNames);
                        } else {
                            renderArray(doc, arr, key);
                        }

                    } else {
                        // 标量值：渲染为单行 KV 表
                        String strVal = String.valueOf(val);
                        // Scalars become String.valueOf text, and the literal "null" is treated
                        // like an empty value and skipped.
                        if (strVal.isEmpty() || "null".equals(strVal)) continue;
                        // 摘要类字段先输出对应子标题
                        if ("production_summary".equals(key)) {
                            addSubTitle(doc, ResManager.loadKDString("生产记录", "WordReportGenerator_260", "qmc-pqt-8dcore", new Object[0]));
                        } else if ("maintenance_summary".equals(key)) {
                            addSubTitle(doc, ResManager.loadKDString("维修记录", "WordReportGenerator_261", "qmc-pqt-8dcore", new Object[0]));
                        } else if ("risk_distribution_summary".equals(key)) {
                            addSubTitle(doc, ResManager.loadKDString("风险产品分布", "WordReportGenerator_175", "qmc-pqt-8dcore", new Object[0]));
                        }
                        XWPFTable table = doc.createTable(1, 2);
                        setTableAutoWidth(table, 2);
                        XWPFTableRow row = table.getRow(0);
                        setCellStyled(row, 0, formatLabel(key), true, "EAF1F8");
                        setCellStyled(row, 1, translateValue(strVal), false, null);
                        doc.createParagraph();
                    }

                    // 渲染与该字段匹配的附件
                    renderMatchedAttachments(doc, key, subLocMap);

                } catch (Exception e) {
                    logger.warn("渲染字段{}失败: {}", key, e.getMessage());
                }
            }
            // Return here so the merged-mode phases below never run a second pass over the same
            // json.
            return; // preserveOrder=true 直接返回
        }

        // ===== 合并渲染（preserveOrder=false） =====
        // 阶段1: 分类：合并kv标量 vs 分别渲染数组和嵌套对象
        int keyCount = json.keySet().size();
        List<String[]> kvPairs = new ArrayList<>(keyCount);
        List<Map.Entry<String, JSONArray>> arrays = new ArrayList<>(keyCount);
        List<Map.Entry<String, JSONObject>> objects = new ArrayList<>(keyCount);

        for (String key : json.keySet()) {
            Object val = json.get(key);
            if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                // Here arrays are only filtered for emptiness; the all-empty check waits until
                // phase 4.
                if (!arr.isEmpty()) arrays.add(new AbstractMap.SimpleEntry<>(key, arr));
            } else if (val instanceof JSONObject) {
                JSONObject obj = (JSONObject) val;
                if (!obj.isEmpty() && hasAnyData(obj))
                    objects.add(new AbstractMap.SimpleEntry<>(key, obj));
            } else if (val != null) {
                String strVal = String.valueOf(val);
                if (!strVal.isEmpty() && !"null".equals(strVal))
                    kvPairs.add(new String[]{key, strVal});
            }
        }

        // 阶段2: 渲染嵌套对象（子标题+递归渲染）
        for (Map.Entry<String, JSONObject> entry : objects) {
            try {
                if ("fishbone".equals(entry.getKey())) {
                    addSubTitle(doc, formatLabel(entry.getKey()));
                    renderFishbone(doc, entry.getValue());
                    renderFishboneCauseTable(doc, entry.getValue());
                    renderMatchedAttachments(doc, entry.getKey(), subLocMap);
                } else {
                    JSONObject obj = entry.getValue();
                    boolean allSimple = true;
                    for (String k : obj.keySet()) {
                        Object v = obj.get(k);
                        if (v instanceof JSONArray || v instanceof JSONObject) {
                            allSimple = false;
                            break;
                        }
                    }
                    if (allSimple) {
                        addSubTitle(doc, formatLabel(entry.getKey()));
                        addKvTable(doc, obj);
                    } else {
                        addSubTitle(doc, formatLabel(entry.getKey()));
                        renderStepContentWithAttachments(doc, obj, subLocMap, false);
                    }
                    renderMatchedAttachments(doc, entry.getKey(), subLocMap);
                }
            } catch (Exception e) {
                logger.warn("渲染字段{}失败: {}", entry.getKey(), e.getMessage());
                // On failure the object is written as raw JSON text, so its data still appears in
                // the document.
                addParagraph(doc, entry.getValue().toJSONString());
            }
        }

        // 阶段3: 标量字段
        if (!kvPairs.isEmpty()) {
            // All scalars of this level share one table. Example: three pairs give rows 0 and 2
            // unshaded and row 1 with the F5F8FC fill.
            XWPFTable table = doc.createTable(kvPairs.size(), 2);
            setTableAutoWidth(table, 2);
            for (int i = 0; i < kvPairs.size(); i++) {
                XWPFTableRow row = table.getRow(i);
                setCellStyled(row, 0, formatLabel(kvPairs.get(i)[0]), true, "EAF1F8");
                setCellStyled(row, 1, translateValue(kvPairs.get(i)[1]), false,
                        (i % 2 == 0) ? null : "F5F8FC");
            }
            doc.createParagraph();
        }

        // 阶段4: 渲染数组
        for (Map.Entry<String, JSONArray> entry : arrays) {
            try {
                JSONArray arr = entry.getValue();
                if (isArrayAllEmpty(arr)) continue;
                addSubTitle(doc, formatLabel(entry.getKey()));
                if ("steps".equals(entry.getKey())) {
                    renderStepsAsFlow(doc, arr);
                } else {
                    renderArray(doc, arr, entry.getKey());
                }
                renderMatchedAttachments(doc, entry.getKey(), subLocMap);
            } catch (Exception e) {
                logger.warn("渲染数组{}失败: {}", entry.getKey(), e.getMessage());
            }
        }
    }

    /**
     * 将 subLocation 与字段匹配的附件渲染到文档中，已渲染的附件从映射中移除
     */
    private void renderMatchedAttachments(XWPFDocument doc, String fieldKey,
                                           Map<String, List<AttachmentInfo>> subLocMap) {
        // subLocMap must be mutable because matched entries are removed through the iterator.
        if (subLocMap == null || subLocMap.isEmpty() || fieldKey == null) return;

        String fieldKeyLower = fieldKey.toLowerCase();
        // The formatted label is matched as well, so a sub-location written like the display label
        // can still find its field.
        String fieldLabel = formatLabel(fieldKey).toLowerCase();
        List<AttachmentInfo> matched = new ArrayList<>();
        Iterator<Map.Entry<String, List<AttachmentInfo>>> it = subLocMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<AttachmentInfo>> entry = it.next();
            String subLoc = entry.getKey();
            if (subLoc == null) continue;

            boolean isMatch = false;
            // 1) 映射表匹配（精确，大写）
            Set<String> mappedFields = SUB_LOCATION_FIELD_MAP.get(subLoc.toUpperCase());
            if (mappedFields != null && mappedFields.contains(fieldKeyLower)) {
                isMatch = true;
            }
            // 2) 兜底模糊匹配：子位置与字段名或标签互相包含
            if (!isMatch) {
                String subLocLower = subLoc.toLowerCase();
                if (subLocLower.contains(fieldKeyLower) || subLocLower.contains(fieldLabel) ||
                    fieldKeyLower.contains(subLocLower) || fieldLabel.contains(subLocLower)) {
                    isMatch = true;
                }
            }

            if (isMatch) {
                matched.addAll(entry.getValue());
                // Removal means the first field that matches claims the list. Because the same map
                // is passed through recursion, later fields and deeper levels never render it
                // again.
                it.remove(); // 从 subLocMap 中移除，防止重复渲染
            }
        }

        if (!matched.isEmpty()) {
            // Lists from several matching sub-locations are merged and rendered together in one
            // call.
            renderAttachments(doc, matched);
        }
    }

    /** 子位置 → 字段名映射表（key 为大写，value 为可能的字段名集合） */
    private static final Map<String, Set<String>> SUB_LOCATION_FIELD_MAP;

    /** 判断对象是否含有非空值 */
    private boolean hasAnyData(JSONObject obj) {
        // Recursive check: any non-empty array counts as data even if its items are empty, a
        // nested object counts only if it has data itself, and scalars count unless they print as
        // "" or "null".
        for (String k : obj.keySet()) {
            Object v = obj.get(k);
            if (v == null) continue;
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty()) return true;
            if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && hasAnyData((JSONObject) v)) return true;
            if (v instanceof JSONArray || v instanceof JSONObject) continue;
            String s = String.valueOf(v);
            if (!s.isEmpty() && !"null".equals(s)) return true;
        }
        return false;
    }

    private boolean isArrayAllEmpty(JSONArray arr) {
        // Returns true for an empty array. A nested array item always counts as data, because its
        // text form (at least "[]") is never empty or "null".
        for (Object item : arr) {
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject) item;
                if (!obj.isEmpty() && hasAnyData(obj)) return false;
            } else if (item != null) {
                String s = String.valueOf(item);
                if (!s.isEmpty() && !"null".equals(s)) return false;
            }
        }
        return true;
    }

    private void addKvTable(XWPFDocument doc, JSONObject obj) {
        // One row per key, including keys whose value is null (shown as a blank cell). Unlike the
        // merged scalar table, nothing is filtered out here.
        String[] keys = obj.keySet().toArray(new String[0]);
        XWPFTable table = doc.createTable(keys.length, 2);
        table.setWidth("100%");
        for (int i = 0; i < keys.length; i++) {
            XWPFTableRow row = table.getRow(i);
            XWPFTableCell labelCell = row.getCell(0);
            labelCell.setColor("EAF1F8");
            setCellText(labelCell, formatLabel(keys[i]), true, null);
            setCellPadding(labelCell);
            labelCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);

            XWPFTableCell valCell = row.getCell(1);
            String val = obj.getString(keys[i]);
            if (i % 2 != 0) valCell.setColor("F5F8FC");
            setCellText(valCell, val != null ? val : "", false, null);
            setCellPadding(valCell);
            valCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        }
        // The trailing empty paragraph keeps the next table or subtitle from joining this table.
        doc.createParagraph();
    }

    /**
     * 步骤流程渲染（不标注高风险步骤）
     */
    private void renderStepsAsFlow(XWPFDocument doc, JSONArray arr) {
        // Passes null as the high-risk name set, so no step is marked as high risk.
        renderStepsAsFlow(doc, arr, null);
    }
}
