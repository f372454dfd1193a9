/*
 * Turns JSON data into Word content through Apache POI. It has three jobs: it draws a list of
 * steps as borderless flow tables joined by arrows, it draws a JSON array either as a styled table
 * (with column order and percentage widths worked out by rules) or as numbered paragraphs, and it
 * fills an existing template. For the template, fillTemplate finds each step heading with
 * detectStepIndex, fillStepInTemplate finds the table that follows that heading, and
 * fillTableGeneric writes that step's JSON into it. Cell text, labels, value translation, padding
 * and plain paragraphs are handed to helper methods such as setCellText, formatLabel,
 * extractCellText and translateValue.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class WordReportGenerator implements ReportGenerator {

    /**
     * Used here to warn when one step's template data cannot be parsed or filled, so that the
     * other steps still get filled.
     */
    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);

    /**
     * Candidate fields for the text of a simple list item, tried in this order; the first
     * non-empty value wins, and if none is found the whole object's JSON is used.
     */
    private static final String[] TEXT_KEYS = {"note", "content", "description", "text", "value", "message", "detail"};

    /** 表头优先级：数据行容器中排在最前 */
    private static final Set<String> ID_KEYS = new HashSet<>(Arrays.asList(
            "no", "index", "id", "number", "_row_no", "why_level"));

    /**
     * 已知表格的列顺序（按字段名键控）
     * 当表格列语义明确时，按此顺序展示，否则按启发式排序
     */
    private static final java.util.Map<String, String[]> ARRAY_COLUMN_ORDER =
            new java.util.LinkedHashMap<>();

    /**
     * 以流程图形式渲染步骤
     * 使用无边框表格，步骤之间以→箭头连接
     */
    private void renderStepsAsFlow(XWPFDocument doc, JSONArray arr, java.util.Set<String> riskStepNames) {
        // 步骤文字（每行5个步骤，折行）
        java.util.List<String> stepTexts = new java.util.ArrayList<>(arr.size());
        // Builds one label per step, as "<seq>.<name>". Example: a third object with no sequence
        // field and processName "Inspect" becomes "30.Inspect".
        for (int idx = 0; idx < arr.size(); idx++) {
            Object item = arr.get(idx);
            String text;
            String seq = null;
            // Several spellings of the sequence field are tried in turn; the first non-null one is
            // used.
            if (item instanceof JSONObject) {
                JSONObject obj = (JSONObject) item;
                // 1. 取序号（兼容多种大小写/分隔）
                seq = obj.getString("sequence");
                if (seq == null) seq = obj.getString("processNumber");
                if (seq == null) seq = obj.getString("process_number");
                if (seq == null) seq = obj.getString("seq");
                if (seq == null) seq = obj.getString("processSeq");
                if (seq == null) seq = obj.getString("process_seq");
                if (seq == null) seq = obj.getString("step_seq");
                // Clearing a "0" here lets the next line replace it with the position-based
                // number, just as if the field were missing.
                if ("0".equals(seq)) seq = null;  // 序号为0视为未设置
                // 序号为空时用步骤顺序自动编号（第一步=10，第二步=20...）
                if (seq == null) { seq = String.valueOf((idx + 1) * 10); }
                // 2. 取名称（兼容多种字段名）
                String name = obj.getString("processName");
                if (name == null) name = obj.getString("name");
                if (name == null) name = obj.getString("title");
                if (name == null) name = obj.getString("step");
                // If no name field is present, the whole object's JSON becomes the step text, so a
                // step is never left blank.
                if (name == null) name = obj.toJSONString();
                text = name;
            } else {
                // Non-object items, such as plain strings or numbers, are shown through
                // String.valueOf and always get position-based numbers.
                text = String.valueOf(item);
                seq = String.valueOf((idx + 1) * 10);  // 字符串类型也自动编号
            }
            text = seq + "." + text;  // 带序号前缀
            stepTexts.add(text);
        }

        // Steps are split into rows of at most five, one table per row. Example: 7 steps give a
        // first table of 5 steps and 9 cells, then a second table of 2 steps and 3 cells.
        int perRow = 5;
        for (int idx = 0; idx < stepTexts.size(); idx += perRow) {
            int count = Math.min(perRow, stepTexts.size() - idx);
            // Step cells and arrow cells alternate, so there is no arrow after the last step in a
            // row.
            int cols = count * 2 - 1;  // 步骤 + 箭头交替
            XWPFTable table = doc.createTable(1, cols);
            setTableAutoWidth(table, cols);

            // 去掉表格所有边框（流程图风格）
            try {
                // Hiding the borders is best effort: any failure is swallowed, and the table is
                // then still drawn with its default borders.
                CTTblPr tblPr = table.getCTTbl().getTblPr();
                if (tblPr == null) tblPr = table.getCTTbl().addNewTblPr();
                CTTblBorders borders = tblPr.addNewTblBorders();
                borders.addNewTop().setVal(STBorder.NONE);
                borders.addNewBottom().setVal(STBorder.NONE);
                borders.addNewLeft().setVal(STBorder.NONE);
                borders.addNewRight().setVal(STBorder.NONE);
                borders.addNewInsideH().setVal(STBorder.NONE);
                borders.addNewInsideV().setVal(STBorder.NONE);
            } catch (Exception ignored) {}

            XWPFTableRow row = table.getRow(0);
            // Even cells hold steps and odd cells hold arrows; the step index is idx + c/2. For
            // example, cell 4 of the second table shows step idx+2, which is the 8th step.
            for (int c = 0; c < cols; c++) {
                XWPFTableCell cell = row.getCell(c);
                if (c % 2 == 0) {
                    // 步骤格
                    String stepText = stepTexts.get(idx + c / 2);
                    // 判断是否为风险步骤
                    boolean isRisk = false;
                    // A step counts as a risk step when its full text, including the sequence
                    // prefix, contains any of the given names. A null or empty set highlights
                    // nothing.
                    if (riskStepNames != null && !riskStepNames.isEmpty()) {
                        for (String rn : riskStepNames) {
                            if (stepText.contains(rn)) { isRisk = true; break; }
                        }
                    }
                    if (isRisk) {
                        cell.setColor("FFEBEE");  // 淡红色底
                        setCellText(cell, stepText, true, "DC3545");
                    } else {
                        cell.setColor("EAF1F8");
                        setCellText(cell, stepText, false, "1F4E79");
                    }
                } else {
                    // 箭头格
                    XWPFParagraph p = cell.getParagraphs().get(0);
                    p.setAlignment(ParagraphAlignment.CENTER);
                    XWPFRun r = p.createRun();
                    r.setText("→");
                    r.setFontSize(12);
                    r.setColor("2980B9");
                }
            }
        }
        // Adds an empty paragraph after the last table, so that following content does not touch
        // the flow.
        doc.createParagraph();  // 段后间距
    }

    /** 渲染数组 */
    private void renderArray(XWPFDocument doc, JSONArray array, String fieldKey) {
        // An empty array adds nothing at all, not even the closing empty paragraph.
        if (array.isEmpty()) return;
        // The type of the first element alone decides between a table and a numbered list, and
        // that choice applies to the whole array.
        Object first = array.get(0);

        if (first instanceof JSONObject) {
            // ── 收集所有列（保持插入顺序）──
            java.util.LinkedHashSet<String> allKeys = new java.util.LinkedHashSet<>(16);
            // Columns are the union of the keys of every row, in first-seen order, so a key that
            // appears only in a later row still gets a column.
            for (int i = 0; i < array.size(); i++) {
                allKeys.addAll(array.getJSONObject(i).keySet());
            }

            // 列排序：优先使用已知表格的列顺序，否则按启发式排序
            java.util.List<String> sortedCols;
            // A null fieldKey skips the lookup and goes straight to the rule-based ordering.
            String[] predefinedOrder = fieldKey != null ? ARRAY_COLUMN_ORDER.get(fieldKey) : null;
            if (predefinedOrder != null) {
                sortedCols = new java.util.ArrayList<>(allKeys.size());
                java.util.Set<String> placed = new java.util.HashSet<>();
                // 先放预定义顺序的列
                for (String col : predefinedOrder) {
                    // Preset columns are added only if they appear in the data; the placed set
                    // drops a column that the preset lists more than once.
                    if (allKeys.contains(col) && placed.add(col)) {
                        sortedCols.add(col);
                    }
                }
                // 再放未出现在预定义顺序中的列
                for (String k : allKeys) {
                    if (!placed.contains(k)) sortedCols.add(k);
                }
            } else {
                // 启发式排序：ID列优先 → 有数据的列优先 → 空列末尾
                java.util.List<String> idCols = new java.util.ArrayList<>(4);
                java.util.List<String> otherCols = new java.util.ArrayList<>(allKeys.size());
                for (String k : allKeys) {
                    // ID columns are matched case-insensitively and keep the order in which they
                    // were first seen.
                    if (ID_KEYS.contains(k.toLowerCase())) idCols.add(k);
                    else otherCols.add(k);
                }
                // 非空列排在空列前面
                otherCols.sort((a, b) -> {
                    boolean aHas = false, bHas = false;
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject row = array.getJSONObject(i);
                        String va = row.getString(a), vb = row.getString(b);
                        if (va != null && !va.isEmpty() && !"null".equals(va)) aHas = true;
                        if (vb != null && !vb.isEmpty() && !"null".equals(vb)) bHas = true;
                    }
                    if (aHas == bHas) return 0;
                    return aHas ? -1 : 1;
                });
                sortedCols = new java.util.ArrayList<>(allKeys.size());
                sortedCols.addAll(idCols);
                sortedCols.addAll(otherCols);
            }
            String[] columns = sortedCols.toArray(new String[0]);

            // 如果没有真实的序号列（no/index/id/number），自动添加行号列
            boolean hasIdCol = false;
            // A real ID column counts only if some row gives it a non-empty value. Example: if the
            // rows have only "name" and "value", no ID column is found, and the columns become
            // _row_no, name, value.
            for (String col : columns) {
                if (ID_KEYS.contains(col.toLowerCase()) && !"_row_no".equals(col)) {
                    for (int i = 0; i < array.size(); i++) {
                        String v = array.getJSONObject(i).getString(col);
                        if (v != null && !v.isEmpty() && !"null".equals(v)) {
                            hasIdCol = true; break;
                        }
                    }
                    if (hasIdCol) break;
                }
            }
            if (!hasIdCol) {
                String[] newCols = new String[columns.length + 1];
                newCols[0] = "_row_no";
                System.arraycopy(columns, 0, newCols, 1, columns.length);
                columns = newCols;
            }

            // 预计算每列最大字符数
            int[] maxLens = new int[columns.length];
            // Measures the widest text in each column in characters, header label included. These
            // figures are used only to share out the spare width further down.
            for (int c = 0; c < columns.length; c++) {
                int headerLen = formatLabel(columns[c]).length();
                maxLens[c] = headerLen;
                for (int i = 0; i < array.size(); i++) {
                    String v = extractCellText(array.getJSONObject(i), columns[c]);
                    maxLens[c] = Math.max(maxLens[c], v.length());
                }
                // 截断上限：ID列按表头宽度，其余列覆盖表头+内容，最多80
                String _colKey = columns[c].toLowerCase();
                // ID columns other than why_level ignore their content and take max(header length,
                // 2), so long codes do not draw extra width. All other columns are capped at 80
                // characters, so one long cell cannot take over the table.
                if (ID_KEYS.contains(_colKey) && !"why_level".equals(_colKey)) {
                    maxLens[c] = Math.max(headerLen, 2);  // ID列紧凑
                } else {
                    maxLens[c] = Math.max(maxLens[c], headerLen);
                    maxLens[c] = Math.min(maxLens[c], 80);
                }
            }

            XWPFTable table = doc.createTable(array.size() + 1, columns.length);
            setTableAutoWidth(table, columns.length);

            // 设置列宽（百分比宽度）
            // 先计算基于字符数+竖排列的最小宽度，再分配剩余空间
            if (columns.length > 0) {
                int[] finalWidths = new int[columns.length];
                // Width is given in the OOXML pct unit, fiftieths of a percent, so 5000 means the
                // full table width.
                int totalBudget = 5000;  // 表格总宽度（pct单位，5000=100%）
                int totalMinW = 0;

                for (int c = 0; c < columns.length; c++) {
                    int headerLen = formatLabel(columns[c]).length();
                    String colKey = columns[c].toLowerCase();
                    // 紧凑列：短编码、分数、日期、效果评估等，限制最大宽度
                    boolean isCompactCol = ID_KEYS.contains(colKey)
                            || "_row_no".equals(colKey)
                            || colKey.equals("score")
                            || colKey.equals("recommendation")
                            || colKey.equals("executor")
                            || colKey.equals("responsible")
                            || colKey.equals("responsible_person")
                            || colKey.equals("status")
                            || colKey.equals("is_effective")
                            || colKey.equals("effect")
                            || colKey.equals("feasibility")
                            || colKey.contains("validation_result")
                            || colKey.equals("validationresult")
                            || colKey.contains("verification_result")
                            || colKey.contains("verification_status")
                            || colKey.contains("validation_status")
                            || colKey.contains("date")
                            || colKey.equals("before")
                            || colKey.equals("after")
                            || colKey.equals("before_improvement")
                            || colKey.equals("after_improvement");

                    // 竖排列（短列，固定窄宽度）
                    boolean isVerticalCol = colKey.equals("status")
                            || colKey.contains("validation_result")
                            || colKey.equals("validationresult")
                            || colKey.contains("verification_result")
                            || colKey.contains("verification_status")
                            || colKey.contains("validation_status")
                            || colKey.equals("is_effective")
                            || colKey.equals("executor")
                            || colKey.equals("responsible")
                            || colKey.equals("responsible_person")
                            || colKey.equals("score")
                            || colKey.equals("recommendation")
                            || colKey.equals("effect")
                            || colKey.equals("feasibility");

                    // The minimum width is chosen in this order: vertical columns, then why_level
                    // (which would otherwise fall into the compact branch through ID_KEYS), then
                    // compact columns, then all others. Example: a compact header of 2 characters
                    // gets 2*200+80 = 480, and a plain header of 4 characters gets 4*250+150 =
                    // 1150.
                    if (isVerticalCol) {
                        // 竖排列：固定宽度160
                        finalWidths[c] = 160;
                    } else if ("why_level".equals(colKey)) {
                        finalWidths[c] = 600;   // 下钻层级列给够宽度
                    } else if (isCompactCol) {
                        finalWidths[c] = (headerLen * 200) + 80;   // 每个汉字200+padding 80
                    } else {
                        finalWidths[c] = (headerLen * 250) + 150;
                    }
                    totalMinW += finalWidths[c];
                }

                // 按内容比例分配剩余宽度到宽列，避免空列占太宽
                if (totalMinW < totalBudget) {
                    // Space left over is shared out in proportion to weighted content length.
                    // Example: with 2000 left and weights 60 and 20, the columns gain 1500 and
                    // 500. Integer truncation can leave the total a few units under 5000.
                    int remaining = totalBudget - totalMinW;
                    // 只给内容宽度较大的列分配额外空间（按 maxLens 比例）
                    int[] weightedLens = new int[columns.length];
                    int totalWeighted = 0;
                    for (int c = 0; c < columns.length; c++) {
                        String colKey = columns[c].toLowerCase();
                        // 长文本列（措施内容/描述/改善效果/难度等）权重×3
                        boolean isWideCol = colKey.contains("measure")
                                || colKey.contains("action")
                                || colKey.contains("description")
                                || colKey.contains("effectiveness")
                                || colKey.contains("difficulty")
                                || colKey.contains("cycle")
                                || colKey.contains("plan")
                                || colKey.contains("reason")
                                || colKey.contains("content")
                                || colKey.contains("detail");
                        // 窄列（短/值/评估结果/日期/编码）权重=0，不分配额外空间
                        boolean isNarrowCol = ID_KEYS.contains(colKey)
                                || "_row_no".equals(colKey)
                                || colKey.equals("score")
                                || colKey.equals("recommendation")
                                || colKey.equals("executor")
                                || colKey.equals("responsible")
                                || colKey.equals("responsible_person")
                                || colKey.equals("status")
                                || colKey.contains("validation_result")
                                || colKey.equals("validationresult")
                                || colKey.contains("verification_result")
                                || colKey.contains("verification_status")
                                || colKey.contains("verification_date")
                                || colKey.contains("validation_status")
                                || colKey.equals("is_effective")
                                || colKey.equals("effect")
                                || colKey.equals("feasibility")
                                || colKey.contains("date")
                                || colKey.equals("before")
                                || colKey.equals("after")
                                || colKey.equals("before_improvement")
                                || colKey.equals("after_improvement");
                        // 长文字/备注列（字数不定但通常较宽）
                        boolean isRemarkWide = colKey.equals("remark")
                                || colKey.equals("note")
                                || colKey.equals("notes")
                                || colKey.equals("comment");
                        // Narrow is tested first, so a key such as "action_date" gets weight 0
                        // even though it contains "action".
                        if (isNarrowCol) {
                            weightedLens[c] = 0;
                        } else if (isWideCol || isRemarkWide) {
                            weightedLens[c] = maxLens[c] * 3;
                        } else {
                            weightedLens[c] = maxLens[c];
                        }
                        totalWeighted += weightedLens[c];
                    }
                    // If every column has weight 0, the spare space is not given to any column,
                    // and the widths stay at their minimums.
                    if (totalWeighted > 0) {
                        for (int c = 0; c < columns.length; c++) {
                            int extra = (int) ((double) remaining * weightedLens[c] / totalWeighted);
                            finalWidths[c] += extra;
                        }
                    }
                    // 如果没有可分配的列，不分配额外空间
                } else {
                    // 表格太宽：等比缩放
                    for (int c = 0; c < columns.length; c++) {
                        // When the minimums exceed the budget, every width is scaled by the same
                        // factor. Example: minimums that add up to 10000 are all halved, so the
                        // total fits 5000.
                        finalWidths[c] = (int) ((double) totalBudget * finalWidths[c] / totalMinW);
                    }
                }

                // 设置每个单元格的 tcW（百分比宽度）
                for (int c = 0; c < columns.length; c++) {
                    // The width is written on every cell of the column, header included. The size
                    // check skips a row that has fewer cells than the column index.
                    for (int r = 0; r < table.getNumberOfRows(); r++) {
                        XWPFTableRow row = table.getRow(r);
                        if (c < row.getTableCells().size()) {
                            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                                    row.getCell(c).getCTTc().addNewTcPr();
                            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth tw =
                                    tcPr.addNewTcW();
                            tw.setW(java.math.BigInteger.valueOf(finalWidths[c]));
                            tw.setType(STTblWidth.PCT);
                        }
                    }
                }
            }

            // 表头
            XWPFTableRow headerRow = table.getRow(0);
            // The header cells show the label from formatLabel in bold white on a dark fill,
            // centred vertically.
            for (int c = 0; c < columns.length; c++) {
                XWPFTableCell cell = headerRow.getCell(c);
                cell.setColor("1F4E79");
                setCellText(cell, formatLabel(columns[c]), true, "FFFFFF");
                setCellPadding(cell);
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
            }

            // 数据行
            for (int i = 0; i < array.size(); i++) {
                JSONObject row = array.getJSONObject(i);
                XWPFTableRow tableRow = table.getRow(i + 1);
                for (int c = 0; c < columns.length; c++) {
                    String val;
                    // _row_no 占位列：生成行号
                    if ("_row_no".equals(columns[c])) {
                        val = String.valueOf(i + 1);
                    } else if ("why_level".equals(columns[c])) {
                        // 下钻层级列：不翻译和清理
                        val = extractCellText(row, columns[c]);
                    } else {
                        // ID columns keep only digits (for example "NO.12" becomes "12"); all
                        // other columns go through translateValue. why_level, handled above,
                        // escapes both steps.
                        val = extractCellText(row, columns[c]);
                        // ID列只保留数字，其余列翻译已知值
                        if (ID_KEYS.contains(columns[c].toLowerCase()) && val != null) {
                            val = val.replaceAll("[^0-9]", "");
                        } else {
                            val = translateValue(val);
                        }
                    }
                    XWPFTableCell cell = tableRow.getCell(c);
                    if (cell != null) {
                        // 斑马纹
                        if (i % 2 != 0) cell.setColor("F5F8FC");
                        setCellText(cell, val != null ? val : "", false, null);
                        setCellPadding(cell);
                        // 垂直居中
                        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                    }
                }
            }
        } else {
            // 简单值列表
            for (int i = 0; i < array.size(); i++) {
                // Each item becomes a paragraph numbered from 1, for example "1. text", using the
                // first non-empty TEXT_KEYS field for an object.
                Object item = array.get(i);
                String text;
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    // 尝试常见文本字段
                    text = null;
                    for (String tk : TEXT_KEYS) {
                        text = obj.getString(tk);
                        if (text != null && !text.isEmpty()) break;
                    }
                    if (text == null || text.isEmpty()) {
                        // 兜底：完整JSON
                        text = obj.toJSONString();
                    }
                } else {
                    text = String.valueOf(item);
                }
                addParagraph(doc, (i + 1) + ". " + text);
            }
        }
        // A closing empty paragraph separates the array from the content that follows.
        doc.createParagraph();
    }

    /** 设置表格为自适应宽度 */
    private void setTableAutoWidth(XWPFTable table, int colCount) {
        // Sets the table to full width and to autofit layout, creating the table-properties
        // element first if the table does not have one yet.
        table.setWidth("100%");
        CTTblPr tblPr = table.getCTTbl().getTblPr();
        if (tblPr == null) tblPr = table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = tblPr.addNewTblLayout();
        layout.setType(STTblLayoutType.AUTOFIT);
    }

    private void fillTemplate(XWPFDocument doc, List<String> stepJsonList) {
        // Walks the paragraphs in order; the position i is passed on and later matched back to a
        // body element. Because step numbers run from 1 to 8, stepJsonList is indexed by step
        // number, and index 0 is never used.
        List<XWPFParagraph> paragraphs = doc.getParagraphs();
        for (int i = 0; i < paragraphs.size(); i++) {
            String text = paragraphs.get(i).getText().trim();
            if (text.isEmpty()) continue;
            int stepIndex = detectStepIndex(text);
            // A heading is skipped when it is not a step heading or when the list has no entry for
            // that step, so a short list only leaves the later steps unfilled.
            if (stepIndex < 0 || stepIndex >= stepJsonList.size()) continue;
            String data = stepJsonList.get(stepIndex);
            // Entries that are null, "{}" or "null" are treated as having no data, and the
            // template is left as it is for that step.
            if (data == null || "{}".equals(data) || "null".equals(data)) continue;
            try {
                JSONObject json = JSONObject.parseObject(data);
                fillStepInTemplate(doc, i, stepIndex, json);
            } catch (Exception e) {
                logger.warn("模板填充D{}失败: {}", stepIndex, e.getMessage());
            }
        }
    }

    private int detectStepIndex(String text) {
        // Returns a step number from 1 to 8 when the text starts with "D1" to "D8" (ignoring case)
        // or contains that step's localised heading text. The checks run in order and the first
        // match wins; otherwise it returns -1.
        String u = text.toUpperCase();
        if (u.startsWith("D1") || u.contains(ResManager.loadKDString("成立团队", "WordReportGenerator_168", "qmc-pqt-8dcore", new Object[0])))
            return 1;
        if (u.startsWith("D2") || u.contains(ResManager.loadKDString("问题描述", "WordReportGenerator_134", "qmc-pqt-8dcore", new Object[0])))
            return 2;
        if (u.startsWith("D3") || u.contains(ResManager.loadKDString("临时措施", "WordReportGenerator_169", "qmc-pqt-8dcore", new Object[0])))
            return 3;
        if (u.startsWith("D4") || u.contains(ResManager.loadKDString("根本原因", "WordReportGenerator_69", "qmc-pqt-8dcore", new Object[0])))
            return 4;
        if (u.startsWith("D5") || u.contains(ResManager.loadKDString("永久纠正", "WordReportGenerator_170", "qmc-pqt-8dcore", new Object[0])))
            return 5;
        if (u.startsWith("D6") || u.contains(ResManager.loadKDString("措施验证", "WordReportGenerator_171", "qmc-pqt-8dcore", new Object[0])))
            return 6;
        if (u.startsWith("D7") || u.contains(ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0])))
            return 7;
        if (u.startsWith("D8") || u.contains(ResManager.loadKDString("结案", "WordReportGenerator_172", "qmc-pqt-8dcore", new Object[0])))
            return 8;
        return -1;
    }

    /**
     * paragraphIndex counts paragraphs only, so the loop counts paragraphs alone to find the
     * matching position in the body list, which also holds tables.
     */
    private void fillStepInTemplate(XWPFDocument doc, int paragraphIndex, int stepIndex, JSONObject json) {
        // 找到对应的body element位置
        List<IBodyElement> elements = doc.getBodyElements();
        int bodyIndex = -1;
        int paraCount = 0;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) instanceof XWPFParagraph) {
                if (paraCount == paragraphIndex) { bodyIndex = i; break; }
                paraCount++;
            }
        }
        if (bodyIndex < 0) return;

        // 在标题后面找到下一个表格，填充数据
        for (int i = bodyIndex + 1; i < elements.size(); i++) {
            IBodyElement el = elements.get(i);
            if (el instanceof XWPFParagraph) {
                // 如果遇到另一个步骤标题，停止查找
                String nextText = ((XWPFParagraph) el).getText().trim();
                if (detectStepIndex(nextText) >= 0 && detectStepIndex(nextText) != stepIndex) break;
            }
            if (el instanceof XWPFTable) {
                fillTableGeneric((XWPFTable) el, json);
                break;
            }
        }
    }

    /** 通用表格填充：第一列标签，第二列值，或按对象数组结构逐行填 */
    private void fillTableGeneric(XWPFTable table, JSONObject json) {
        // 检查数据中是否有对象数组字段，如果有则按矩阵方式填
        for (String key : json.keySet()) {
            Object val = json.get(key);
            if (val instanceof JSONArray && !((JSONArray) val).isEmpty()
                    && ((JSONArray) val).get(0) instanceof JSONObject) {
                JSONArray arr = (JSONArray) val;
                JSONObject first = arr.getJSONObject(0);
                // Column order comes only from the keys of the first element; keys that appear
                // only in later elements are not written.
                String[] cols = first.keySet().toArray(new String[0]);
                // 从第2行开始填充（第1行假定为表头）
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject row = arr.getJSONObject(i);
                    // Data starts at row 1 because row 0 is kept as the header. Rows are added
                    // when the template is too short, and cells past a row's existing cell count
                    // are skipped.
                    int rowIdx = i + 1; // 跳过表头
                    while (table.getNumberOfRows() <= rowIdx) {
                        table.createRow();
                    }
                    XWPFTableRow tableRow = table.getRow(rowIdx);
                    for (int c = 0; c < cols.length && c < tableRow.getTableCells().size(); c++) {
                        setCellText(tableRow.getCell(c), row.getString(cols[c]), false, null);
                    }
                }
                return;
            }
        }

        // 兜底：第一列→第二列
        String[] keys = json.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length && i < table.getNumberOfRows(); i++) {
            XWPFTableRow row = table.getRow(i);
            if (row.getTableCells().size() >= 2) {
                setCellText(row.getCell(0), formatLabel(keys[i]), true, null);
                String v = json.getString(keys[i]);
                setCellText(row.getCell(1), v != null ? v : "", false, null);
            }
        }
    }

}
