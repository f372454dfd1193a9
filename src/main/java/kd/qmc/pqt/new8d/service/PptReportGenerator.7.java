/*
 * Renders 8D report data held as fastjson objects onto PowerPoint slides through Apache POI,
 * either by filling the tables of a template deck or by laying out new tables and text boxes.
 * Arrays of objects become paged tables whose columns and row heights are estimated from cell text
 * length, and arrays of plain values become numbered lists. Vertical placement goes through a
 * shared SlideCtx, whose curY offset is advanced after each block and whose slide field is cleared
 * to force a new page. All shapes share a left edge of 40 and a width of 880, and every text run
 * goes through addRun so font and colour stay uniform.
 */
package kd.qmc.pqt.new8d.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class PptReportGenerator implements ReportGenerator {

    private static final Log logger = LogFactory.getLog(PptReportGenerator.class);
    /**
     * Palette: C_HDR_BG and C_HDR_TX style table header rows, C_LBL fills the key column of
     * key/value tables, and C_ROW0 and C_ROW1 alternate as zebra stripes on data rows.
     */
    private static final Color C_ACCENT = new Color(0x29, 0x80, 0xB9);
    private static final Color C_TEXT   = new Color(0x33, 0x33, 0x33);
    private static final Color C_HDR_BG = new Color(0x1F, 0x4E, 0x79);
    private static final Color C_HDR_TX = Color.WHITE;
    private static final Color C_LBL    = new Color(0xEA, 0xF1, 0xF8);
    private static final Color C_ROW0   = Color.WHITE;
    private static final Color C_ROW1   = new Color(0xF5, 0xF8, 0xFC);

    /**
     * Keys treated as identifier columns, matched after lower-casing. Such columns are narrowed,
     * kept at the front, and their values stripped to digits.
     */
    private static final java.util.Set<String> ID_KEYS = new java.util.HashSet<>(
            Arrays.asList("no", "index", "id", "number", "_row_no", "why_level"));
    /**
     * Optional per-field column order for object arrays, looked up by the fieldKey passed to
     * renderArr.
     */
    private static final java.util.Map<String, String[]> ARRAY_COLUMN_ORDER_PPT =
            new java.util.LinkedHashMap<>();

    private void renderArr(SlideCtx ctx, String label, JSONArray arr) {
        renderArr(ctx, label, arr, null);
    }

    /**
     * Renders an array under a label. For an array of objects, the column set is the union of
     * every element's keys, so rows with missing keys just show empty cells. Rows are then paged
     * over as many slides as needed. An empty array renders nothing, not even the label.
     */
    private void renderArr(SlideCtx ctx, String label, JSONArray arr, String fieldKey) {
        if (arr.isEmpty()) return;
        Object f = arr.get(0);
        if (f instanceof JSONObject) {
            java.util.LinkedHashSet<String> allKeys = new java.util.LinkedHashSet<>(16);
            for (int i = 0; i < arr.size(); i++) {
                allKeys.addAll(arr.getJSONObject(i).keySet());
            }
            // With a predefined order, listed columns that actually occur come first in listed
            // order, repeats are skipped, and all other keys follow in first-seen order.
            String[] predefinedOrder = fieldKey != null
                    ? ARRAY_COLUMN_ORDER_PPT.get(fieldKey) : null;
            java.util.List<String> sorted;
            if (predefinedOrder != null) {
                sorted = new java.util.ArrayList<>(allKeys.size());
                java.util.Set<String> placed = new java.util.HashSet<>();
                for (String col : predefinedOrder) {
                    if (allKeys.contains(col) && placed.add(col)) {
                        sorted.add(col);
                    }
                }
                for (String k : allKeys) {
                    if (!placed.contains(k)) sorted.add(k);
                }
            } else {
                java.util.List<String> idCols = new java.util.ArrayList<>(4);
                java.util.List<String> otherCols = new java.util.ArrayList<>(allKeys.size());
                for (String k : allKeys) {
                    if (ID_KEYS.contains(k.toLowerCase())) {
                        idCols.add(k);
                    } else {
                        otherCols.add(k);
                    }
                }
                // columns holding data in any row come first
                otherCols.sort((a, b) -> {
                    boolean aOk = false, bOk = false;
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject r = arr.getJSONObject(i);
                        String va = r.getString(a);
                        String vb = r.getString(b);
                        if (va != null && !va.isEmpty() && !"null".equals(va)) aOk = true;
                        if (vb != null && !vb.isEmpty() && !"null".equals(vb)) bOk = true;
                    }
                    if (aOk == bOk) return 0;
                    return aOk ? -1 : 1;
                });
                sorted = new java.util.ArrayList<>(allKeys.size());
                sorted.addAll(idCols);
                sorted.addAll(otherCols);
            }
            String[] cols = sorted.toArray(new String[0]);
            // Only an identifier column with at least one real value counts, and _row_no is
            // excluded here. If none qualifies, a synthetic _row_no column is put first.
            boolean hasIdCol = false;
            for (String col : cols) {
                if (ID_KEYS.contains(col.toLowerCase()) && !"_row_no".equals(col)) {
                    for (int i = 0; i < arr.size(); i++) {
                        String v = arr.getJSONObject(i).getString(col);
                        if (v != null && !v.isEmpty() && !"null".equals(v)) {
                            hasIdCol = true;
                            break;
                        }
                    }
                    if (hasIdCol) break;
                }
            }
            if (!hasIdCol) {
                String[] newCols = new String[cols.length + 1];
                newCols[0] = "_row_no";
                System.arraycopy(cols, 0, newCols, 1, cols.length);
                cols = newCols;
            }
            int totalRows = arr.size();
            int dataIdx = 0;
            // split rows over as many slides as needed
            while (dataIdx < totalRows) {
                // availH is what is left of the 520-unit content height after a 32-unit subtitle
                // and a 20-unit header row. For example, curY 100 gives 520-100-32-20 = 368. Below
                // 20, a fresh slide is started.
                if (ctx.slide == null) ctx.ensure(66);
                int subtitleCost = 32;
                int headerRowCost = 20;
                int availH = 520 - ctx.curY - subtitleCost - headerRowCost;
                if (availH < 20) {
                    ctx.slide = null;
                    ctx.ensure(66);
                    availH = 520 - ctx.curY - subtitleCost - headerRowCost;
                }
                int rowsThisPage = 0;
                int usedH = 0;
                int estRowH = 20;
                // Greedily fits rows. Each row costs 20 per estimated line, capped at 2 lines. For
                // example, with 5 columns colW is 176 and charsPerLine is 29, so a 70-character
                // cell needs 3 lines, capped to 2, which gives a height of 40. At least one row is
                // always placed, even if it overflows, so the loop always advances.
                for (int ri = dataIdx; ri < totalRows; ri++) {
                    JSONObject r = arr.getJSONObject(ri);
                    int maxLines = 1;
                    int colW = (int)(880.0 / cols.length);
                    int charsPerLine = Math.max(colW / 6, 4);
                    for (String col : cols) {
                        String v = extractCellText(r, col);
                        if (v != null && !v.isEmpty()) {
                            int lines = (v.length() + charsPerLine - 1) / charsPerLine;
                            maxLines = Math.max(maxLines, lines);
                        }
                    }
                    int thisRowH = estRowH * Math.min(maxLines, 2);
                    if (usedH + thisRowH > availH && rowsThisPage > 0) break;
                    usedH += thisRowH;
                    rowsThisPage++;
                }
                if (rowsThisPage == 0) rowsThisPage = 1;
                XSLFSlide sl = ctx.slide;
                // The first page shows the plain label and continuation pages show the localized
                // "(continued)" form. Either way the label takes 26 units before the table.
                if (label != null && !label.isEmpty()) {
                    if (dataIdx == 0) {
                        addSubLabel(sl, label, ctx.curY);
                    } else {
                        addSubLabel(sl, ResManager.loadKDString("%s（续）", "PptReportGenerator_422", "qmc-pqt-8dcore", label), ctx.curY);
                    }
                    ctx.advance(26);
                }
                // One extra row holds the header, which uses the zh() display name of each key.
                XSLFTable t = mkTable(sl, rowsThisPage + 1, cols.length, ctx.curY);
                adjustIdColumnWidth(t, cols);
                for (int c = 0; c < cols.length; c++) {
                    XSLFTableCell cell = t.getRows().get(0).getCells().get(c);
                    cell.setFillColor(C_HDR_BG);
                    setText(cell, zh(cols[c]), 9.0, true, C_HDR_TX);
                }
                for (int i = 0; i < rowsThisPage; i++) {
                    JSONObject r = arr.getJSONObject(dataIdx + i);
                    for (int c = 0; c < cols.length; c++) {
                        String v;
                        // Synthetic row numbers are 1-based and keep counting across pages,
                        // because they add dataIdx.
                        if ("_row_no".equals(cols[c])) {
                            v = String.valueOf(dataIdx + i + 1);
                        } else if ("why_level".equals(cols[c])) {
                            v = extractCellText(r, cols[c]);
                        } else {
                            v = extractCellText(r, cols[c]);
                            // Identifier values keep only their digits, so "No.3" becomes "3".
                            // why_level is caught earlier and keeps its text unchanged.
                            if (ID_KEYS.contains(cols[c].toLowerCase()) && v != null) {
                                v = v.replaceAll("[^0-9]", "");
                            } else {
                                v = translateValue(v);
                            }
                        }
                        // The stripe colour is chosen from the absolute row index, so alternation
                        // continues without a break onto continuation slides.
                        styledCell(t, i + 1, c, v != null ? v : "", 8.0, false,
                                ((dataIdx + i) % 2 == 0) ? C_ROW0 : C_ROW1);
                    }
                }
                // The advance uses estimateTableHeight, which estimates on its own terms (18 per
                // line, up to 3 lines). It can differ from the height budget used to pick rows for
                // this page.
                ctx.advance(estimateTableHeight(arr, cols, dataIdx, rowsThisPage));
                dataIdx += rowsThisPage;
                // Clearing slide before the next iteration makes the loop's ensure call start the
                // remaining rows on a new slide.
                if (dataIdx < totalRows) {
                    ctx.slide = null;
                }
            }
        } else {
            // Plain values become one numbered text box. The height is 26 for the label, 18 per
            // item and 6 of padding, so 3 items need 86.
            int needH = 26 + arr.size() * 18 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            addSubLabel(sl, label, ctx.curY);
            ctx.advance(26);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                sb.append(i+1).append(". ").append(arr.getString(i)).append("\n");
            }
            textBox(sl, sb.toString(), ctx.curY);
            ctx.advance(arr.size() * 18);
        }
    }

    /**
     * Recursively checks whether an object holds any non-empty array, a nested object with data,
     * or a scalar whose text is neither empty nor "null". Null values are skipped.
     */
    private boolean hasAnyData(JSONObject obj) {
        for (String k : obj.keySet()) {
            Object v = obj.get(k);
            if (v == null) continue;
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty()) return true;
            if (v instanceof JSONObject && !((JSONObject) v).isEmpty() && hasAnyData((JSONObject) v)) return true;
            if (!(v instanceof JSONArray) && !(v instanceof JSONObject)) {
                String s = String.valueOf(v);
                if (!s.isEmpty() && !"null".equals(s)) return true;
            }
        }
        return false;
    }

    /**
     * True when no element carries data under the same rules as hasAnyData. This includes an empty
     * array and one holding only nulls.
     */
    private boolean isArrayAllEmpty(JSONArray arr) {
        for (Object item : arr) {
            if (item instanceof JSONObject) {
                if (hasAnyData((JSONObject) item)) return false;
            } else if (item != null) {
                String s = String.valueOf(item);
                if (!s.isEmpty() && !"null".equals(s)) return false;
            }
        }
        return true;
    }

    // ==================== 模板填充 ====================

    private void fillTpl(XMLSlideShow ppt, List<String> steps) {
        // A slide's step is found from the concatenated text of all its text shapes. Slides
        // without text are left untouched.
        for (XSLFSlide slide : ppt.getSlides()) {
            StringBuilder sb = new StringBuilder();
            for (XSLFShape sh : slide.getShapes()) {
                if (sh instanceof XSLFTextShape) sb.append(((XSLFTextShape) sh).getText()).append(" ");
            }
            String t = sb.toString().trim();
            if (t.isEmpty()) continue;
            int idx = detectStep(t);
            // The detected number is used directly as the list index, so steps.get(i) must hold
            // the JSON for step Di. Empty, "{}" or "null" entries leave the slide as it is. A
            // parse or fill error is logged and the remaining slides are still processed.
            if (idx >= 0 && idx < steps.size()) {
                String d = steps.get(idx);
                if (d == null || "{}".equals(d) || "null".equals(d)) continue;
                try { fillSlide(slide, JSONObject.parseObject(d)); }
                catch (Exception e) {
                    logger.warn("tpl D{} err: {}", idx, e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the lowest i from 1 to 8 whose "D"+i appears, case-insensitively. Text mentioning
     * both D2 and D5 maps to 2, and "D10" matches D1.
     */
    private int detectStep(String t) {
        String u = t.toUpperCase();
        for (int i = 1; i <= 8; i++) if (u.contains("D" + i)) return i;
        return -1;
    }

    /**
     * Fills the first table on the slide. Without a table, the raw JSON text is dropped into a
     * text box at top 200.
     */
    private void fillSlide(XSLFSlide slide, JSONObject json) {
        XSLFTable table = null;
        for (XSLFShape sh : slide.getShapes()) if (sh instanceof XSLFTable) { table = (XSLFTable) sh; break; }
        if (table == null) { textBox(slide, json.toJSONString(), 200); return; }
        for (String k : json.keySet()) {
            Object v = json.get(k);
            // Only the first array of objects is used. Its rows go from table row 1 down (row 0 is
            // left as the header), with rows appended as needed. Columns come from the first
            // element's keys and are cut to the cells each row already has. The method returns
            // after that array.
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                if (!a.isEmpty() && a.get(0) instanceof JSONObject) {
                    String[] cols = ((JSONObject) a.get(0)).keySet().toArray(new String[0]);
                    for (int i = 0; i < a.size(); i++) {
                        JSONObject r = a.getJSONObject(i);
                        int ri = i + 1;
                        while (table.getNumberOfRows() <= ri) table.addRow();
                        for (int c = 0; c < cols.length && c < table.getRows().get(ri).getCells().size(); c++)
                            setText(table.getRows().get(ri).getCells().get(c), r.getString(cols[c]), 9.0, false, C_TEXT);
                    }
                    return;
                }
            }
        }
        // With no such array, keys fill rows from the top as label/value pairs in the first two
        // cells. Extra keys beyond the table's rows are dropped, and rows with fewer than two
        // cells are skipped.
        String[] keys = json.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length && i < table.getNumberOfRows(); i++) {
            XSLFTableRow r = table.getRows().get(i);
            if (r.getCells().size() < 2) continue;
            setText(r.getCells().get(0), zh(keys[i]), 9.0, true, C_TEXT);
            String val = json.getString(keys[i]);
            setText(r.getCells().get(1), val != null ? val : "", 9.0, false, C_TEXT);
        }
    }

    // ==================== 布局辅助 ====================

    private void addSubLabel(XSLFSlide sl, String label, int top) {
        XSLFTextBox b = sl.createTextBox();
        b.setAnchor(new Rectangle(40, top, 880, 22));
        XSLFTextRun r = b.addNewTextParagraph().addNewTextRun();
        r.setText(label); r.setFontFamily("Microsoft YaHei"); r.setFontSize(12.0); r.setBold(true); r.setFontColor(C_ACCENT);
    }

    /**
     * Builds a two-column key/value table with one row per key. The widths 308 and 572 add up to
     * the full 880.
     */
    private void addKvTableAt(XSLFSlide sl, JSONObject obj, int top) {
        String[] keys = obj.keySet().toArray(new String[0]);
        XSLFTable t = mkTable(sl, keys.length, 2, top);
        t.setColumnWidth(0, 308); t.setColumnWidth(1, 572);
        for (int i = 0; i < keys.length; i++) {
            String v = obj.getString(keys[i]);
            styledCell(t, i, 0, zh(keys[i]), 9.0, true, C_LBL);
            styledCell(t, i, 1, v != null ? v : "", 9.0, false, (i % 2 == 0) ? C_ROW0 : C_ROW1);
        }
    }

    /**
     * Each newline-separated line becomes its own paragraph in a fixed 420-unit wrapping box. Null
     * text adds nothing.
     */
    private void textBox(XSLFSlide s, String text, int top) {
        if (text == null) return;
        XSLFTextBox b = s.createTextBox();
        b.setAnchor(new Rectangle(40, top, 880, 420));
        b.setWordWrap(true);
        for (String ln : text.split("\n")) {
            XSLFTextParagraph p = b.addNewTextParagraph();
            p.setSpaceBefore(3.0);
            addRun(p, ln, 11.0, false, C_TEXT);
        }
    }

    /**
     * Returns 18 for the header plus 18 per estimated line for each row, capped at 3 lines, with
     * at least 6 characters per line. For example, 5 columns give 29 characters per line, so a
     * 70-character cell counts as 3 lines, or 54.
     */
    private int estimateTableHeight(JSONArray arr, String[] cols, int startIdx, int rowCount) {
        int colW = (int)(880.0 / cols.length);
        int charsPerLine = Math.max(colW / 6, 6);
        int baseRowH = 18;
        int totalH = baseRowH;
        for (int i = 0; i < rowCount; i++) {
            JSONObject r = arr.getJSONObject(startIdx + i);
            int maxLines = 1;
            for (String col : cols) {
                String v = extractCellText(r, col);
                if (v != null && !v.isEmpty()) {
                    int lines = (v.length() + charsPerLine - 1) / charsPerLine;
                    maxLines = Math.max(maxLines, lines);
                }
            }
            totalH += Math.min(maxLines, 3) * baseRowH;
        }
        return totalH;
    }

    /**
     * Rows get a nominal 20 units each, and columns share the 880 width equally until
     * adjustIdColumnWidth overrides them.
     */
    private XSLFTable mkTable(XSLFSlide s, int rows, int cols, int top) {
        XSLFTable t = s.createTable(rows, cols);
        int h = 20 * rows;
        t.setAnchor(new Rectangle(40, top, 880, h));
        double cw = 880.0 / cols;
        for (int c = 0; c < cols; c++) t.setColumnWidth(c, cw);
        return t;
    }
    
    /**
     * Gives identifier columns 40 and why_level 50 (why_level is itself in ID_KEYS), then splits
     * the rest evenly. For example, [no, why_level, desc, cause] leaves 880-40-50 = 790, so each
     * other column gets 395. Nothing changes when there are no identifier columns or only
     * identifier columns.
     */
    private void adjustIdColumnWidth(XSLFTable t, String[] cols) {
        int idColCount = 0;
        int whyLevelColIndex = -1;
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            if (ID_KEYS.contains(col.toLowerCase())) {
                idColCount++;
            }
            if ("why_level".equals(col.toLowerCase())) {
                whyLevelColIndex = i;
            }
        }
        if (idColCount == 0 || idColCount >= cols.length) {
            return;
        }
        double idColW = 40;
        double whyLevelW = 50;
        int normalIdColCount = whyLevelColIndex >= 0 ? idColCount - 1 : idColCount;
        double remainW = 880 - (idColW * normalIdColCount) - (whyLevelColIndex >= 0 ? whyLevelW : 0);
        double otherColW = remainW / (cols.length - idColCount);
        for (int c = 0; c < cols.length; c++) {
            if ("why_level".equals(cols[c].toLowerCase())) {
                t.setColumnWidth(c, whyLevelW);
            } else {
                t.setColumnWidth(c, ID_KEYS.contains(cols[c].toLowerCase()) ? idColW : otherColW);
            }
        }
    }

    /**
     * Positions outside the table are ignored silently. Text colour is always C_TEXT, and only the
     * background varies.
     */
    private void styledCell(XSLFTable t, int r, int c, String txt, double sz, boolean bold, Color bg) {
        if (r >= t.getNumberOfRows()) return;
        XSLFTableRow row = t.getRows().get(r);
        if (c >= row.getCells().size()) return;
        XSLFTableCell cell = row.getCells().get(c);
        cell.setFillColor(bg);
        setText(cell, txt, sz, bold, C_TEXT);
    }

    /**
     * Reuses the cell's first paragraph and removes its runs, so template text there is replaced
     * rather than appended to. Any further paragraphs are left alone. Null text becomes an empty
     * run.
     */
    private void setText(XSLFTableCell cell, String txt, double sz, boolean bold, Color color) {
        java.util.List<XSLFTextParagraph> ps = cell.getTextParagraphs();
        XSLFTextParagraph p = (ps != null && !ps.isEmpty()) ? ps.get(0) : cell.addNewTextParagraph();
        while (!p.getTextRuns().isEmpty()) p.getTextRuns().remove(0);
        addRun(p, txt != null ? txt : "", sz, bold, color);
    }

    private void addRun(XSLFTextParagraph p, String txt, double sz, boolean bold, Color color) {
        XSLFTextRun r = p.addNewTextRun();
        r.setText(txt); r.setFontFamily("Microsoft YaHei"); r.setFontSize(sz); r.setBold(bold); r.setFontColor(color);
    }

    @Override public ReportFormatEnum getSupportedFormat() { return ReportFormatEnum.PPT; }
    /**
     * Resource path of the template deck that this generator offers as its default.
     */
    @Override public String getDefaultTemplatePath() { return "/template/ppt/8d_report_template.pptx"; }

}
