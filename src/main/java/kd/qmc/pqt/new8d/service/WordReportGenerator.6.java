/*
 * Builds parts of an 8D report as a docx document with Apache POI: a three-column table of
 * fishbone causes, a fishbone diagram drawn with AWT and encoded as PNG bytes, and a fault tree
 * emitted as a VML fragment inside a WordprocessingML run. The diagrams take two steps:
 * renderFishbone and renderFtaWord only store their JSON in pendingFishbone or pendingFta and
 * append a placeholder paragraph, while drawFishboneImage and buildFtaVml turn that JSON into
 * graphics. Each pending field holds one object, so a second render call replaces the first.
 * Static maps tie report field names, in snake and camel case, to column orders, D4 display groups
 * and sub-location codes. Tree input always has the same shape: nodes with a name that falls back
 * to id, and a children array.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * 8D报告 - Word文档生成器实现
 *
 * 使用 Apache POI 生成 Word 格式 (.docx)
 */
public class WordReportGenerator implements ReportGenerator {

    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);

    // 各数组类型字段的固定列显示顺序（字段名 → 列顺序）
    private static final Map<String, String[]> ARRAY_COLUMN_ORDER = new LinkedHashMap<String, String[]>();
    static {
        // 风险分布记录
        String[] riskDistCols = {"category", "distribution_point", "location", "quantity",
            "responsible", "responsible_person", "department", "responsible_department",
            "action", "handling_method", "completion_status", "status"};
        // The three risk distribution aliases share one array instance, so changing an element in
        // place changes the column order for all of them.
        ARRAY_COLUMN_ORDER.put("risk_distribution", riskDistCols);
        ARRAY_COLUMN_ORDER.put("riskDistribution", riskDistCols);
        ARRAY_COLUMN_ORDER.put("risk_distribution_records", riskDistCols);
        // 优化建议
        String[] suggestionCols = {"title", "name", "description", "content", "section", "type", "status", "priority", "responsible", "deadline"};
        // All five suggestion aliases share suggestionCols, so they always get the same column
        // order.
        ARRAY_COLUMN_ORDER.put("optimization_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("improvementSuggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("improvement_suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("suggestions", suggestionCols);
        ARRAY_COLUMN_ORDER.put("optimizationSuggestions", suggestionCols);
    }

    // D4字段显示顺序（每组为同义字段名）
    private static final String[][] D4_FIELD_ORDER = {
        {"steps"},
        {"high_risk_steps", "highRiskSteps"},
        {"fishbone"},
        {"fta", "fault_tree"},
        {"validation_data", "verification_data", "verificationData"},
        {"five_why", "fiveWhy"},
        {"root_cause_summary", "rootCauseSummary"}
    };

    /**
     * Membership is an exact, case-sensitive HashSet lookup, so keys such as "ID" or "No" are not
     * matched.
     */
    private static final Set<String> TEAM_REMOVE_KEYS = new HashSet<>(Arrays.asList("id", "no", "index", "number", "recommended"));

    /**
     * Maps a sub-location code to the field names that belong to it. A field can appear under more
     * than one code: validation_data is in both D3-06 and D4-06. Because the map keeps insertion
     * order, a scan in iteration order reaches the D3 codes before the D4 codes.
     */
    private static final Map<String, Set<String>> SUB_LOCATION_FIELD_MAP = new LinkedHashMap<String, Set<String>>();
    static {
        SUB_LOCATION_FIELD_MAP.put("D3-01", new HashSet<>(Arrays.asList("production_records", "records", "productionRecords", "production_summary")));
        SUB_LOCATION_FIELD_MAP.put("D3-02", new HashSet<>(Arrays.asList("maintenance_summary", "maintenance", "maintenanceSummary")));
        SUB_LOCATION_FIELD_MAP.put("D3-03", new HashSet<>(Arrays.asList("risk_distribution", "riskDistribution", "risk_distribution_records")));
        SUB_LOCATION_FIELD_MAP.put("D3-04", new HashSet<>(Arrays.asList("risk_assessment", "riskAssessment")));
        SUB_LOCATION_FIELD_MAP.put("D3-05", new HashSet<>(Arrays.asList("containment_measures", "measures", "containmentMeasures", "containment_action")));
        SUB_LOCATION_FIELD_MAP.put("D3-06", new HashSet<>(Arrays.asList("validation_data", "verification_data", "verificationData", "validation_result", "validationResult")));
        SUB_LOCATION_FIELD_MAP.put("D4-01", new HashSet<>(Arrays.asList("process_route", "steps", "high_risk_steps", "highRiskSteps", "processRoute")));
        SUB_LOCATION_FIELD_MAP.put("D4-02", new HashSet<>(Arrays.asList(
            "five_why", "fiveWhy",
            "occurrence_causes",
            "escape_causes",
            "system_failure_causes"
        )));
        SUB_LOCATION_FIELD_MAP.put("D4-03", new HashSet<>(Collections.singletonList("fishbone")));
        SUB_LOCATION_FIELD_MAP.put("D4-04", new HashSet<>(Arrays.asList("fta", "fault_tree")));
        SUB_LOCATION_FIELD_MAP.put("D4-05", new HashSet<>(Arrays.asList("root_cause_summary", "rootCauseSummary")));
        SUB_LOCATION_FIELD_MAP.put("D4-06", new HashSet<>(Arrays.asList("validation_data", "verification_data", "verificationData", "validation_result", "validationResult")));
    }

    // ==================== 鱼骨图 ====================

    private JSONObject pendingFishbone = null;
    private static final String[] FISHBONE_COLORS = {"#E74C3C", "#F39C12", "#27AE60", "#8E44AD", "#2980B9", "#16A085"};

    /**
     * 鱼骨图原因表格（类别 / 子问题 / 子原因）
     */
    private void renderFishboneCauseTable(XWPFDocument doc, JSONObject fishbone) {
        // Returns without adding anything when there are no categories, so no empty table or
        // header reaches the document.
        JSONArray categories = fishbone.getJSONArray("children");
        if (categories == null || categories.isEmpty()) return;

        List<String[]> rows = new ArrayList<String[]>();
        for (int ci = 0; ci < categories.size(); ci++) {
            JSONObject cat = categories.getJSONObject(ci);
            if (cat == null) continue;
            String catName = cat.getString("name");
            // Unlike causes and sub-causes, a category falls back to id only when its name is
            // null. An empty name is kept as it is.
            if (catName == null) catName = cat.getString("id");
            catName = extractChineseNameWord(catName);

            JSONArray causes = cat.getJSONArray("children");
            // A category without a children array adds no rows, so it never appears in the table.
            if (causes == null) continue;
            for (int j = 0; j < causes.size(); j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                // A cause with neither a name nor an id is dropped together with its sub-causes.
                if (cName == null || cName.isEmpty()) continue;

                // 子原因按行拼接
                StringBuilder details = new StringBuilder();
                JSONArray children = cause.getJSONArray("children");
                if (children != null) {
                    for (int k = 0; k < children.size(); k++) {
                        JSONObject d = children.getJSONObject(k);
                        if (d == null) continue;
                        String dName = d.getString("name");
                        if (dName == null || dName.isEmpty()) dName = d.getString("id");
                        if (dName != null && !dName.isEmpty()) {
                            if (details.length() > 0) details.append("\n");
                            details.append(dName);
                        }
                    }
                }
                // There is one row per cause, and the category name repeats on every row of its
                // causes. For example, a category with causes A and B, where A has sub-causes x
                // and y, gives rows {cat, A, "x\ny"} and {cat, B, ""}.
                rows.add(new String[]{catName != null ? catName : "", cName, details.toString()});
            }
        }
        // This check also covers categories that exist but have no usable causes.
        if (rows.isEmpty()) {
            return;
        }

        // The extra row is the header, so data row i is written to table row i + 1.
        XWPFTable table = doc.createTable(rows.size() + 1, 3);
        table.setWidth("100%");

        // 列宽：15% / 35% / 50%
        for (int r = 0; r < table.getNumberOfRows(); r++) {
            XWPFTableRow row = table.getRow(r);
            for (int c = 0; c < 3; c++) {
                CTTcPr tcPr = row.getCell(c).getCTTc().addNewTcPr();
                CTTblWidth tw = tcPr.addNewTcW();
                // With type PCT, widths are in fiftieths of a percent, so 5000 is the full width.
                // Here 750/1750/2500 gives 15/35/50 percent and adds up to exactly 5000.
                tw.setW(BigInteger.valueOf(c == 0 ? 750 : (c == 1 ? 1750 : 2500)));
                tw.setType(STTblWidth.PCT);
            }
        }

        XWPFTableRow headerRow = table.getRow(0);
        String h0 = ResManager.loadKDString("类别", "WordReportGenerator_329", "qmc-pqt-8dcore", new Object[0]);
        String h1 = ResManager.loadKDString("子问题", "WordReportGenerator_330", "qmc-pqt-8dcore", new Object[0]);
        String h2 = ResManager.loadKDString("子原因", "WordReportGenerator_331", "qmc-pqt-8dcore", new Object[0]);
        headerRow.getCell(0).setColor("1F4E79");
        setCellText(headerRow.getCell(0), h0, true, "FFFFFF");
        headerRow.getCell(1).setColor("1F4E79");
        setCellText(headerRow.getCell(1), h1, true, "FFFFFF");
        headerRow.getCell(2).setColor("1F4E79");
        setCellText(headerRow.getCell(2), h2, true, "FFFFFF");

        for (int i = 0; i < rows.size(); i++) {
            XWPFTableRow row = table.getRow(i + 1);
            for (int c = 0; c < 3; c++) {
                XWPFTableCell cell = row.getCell(c);
                // Shading goes on odd data indices, which are the second, fourth, … data rows
                // (table rows 2, 4, …), so the first data row under the header is left plain.
                if (i % 2 != 0) cell.setColor("F5F8FC");
                setCellText(cell, rows.get(i)[c] != null ? rows.get(i)[c] : "", false, null);
                setCellPadding(cell);
            }
        }
    }

    /**
     * 记录待渲染的鱼骨图，并写入白色极小字号的占位符
     */
    private void renderFishbone(XWPFDocument doc, JSONObject fishbone) {
        if (fishbone == null || fishbone.isEmpty()) return;
        // Only one fishbone can be pending. A later call overwrites this reference, and an empty
        // or null input leaves any earlier one untouched.
        pendingFishbone = fishbone;
        XWPFParagraph p = doc.createParagraph();
        XWPFRun run = p.createRun();
        // The run text is a fixed marker string, so whatever later swaps in the image has to
        // search for this exact text.
        run.setText("%%FISHBONE_PLACEHOLDER%%");
        run.setFontSize(1);
        run.setColor("FFFFFF");
    }

    /**
     * 使用 AWT 绘制鱼骨图并导出 PNG
     */
    private byte[] drawFishboneImage(JSONObject fishbone) {
        String problem = fishbone.getString("name");
        // The head text uses the root's name, falls back to its id, and becomes "" if both are
        // missing.
        if (problem == null || problem.isEmpty()) problem = fishbone.getString("id");

        JSONArray categories = fishbone.getJSONArray("children");
        // Returns null, so no image is produced, when the root has no categories. It also returns
        // null when PNG encoding fails.
        if (categories == null || categories.isEmpty()) return null;

        int totalCats = categories.size();
        int W = 1800;
        int H = 1100;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, W, H);

        Font labelFont = new Font("Microsoft YaHei", Font.BOLD, 22);
        Font causeFont = new Font("Microsoft YaHei", Font.BOLD, 16);
        Font detailFont = new Font("Microsoft YaHei", Font.PLAIN, 13);
        Font headFont = new Font("Microsoft YaHei", Font.BOLD, 18);

        int boneY = H / 2;
        int boneLeft = 80;
        // The bone spans x = 80 to 1420, leaving 380 px on the right for the head box. boneY is
        // 550, the vertical middle of the 1800×1100 canvas.
        int boneRight = W - 380;
        int topZoneY = 60;
        int botZoneEnd = H - 60;
        Color[] catColors = {new Color(231, 76, 60), new Color(243, 156, 18), new Color(39, 174, 96),
            new Color(142, 68, 173), new Color(41, 128, 185), new Color(22, 160, 133)};

        // 主骨
        g.setColor(new Color(28, 78, 128));
        g.setStroke(new BasicStroke(4.0F));
        g.drawLine(boneLeft, boneY, boneRight, boneY);

        // 鱼头（问题）
        String headText = problem != null ? problem : "";
        // Both the ASCII and the full-width colon prefixes are five characters long, so
        // substring(5) removes the whole prefix in either case.
        if (headText.startsWith("Root:")) headText = headText.substring(5).trim();
        if (headText.startsWith("Root：")) headText = headText.substring(5).trim();
        // With W = 1800 and boneRight = 1420, the head box is 360 px wide at x = 1430, centred on
        // the bone at y = 510 to 590.
        int headW = W - boneRight - 20;
        int headH = 80;
        int headX = boneRight + 10;
        int headY = boneY - headH / 2;
        g.setColor(new Color(204, 0, 0));
        g.fillRoundRect(headX, headY, headW, headH, 12, 12);
        g.setFont(headFont);
        g.setColor(Color.WHITE);
        drawCenteredText(g, headText, headX, headY, headW, headH);

        // 偶数序号类别在上方，奇数在下方
        List<Integer> topIdxs = new ArrayList<Integer>();
        List<Integer> botIdxs = new ArrayList<Integer>();
        // Even indices go above the bone and odd indices below, so each side gets about half of
        // the categories. With 5 categories, the top has 0, 2, 4 and the bottom has 1, 3.
        for (int i = 0; i < totalCats; i++) {
            if (i % 2 == 0) topIdxs.add(i);
            else botIdxs.add(i);
        }

        for (int ci = 0; ci < totalCats; ci++) {
            JSONObject cat = categories.getJSONObject(ci);
            // A null category is skipped, but it keeps its slot in topIdxs or botIdxs, which
            // leaves a gap along the bone.
            if (cat == null) continue;
            String catName = cat.getString("name");
            if (catName == null || catName.isEmpty()) catName = cat.getString("id");
            catName = extractChineseNameWord(catName);
            JSONArray causes = cat.getJSONArray("children");
            // Colours repeat by index modulo six, so a seventh category reuses the first colour.
            Color catColor = catColors[ci % catColors.length];

            boolean isTop = ci % 2 == 0;
            int posInSide = isTop ? topIdxs.indexOf(ci) : botIdxs.indexOf(ci);
            int sideCount = isTop ? topIdxs.size() : botIdxs.size();
            // Each side's categories are spaced at odd multiples of 1/(2·sideCount) along the
            // bone. With three top categories, the span is 1340 and connectX is 80 + 1340·1/6 =
            // 303, then 80 + 1340·3/6 = 750, then 80 + 1340·5/6 = 1196.
            int connectX = boneLeft + (boneRight - boneLeft) * (posInSide * 2 + 1) / (sideCount * 2);
            int branchEndX = connectX - 80;
            // Each branch slants 80 px back toward the tail and ends at y = 90 above the bone or y
            // = 1010 below it.
            int branchEndY = isTop ? topZoneY + 30 : botZoneEnd - 30;

            // 类别分支
            g.setColor(catColor);
            g.setStroke(new BasicStroke(2.0F));
            g.drawLine(connectX, boneY, branchEndX, branchEndY);

            // 类别标签
            g.setFont(labelFont);
            FontMetrics lfm = g.getFontMetrics();
            int labelW = lfm.stringWidth(catName) + 20;
            int labelH = 30;
            int labelX = branchEndX - labelW / 2;
            // Top labels sit at y = 55, and bottom labels at 1040 − 30 + 5 = 1015, so both stay
            // inside the canvas.
            int labelY = isTop ? topZoneY - 5 : botZoneEnd - labelH + 5;
            g.setColor(catColor);
            g.fillRoundRect(labelX, labelY, labelW, labelH, 8, 8);
            g.setColor(Color.WHITE);
            drawCenteredText(g, catName, labelX, labelY, labelW, labelH);

            if (causes == null || causes.isEmpty()) continue;

            // 每个类别最多绘制4个原因，均匀分布在分支上
            int maxCauses = Math.min(causes.size(), 4);
            // Only the first four causes and the first two sub-causes of each are drawn. Anything
            // beyond that appears only in the cause table.
            for (int j = 0; j < maxCauses; j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                if (cName == null || cName.isEmpty()) continue;

                // Causes are spread evenly between the bone and the branch end. With four causes,
                // t is 0.2, 0.4, 0.6 and 0.8, and t never reaches 0 or 1.
                double t = (double) (j + 1) / (maxCauses + 1);
                int ptX = (int) (connectX + t * (branchEndX - connectX));
                int ptY = (int) (boneY + t * (branchEndY - boneY));

                g.setColor(catColor);
                g.setStroke(new BasicStroke(1.0F));
                int tickLen = 80;
                // The horizontal tick runs 80 px left from its point on the branch and is clamped
                // so it starts at x ≥ 5.
                int tickLeftX = Math.max(ptX - tickLen, 5);
                g.drawLine(tickLeftX, ptY, ptX, ptY);

                g.setFont(causeFont);
                FontMetrics cfm = g.getFontMetrics();
                g.setColor(new Color(51, 51, 51));
                int textW = cfm.stringWidth(cName);
                int textX = tickLeftX - textW - 5;
                // The cause text is right-aligned to the tick's left end. When it would run off
                // the left edge, it is pinned at x = 2 and may then overlap the tick.
                if (textX < 2) textX = 2;
                g.drawString(cName, textX, ptY + cfm.getAscent() / 2 - 2);

                // 子原因最多绘制2条
                JSONArray details = cause.getJSONArray("children");
                if (details != null && !details.isEmpty()) {
                    g.setFont(detailFont);
                    FontMetrics dfm = g.getFontMetrics();
                    g.setColor(new Color(120, 120, 120));
                    // Sub-cause lines stack away from the bone, upward for top categories and
                    // downward for bottom ones. They start 16 px from the tick and step 15 px, and
                    // they start at the cause text's x.
                    int dy = isTop ? ptY - 16 : ptY + 16;
                    for (int k = 0; k < Math.min(details.size(), 2); k++) {
                        JSONObject d = details.getJSONObject(k);
                        if (d == null) continue;
                        String dName = d.getString("name");
                        if (dName == null || dName.isEmpty()) dName = d.getString("id");
                        if (dName != null && !dName.isEmpty()) {
                            String dt = "- " + dName;
                            g.drawString(dt, textX, dy + dfm.getAscent() / 2);
                            dy += isTop ? -15 : 15;
                        }
                    }
                }
            }
        }
        // The graphics context is released once drawing is done, before the image is encoded.
        g.dispose();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PNG is written to an in-memory buffer. Any exception is logged and turned into a
            // null result.
            ImageIO.write(img, "PNG", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("鱼骨图PNG生成失败", e);
            return null;
        }
    }

    /**
     * 在矩形内居中绘制文字，超宽时按字符数折行
     */
    private void drawCenteredText(Graphics2D g, String text, int x, int y, int w, int h) {
        FontMetrics fm = g.getFontMetrics();
        int textW = fm.stringWidth(text);
        // The 8 px margin keeps text from touching the box edges. Text that fits is centred both
        // ways using the font's height and ascent.
        if (textW <= w - 8) {
            int tx = x + (w - textW) / 2;
            int ty = y + (h - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(text, tx, ty);
            return;
        }
        int lineH = fm.getHeight();
        // Characters per line are estimated from the average character width. For example, 40
        // characters measuring 600 px in a 360-wide box give 352·40/600 = 23, so the lines hold 23
        // and 17 characters. The split counts characters rather than measured widths, and it is at
        // least 1 per line.
        int maxChars = Math.max(1, (w - 8) * text.length() / textW);
        int estimatedLines = (text.length() + maxChars - 1) / maxChars;
        List<String> lines = new ArrayList<String>(estimatedLines);
        for (int i = 0; i < text.length(); i += maxChars) {
            lines.add(text.substring(i, Math.min(i + maxChars, text.length())));
        }
        int totalH = lines.size() * lineH;
        // The block of lines is centred vertically as a whole, and each line is centred
        // horizontally on its own.
        int startY = y + (h - totalH) / 2 + fm.getAscent();
        for (String line : lines) {
            int lw = fm.stringWidth(line);
            g.drawString(line, x + (w - lw) / 2, startY);
            startY += lineH;
        }
    }

    // ==================== 故障树FTA ====================

    private JSONObject pendingFta = null;
    private static final String FTA_PLACEHOLDER = "%%FTA_PLACEHOLDER%%";

    /**
     * 记录待渲染的故障树，并写入白色极小字号的占位符
     */
    private void renderFtaWord(XWPFDocument doc, JSONObject fta) {
        if (fta == null || fta.isEmpty()) return;
        // Like the fishbone, only one tree can be pending, and null or empty input leaves the
        // previous one in place.
        pendingFta = fta;
        XWPFParagraph p = doc.createParagraph();
        XWPFRun run = p.createRun();
        run.setText(FTA_PLACEHOLDER);
        run.setFontSize(1);
        run.setColor("FFFFFF");
    }

    /**
     * 生成故障树的 VML 图形片段
     */
    private String buildFtaVml(JSONObject fta) {
        parseStringValues(fta);

        JSONObject tree = fta.getJSONObject("tree");
        // This covers a "tree" key whose value is a JSON string while getJSONObject gave null. A
        // string that fails to parse is ignored.
        if (tree == null && fta.containsKey("tree")) {
            Object treeVal = fta.get("tree");
            if (treeVal instanceof String) {
                try {
                    tree = JSONObject.parseObject((String) treeVal);
                } catch (Exception ex) { /* 解析失败时使用 fta 本身 */ }
            }
        }
        // When there is no usable "tree", the fta object itself is treated as the root node.
        if (tree == null) tree = fta;
        parseStringValues(tree);

        String topName = tree.getString("name");
        // The top event label comes from the root's name, then from fta's top_event, and otherwise
        // is "".
        if (topName == null) topName = fta.getString("top_event");
        if (topName == null) topName = "";
        String gateType = tree.getString("gateType");
        JSONArray children = tree.getJSONArray("children");

        int W = 468;
        int totalLeaves = Math.max(countFtaLeaves(tree), 1);
        // Leaf slot width is 448 divided by the leaf count, clamped to 40..110. One to four leaves
        // give 110, 8 leaves give 56, and 20 leaves give 40, so a wide tree can extend past 468.
        // minGap is a tenth of the slot and at least 4.
        int leafSlotW = Math.min(110, Math.max(40, (W - 20) / totalLeaves));
        int minGap = Math.max(4, leafSlotW / 10);
        int treeRenderH = calcFtaRenderHeight(tree, 0, leafSlotW);
        // The canvas is at least 300 tall, and otherwise 80 more than the computed tree height.
        int H = Math.max(treeRenderH + 80, 300);

        StringBuilder vml = new StringBuilder();
        vml.append("<w:r><w:rPr><w:noProof/></w:rPr><w:pict>");
        // coordsize equals the size in points, so one coordinate unit inside the group is one
        // point.
        vml.append(String.format("<v:group style=\"width:%dpt;height:%dpt\" coordsize=\"%d,%d\"", W, H, W, H));
        vml.append(" xmlns:v=\"urn:schemas-microsoft-com:vml\">");

        // 顶事件框
        int charW = 9;
        // Box width assumes 9 units per character plus 24, limited to 140..348. A 20-character
        // name gives 204 wide, one line and height 30. A 50-character name gives 348 wide,
        // ceil(450/336) = 2 lines and height 42.
        int topW = Math.min(topName.length() * charW + 24, W - 120);
        topW = Math.max(topW, 140);
        int topLines = Math.max((int) Math.ceil((double) (topName.length() * charW) / (topW - 12)), 1);
        int topH = Math.max(topLines * 14 + 14, 30);
        int topX = W / 2 - topW / 2;
        addVmlStrokedRoundRect(vml, topX, 8, topW, topH, "#FFFFFF", "#BFBFBF", topName, "16", "333333");

        int topBottom = 8 + topH;
        int centerX = W / 2;
        // The gate and children are drawn only when there are children and a gateType. Otherwise
        // only the top box and the legend appear.
        if (children != null && !children.isEmpty() && gateType != null) {
            int gateH = 22;
            // With topH = 30, the connector runs from y = 38 to the gate at 46. The gate's bottom
            // line is at 78, and children start at y = 84.
            int gateY = topBottom + 8;
            addVmlLine(vml, centerX, topBottom, centerX, gateY, "#BFBFBF", "1pt");
            addVmlGateWithArrow(vml, centerX, gateY, gateH, gateType);
            int gateBottom = gateY + gateH + 10;
            int childrenY = gateBottom + 6;
            addVmlLine(vml, centerX, gateBottom, centerX, childrenY, "#BFBFBF", "1pt");
            renderFtaVmlChildren(vml, children, centerX, childrenY, 0, W, leafSlotW, minGap);
        }

        // 右上角图例
        int legendW = 105;
        int legendH = 46;
        // The legend is anchored 2 units from the right edge and 3 from the top. It is appended
        // after the tree, so it follows the tree shapes in the group's markup.
        int legendX = W - legendW - 2;
        int legendY = 3;
        addVmlStrokedRoundRect(vml, legendX, legendY, legendW, legendH, "#FAFAFA", "#E0E0E0", "", "10", "333333");
        addVmlTextBox(vml, legendX + 4, legendY + 5, legendW - 8, 14,
            ResManager.loadKDString("OR  = 任一触发", "WordReportGenerator_332", "qmc-pqt-8dcore", new Object[0]), "13");
        addVmlTextBox(vml, legendX + 4, legendY + 24, legendW - 8, 14,
            ResManager.loadKDString("AND = 全部触发", "WordReportGenerator_333", "qmc-pqt-8dcore", new Object[0]), "13");

        // The closing tags match the run, pict and group opened above, so the result is one
        // self-contained run fragment.
        vml.append("</v:group></w:pict></w:r>");
        return vml.toString();
    }

}
