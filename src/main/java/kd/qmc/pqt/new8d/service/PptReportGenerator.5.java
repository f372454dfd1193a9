/*
 * Reshapes report JSON in place and draws a fishbone analysis onto PowerPoint slides with Apache
 * POI. The static and private helpers rewrite nested blocks such as other info, validation records
 * and process route into flat key-to-value maps or top-level arrays, dropping their alias keys so
 * that only one form remains. A separate helper reorders the top-level keys by a given field
 * order. The fishbone renderer draws the diagram with fixed slide coordinates, then sets ctx.curY
 * to 520 and hands the same categories to the cause table, which spreads rows over as many slides
 * as needed, using ctx.curY as the shared cursor.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFConnectorShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;

/**
 * PowerPoint report generator.
 */
public class PptReportGenerator implements ReportGenerator {

    /**
     * Fixed palette shared by the tables: header fill and text, and two row fills alternated by
     * each data row's overall index.
     */
    private static final Color C_WHITE = Color.WHITE;
    private static final Color C_TEXT = new Color(0x33, 0x33, 0x33);
    private static final Color C_HDR_BG = new Color(0x1F, 0x4E, 0x79);
    private static final Color C_HDR_TX = Color.WHITE;
    private static final Color C_ROW0 = Color.WHITE;
    private static final Color C_ROW1 = new Color(0xF5, 0xF8, 0xFC);

    /**
     * Turns schema.fields and values into one map from display name to value, in field order,
     * keeping only non-empty values. Both alias keys are always removed; the flat map goes back
     * under a localized label only if at least one value survived.
     */
    private static void flattenOtherInfo(JSONObject json) {
        JSONObject otherInfo = json.getJSONObject("other_info");
        if (otherInfo == null) otherInfo = json.getJSONObject("otherInfo");
        if (otherInfo == null) return;
        JSONObject schema = otherInfo.getJSONObject("schema");
        JSONObject values = otherInfo.getJSONObject("values");
        if (schema == null || values == null) {
            json.remove("other_info");
            json.remove("otherInfo");
            return;
        }
        JSONArray fields = schema.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            json.remove("other_info");
            json.remove("otherInfo");
            return;
        }
        // The LinkedHashMap backing keeps the entries in the order the schema lists its fields.
        JSONObject flat = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field == null) continue;
            String key = field.getString("key");
            String name = field.getString("name");
            if (key == null || name == null) continue;
            String val = values.getString(key);
            if (val != null && !val.isEmpty()) {
                flat.put(name, val);
            }
        }
        json.remove("other_info");
        json.remove("otherInfo");
        if (!flat.isEmpty()) {
            json.put(ResManager.loadKDString(
                    "其他信息", "PptReportGenerator_other_info", "qmc-pqt-8dcore"),
                    flat);
        }
    }

    /**
     * Same flattening as other info, but done once per record; the data may sit under any of three
     * alias keys, and all three are removed before the result is stored back.
     */
    private static void flattenValidationData(JSONObject json) {
        JSONObject vData = json.getJSONObject("validation_data");
        if (vData == null) vData = json.getJSONObject("verificationData");
        if (vData == null) vData = json.getJSONObject("verification_data");
        if (vData == null) return;

        JSONObject schema = vData.getJSONObject("schema");
        JSONArray records = vData.getJSONArray("records");
        if (schema == null || records == null || records.isEmpty()) {
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
            return;
        }
        JSONArray fields = schema.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
            return;
        }

        JSONObject validationSection = new JSONObject(new LinkedHashMap<>());
        for (int r = 0; r < records.size(); r++) {
            JSONObject record = records.getJSONObject(r);
            if (record == null) continue;
            JSONObject values = record.getJSONObject("values");
            if (values == null) continue;
            JSONObject row = new JSONObject(new LinkedHashMap<>());
            for (int i = 0; i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (field == null) continue;
                String key = field.getString("key");
                String name = field.getString("name");
                if (key == null || name == null) continue;
                String val = values.getString(key);
                if (val != null && !val.isEmpty()) {
                    row.put(name, val);
                }
            }
            if (!row.isEmpty()) {
                // A single record is stored as its own row map, with no record label around it.
                // With several records, each row is keyed by its position r + 1, so if record 2 of
                // 3 is null or empty, the labels run #1 and #3.
                if (records.size() == 1) {
                    validationSection = row;
                } else {
                    validationSection.put(
                            MessageFormat.format(ResManager.loadKDString(
                                    "验证记录 #{0}", "PptReportGenerator_validation_record",
                                    "qmc-pqt-8dcore"),
                                    r + 1), row);
                }
            }
        }
        json.remove("validation_data");
        json.remove("verificationData");
        json.remove("verification_data");
        if (!validationSection.isEmpty()) {
            // The result is always written back under the snake_case key, whichever alias it was
            // read from.
            json.put("validation_data", validationSection);
        }
    }

    /**
     * Writes the detected methods into the existing snake_case key if there is one, otherwise into
     * the camelCase key, replacing any value already there. For example, keys five_why and fta
     * give "5Why + FTA"; a fishbone key adds the value of zh("fishbone") between them.
     */
    private void autoDetectAnalysisMethodPpt(JSONObject json) {
        List<String> methods = new ArrayList<>();
        if (json.containsKey("five_why") || json.containsKey("fiveWhy")) methods.add("5Why");
        if (json.containsKey("fishbone")) methods.add(zh("fishbone"));
        if (json.containsKey("fta") || json.containsKey("fault_tree")) methods.add("FTA");
        if (!methods.isEmpty()) {
            String mk = json.containsKey("analysis_method") ? "analysis_method" : "analysisMethod";
            json.put(mk, String.join(" + ", methods));
        }
    }

    /**
     * Lifts steps and high-risk steps out of the route object to the top level, only when they are
     * non-empty. Both route keys are removed only when the route object is present and non-empty.
     */
    private void flattenProcessRoutePpt(JSONObject json) {
        String prKey = json.containsKey("process_route") ? "process_route" : "processRoute";
        JSONObject pr = json.getJSONObject(prKey);
        if (pr == null || pr.isEmpty()) return;
        JSONArray steps = pr.getJSONArray("steps");
        if (steps != null && !steps.isEmpty())
            json.put("steps", steps);
        JSONArray hrs = pr.getJSONArray("high_risk_steps");
        if (hrs == null) hrs = pr.getJSONArray("highRiskSteps");
        if (hrs != null && !hrs.isEmpty())
            json.put("high_risk_steps", hrs);
        json.remove("process_route");
        json.remove("processRoute");
    }

    /**
     * Puts the keys named in fieldOrder first, in group order, then every other key in its current
     * order. The placed set stops a name listed in two groups from appearing twice.
     */
    private void reorderBySubLocationPpt(JSONObject json,
            String[][] fieldOrder) {
        List<String> orderedKeys = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        for (String[] group : fieldOrder)
            for (String fieldName : group)
                if (json.containsKey(fieldName) && placed.add(fieldName))
                    orderedKeys.add(fieldName);
        for (String k : json.keySet())
            if (!placed.contains(k))
                orderedKeys.add(k);
        LinkedHashMap<String, Object> temp = new LinkedHashMap<>();
        for (String k : orderedKeys)
            temp.put(k, json.get(k));
        // json is cleared and refilled from temp, so the new order shows only if json's backing
        // map keeps insertion order.
        json.clear();
        for (Map.Entry<String, Object> e : temp.entrySet())
            json.put(e.getKey(), e.getValue());
    }

    // ===== FISHBONE PAGE =====
    private void renderFishbonePpt(SlideCtx ctx, JSONObject fishbone) {
        if (fishbone == null || fishbone.isEmpty()) return;
        String problem = fishbone.getString("name");
        if (problem == null || problem.isEmpty()) problem = fishbone.getString("id");
        JSONArray categories = fishbone.getJSONArray("children");
        if (categories == null || categories.isEmpty()) return;

        // Categories alternate sides: even indexes go above the spine, odd ones below. With five
        // categories, 0, 2 and 4 are on top and 1 and 3 are at the bottom.
        int totalCats = categories.size();
        List<Integer> topIdxs = new ArrayList<>(), botIdxs = new ArrayList<>();
        for (int i = 0; i < totalCats; i++) {
            if (i % 2 == 0) topIdxs.add(i); else botIdxs.add(i);
        }

        // The diagram is placed with absolute coordinates from here on, not relative to ctx.curY.
        // Only the sub-label uses the cursor.
        ctx.slide = null;
        XSLFSlide sl = ctx.ensure(500);
        addSubLabel(sl, ResManager.loadKDString("鱼骨图分析", "PptReportGenerator_45", "qmc-pqt-8dcore"), ctx.curY);
        ctx.advance(26);

        // === Layout constants ===
        int topArea = 110;    // top zone height
        int boneY = 290;      // Y center of the spine
        int boneLeft = 80;    // spine start X
        int boneRight = 780;  // spine end X (before head)
        int boneLen = boneRight - boneLeft;
        int topZoneY = topArea + 5;     // category endpoints
        int botZoneY = boneY + 15;
        int botZoneEnd = 480;

        Color[] catColors = {
                new Color(0xE7, 0x4C, 0x3C), new Color(0xF3, 0x9C, 0x12),
                new Color(0x27, 0xAE, 0x60), new Color(0x8E, 0x44, 0xAD),
                new Color(0x29, 0x80, 0xB9), new Color(0x16, 0xA0, 0x85)
        };

        // --- Spine (main horizontal bone) ---
        XSLFConnectorShape mainBone = sl.createConnector();
        mainBone.setAnchor(new Rectangle(boneLeft, boneY, boneLen, 1));
        mainBone.setLineColor(new Color(0x1C, 0x4E, 0x80));
        mainBone.setLineWidth(3.0);

        // --- Head: rounded rectangle ---
        String headText = problem != null ? problem : "";
        // Both prefixes, with an ASCII or a full-width colon, are five characters long, so
        // substring(5) removes exactly the prefix.
        if (headText.startsWith("Root:")) headText = headText.substring(5).trim();
        if (headText.startsWith("Root：")) headText = headText.substring(5).trim();
        // 960 - 780 - 12 = 168, so the head is always 160 wide; it grows from 50 to 65 high for
        // text over 12 characters.
        int headW = Math.min(960 - boneRight - 12, 160);
        int headH = headText.length() > 12 ? 65 : 50;
        XSLFAutoShape head = sl.createAutoShape();
        head.setShapeType(ShapeType.ROUND_RECT);
        head.setAnchor(new Rectangle(boneRight + 4, boneY - headH / 2, headW, headH));
        head.setFillColor(new Color(0xCC, 0x00, 0x00));
        head.setLineWidth(0.0);
        head.setWordWrap(true);
        XSLFTextParagraph hp = head.addNewTextParagraph();
        hp.setTextAlign(TextParagraph.TextAlign.CENTER);
        // The font drops from 8 to 7 points for text over 16 characters so that it fits inside the
        // fixed head box.
        addRun(hp, headText, headText.length() > 16 ? 7 : 8, true, C_WHITE);

        int topCount = topIdxs.size(), botCount = botIdxs.size();

        for (int ci = 0; ci < totalCats; ci++) {
            JSONObject category = categories.getJSONObject(ci);
            if (category == null) continue;
            String catName = category.getString("name");
            if (catName == null || catName.isEmpty()) catName = category.getString("id");
            catName = extractChineseName(catName);
            JSONArray causes = category.getJSONArray("children");

            // Colours cycle every six categories, so the seventh category reuses the first colour.
            Color catColor = catColors[ci % catColors.length];
            boolean isTop = (ci % 2 == 0);

            // Each side spreads its own categories evenly along the spine, at the midpoints of
            // equal slots.
            int posInSide = isTop ? topIdxs.indexOf(ci) : botIdxs.indexOf(ci);
            int sideCount = isTop ? topCount : botCount;

            // Bone junction X on spine
            int connectX = boneLeft + boneLen * (posInSide * 2 + 1) / (sideCount * 2);
            // End point: go left and up/down, creating the diagonal look
            int branchEndX = connectX - 55;
            // Top branches end at y 130 and bottom branches at y 465. For category 2 of five:
            // posInSide 1 and sideCount 3 give connectX = 80 + 700 * 3 / 6 = 430 and branchEndX =
            // 375.
            int branchEndY = isTop ? topZoneY + 15 : botZoneEnd - 15;

            // --- Main diagonal bone ---
            XSLFConnectorShape branch = sl.createConnector();
            // To draw a diagonal line from (connectX, boneY) to (branchEndX, branchEndY),
            // anchor must be the bounding box, and flip flags make it go the opposite way.
            int bx1 = Math.min(branchEndX, connectX);
            // A connector runs corner to corner of its anchor box. Unflipped, it goes from the
            // top-left to the bottom-right, which for a top branch joins (375, 130) to (430, 290).
            // The width and height are held to at least 1 so that the box is never empty.
            int by1 = Math.min(branchEndY, boneY);
            int bw = Math.max(Math.abs(connectX - branchEndX), 1);
            int bh = Math.max(Math.abs(boneY - branchEndY), 1);
            branch.setAnchor(new Rectangle(bx1, by1, bw, bh));
            // Below the spine the line must run from the top-right (the spine) to the bottom-left,
            // so the vertical flip mirrors the default diagonal.
            if (!isTop) {
                branch.setFlipVertical(true);
            }
            branch.setLineColor(catColor);
            branch.setLineWidth(1.5);

            // --- Category label box ---
            int labelW = 85, labelH = 24;
            int labelX = branchEndX - labelW / 2;
            // The label is centred horizontally on the branch end; top labels sit at y 107, bottom
            // labels at y 475, below the branch tip.
            int labelY = isTop ? topZoneY - 8 : botZoneEnd - 5;
            XSLFAutoShape label = sl.createAutoShape();
            label.setShapeType(ShapeType.ROUND_RECT);
            label.setAnchor(new Rectangle(labelX, labelY, labelW, labelH));
            label.setFillColor(catColor);
            label.setLineWidth(0.0);
            XSLFTextParagraph lp = label.addNewTextParagraph();
            lp.setTextAlign(TextParagraph.TextAlign.CENTER);
            addRun(lp, catName != null ? catName : "", 9, true, C_WHITE);

            // --- Cause sub-branches ---
            if (causes == null || causes.isEmpty()) continue;
            // The diagram shows at most three causes per category; the table drawn afterwards
            // lists every cause and its details.
            int maxCauses = Math.min(causes.size(), 3);
            int itemW = 150;

            // Cause connector distribution along the diagonal bone
            double[] tValues = new double[maxCauses];
            for (int j = 0; j < maxCauses; j++) {
                // Causes are spaced evenly along the branch, excluding both ends: with three
                // causes, t is 0.25, 0.5 and 0.75.
                tValues[j] = (double) (j + 1) / (maxCauses + 1);
            }

            for (int j = 0; j < maxCauses; j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String causeName = cause.getString("name");
                if (causeName == null || causeName.isEmpty()) causeName = cause.getString("id");
                if (causeName == null || causeName.isEmpty()) continue;

                // Point on the diagonal bone
                int ptX = (int) (connectX + tValues[j] * (branchEndX - connectX));
                // For connectX 430, branchEndX 375 and a top branch, t = 0.5 gives ptX = (int)
                // 402.5 = 402 and ptY = 290 + 0.5 * (130 - 290) = 210.
                int ptY = (int) (boneY + tValues[j] * (branchEndY - boneY));

                // Short horizontal tick
                int tickLen = 60;
                int tickLeftX = ptX - tickLen;
                // Shortens the tick so that its left end never goes past x 5; a cause very near
                // the left edge gets a shorter tick.
                if (tickLeftX < 5) {
                    tickLen = ptX - 5;
                    tickLeftX = 5;
                }

                XSLFConnectorShape tick = sl.createConnector();
                tick.setAnchor(new Rectangle(tickLeftX, ptY, tickLen, 1));
                tick.setLineColor(catColor);
                tick.setLineWidth(0.75);

                // Cause text right-aligned at tick's left end
                int causeBoxX = Math.max(tickLeftX - itemW, 2);
                // The text box ends exactly where the tick starts and is up to 150 wide, with its
                // left edge held to at least 2. Right alignment makes the text meet the tick.
                int causeBoxW = tickLeftX - causeBoxX;
                int causeBoxH = causeName.length() > 10 ? 28 : 18;
                XSLFTextBox causeBox = sl.createTextBox();
                // Box height grows to 28 for names over 10 characters. Anchoring at ptY - height +
                // 2 keeps the bottom of the text just under the tick line.
                causeBox.setAnchor(new Rectangle(causeBoxX, ptY - causeBoxH + 2, causeBoxW, causeBoxH));
                causeBox.setWordWrap(true);
                causeBox.setTopInset(0);
                causeBox.setBottomInset(0);
                causeBox.setLeftInset(0);
                causeBox.setRightInset(0);
                XSLFTextParagraph cp2 = causeBox.addNewTextParagraph();
                cp2.setTextAlign(TextParagraph.TextAlign.RIGHT);
                addRun(cp2, causeName, 7, false, C_TEXT);
            }
        }

        // The table always starts at y 520, below the diagram's lowest element, whatever cursor
        // value was left by the sub-label.
        ctx.curY = 520;
        renderFishboneCauseTable(ctx, categories, catColors);
    }

    /**
     * Header labels for the cause table, read by index 0 to 2, so this must hold at least three
     * entries before the table is drawn.
     */
    private String[] fishboneCauseCols;

    /**
     * Builds one row per named cause: category, cause, and the names of the cause's children
     * joined by newlines. Categories without causes add no rows, and no table is drawn if no row
     * was built.
     */
    private void renderFishboneCauseTable(SlideCtx ctx, JSONArray categories, Color[] catColors) {
        if (categories == null || categories.isEmpty()) return;
        List<String[]> rows = new ArrayList<>();
        for (int ci = 0; ci < categories.size(); ci++) {
            JSONObject cat = categories.getJSONObject(ci);
            if (cat == null) continue;
            String catName = cat.getString("name");
            if (catName == null) catName = cat.getString("id");
            catName = extractChineseName(catName);
            JSONArray causes = cat.getJSONArray("children");
            if (causes == null || causes.isEmpty()) continue;
            for (int j = 0; j < causes.size(); j++) {
                JSONObject cause = causes.getJSONObject(j);
                if (cause == null) continue;
                String cName = cause.getString("name");
                if (cName == null || cName.isEmpty()) cName = cause.getString("id");
                if (cName == null || cName.isEmpty()) continue;
                StringBuilder details = new StringBuilder();
                JSONArray children = cause.getJSONArray("children");
                if (children != null) {
                    for (int k = 0; k < children.size(); k++) {
                        JSONObject d = children.getJSONObject(k);
                        if (d == null) continue;
                        String dName = d.getString("name");
                        if (dName == null || dName.isEmpty()) dName = d.getString("id");
                        if (dName == null || dName.isEmpty()) continue;
                        if (details.length() > 0) details.append("\n");
                        details.append(dName);
                    }
                }
                rows.add(new String[]{catName != null ? catName : "", cName, details.toString()});
            }
        }
        if (rows.isEmpty()) return;
        String[] cols = fishboneCauseCols;
        int dataIdx = 0;
        boolean first = true;
        // Each pass fills one slide with as many rows as fit, labelling the first slide
        // differently from the continuation slides.
        while (dataIdx < rows.size()) {
            XSLFSlide sl = ctx.ensure(86);
            if (first) {
                addSubLabel(sl, ResManager.loadKDString("鱼骨图详细分析", "PptReportGenerator_136", "qmc-pqt-8dcore"), ctx.curY);
                first = false;
            } else {
                addSubLabel(sl, ResManager.loadKDString("鱼骨图详细分析（续）", "PptReportGenerator_421", "qmc-pqt-8dcore"), ctx.curY);
            }
            ctx.advance(26);
            int availH = 520 - ctx.curY - 20;
            // A row is budgeted at 20 points above a bottom limit of 500. With curY 100, that
            // gives 400 / 20 = 20 rows. At least one row is placed per pass, so the loop always
            // moves forward even when the space is short.
            int rowsThisPage = Math.min(rows.size() - dataIdx, Math.max(availH / 20, 1));
            XSLFTable t = mkTable(sl, rowsThisPage + 1, 3, ctx.curY);
            // The three widths add up to 880.
            t.setColumnWidth(0, 105.6);
            t.setColumnWidth(1, 334.4);
            t.setColumnWidth(2, 440);
            for (int c = 0; c < 3; c++) {
                // Row 0 is the header; data rows start at table row 1.
                XSLFTableCell cell = (XSLFTableCell) ((XSLFTableRow) t.getRows().get(0)).getCells().get(c);
                cell.setFillColor(C_HDR_BG);
                setText(cell, cols[c], 9, true, C_HDR_TX);
            }
            for (int i = 0; i < rowsThisPage; i++) {
                String[] row = rows.get(dataIdx + i);
                for (int c = 0; c < 3; c++) {
                    // The stripe colour comes from the overall row index, so the alternation
                    // carries on across slides.
                    styledCell(t, i + 1, c, row[c] != null ? row[c] : "", 8, false,
                            (dataIdx + i) % 2 == 0 ? C_ROW0 : C_ROW1);
                }
            }
            // The cursor moves by the estimate of 18 per row, plus one for the header, not the 20
            // used to decide how many rows fit.
            ctx.advance(estimateTableHeight2(rowsThisPage));
            dataIdx += rowsThisPage;
        }
    }

    private int estimateTableHeight2(int rowCount) {
        // For example, 20 data rows give (20 + 1) * 18 = 378.
        return (rowCount + 1) * 18;
    }
}
