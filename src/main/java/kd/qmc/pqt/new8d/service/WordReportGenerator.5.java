/*
 * Builds parts of a Word report with Apache POI and reshapes a fastjson report object before it is
 * rendered. The styling helpers each add one paragraph to the document, or rewrite one table cell,
 * in a fixed font taken from FONT. The preprocessing methods change the JSON in place. They merge
 * the leader into the team, parse stringified JSON, flatten nested wrappers into top-level keys,
 * drop bookkeeping keys and detect the analysis method. The reorder helpers then rebuild key
 * order, which sticks only when the object keeps insertion order. The methods depend on each
 * other's output, so the order of calls matters: high-risk step names are read from the top-level
 * key that flattenProcessRoute writes.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class WordReportGenerator implements ReportGenerator {

    /**
     * Loaded once per instance from the localized resource bundle, so every run's font family
     * follows the active language pack rather than a fixed literal.
     */
    private final String FONT = ResManager.loadKDString("微软雅黑", "WordReportGenerator_0", "qmc-pqt-8dcore");

    // ========== 公共工具 ==========

    /** 章节标题（带下划线） */
    private void addSectionTitle(XWPFDocument doc, String text) {
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.LEFT);
        // Spacing is in twentieths of a point: 400 gives 20pt above the title and 200 gives 10pt
        // below it.
        p.setSpacingBefore(400);
        p.setSpacingAfter(200);
        // A bottom paragraph border draws a line across the full text width, which is how the
        // underline is made; the text itself is not underlined.
        p.setBorderBottom(Borders.SINGLE);
        XWPFRun run = p.createRun();
        run.setText(text);
        run.setBold(true);
        run.setFontFamily(FONT);
        run.setFontSize(14);
        // Colors are six-digit hex RGB with no leading '#', the form Word's color attribute
        // expects.
        run.setColor("1F4E79");
    }

    /** 子标题 */
    private void addSubTitle(XWPFDocument doc, String text) {
        // Uses smaller spacing (10pt before, 5pt after) and no border, so subtitles sit visually
        // under the bordered section titles.
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(200);
        p.setSpacingAfter(100);
        XWPFRun run = p.createRun();
        run.setText(text);
        run.setBold(true);
        run.setFontFamily(FONT);
        run.setFontSize(11);
        run.setColor("2980B9");
    }

    /** 正文段落 */
    private void addParagraph(XWPFDocument doc, String text) {
        // A null text adds no paragraph at all, while an empty string still adds an empty 10pt
        // paragraph.
        if (text == null) return;
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(50);
        p.setSpacingAfter(50);
        XWPFRun run = p.createRun();
        run.setText(text);
        run.setFontFamily(FONT);
        run.setFontSize(10);
        // Bold is set to false explicitly, so the run cannot pick up bold from any inherited
        // style.
        run.setBold(false);
    }

    /** 带样式的单元格（背景色 + 文字） */
    private void setCellStyled(XWPFTableRow row, int col, String text, boolean bold, String bgColor) {
        // A column index at or past the row's cell count is silently ignored, so callers may pass
        // rows with fewer cells than the header.
        if (row == null || col >= row.getTableCells().size()) return;
        XWPFTableCell cell = row.getCell(col);
        // A null bgColor keeps whatever shading the cell already has.
        if (bgColor != null) {
            cell.setColor(bgColor);
        }
        // Passing a null font color leaves the text in the default color; only the background is
        // styled here.
        setCellText(cell, text, bold, null);
        setCellPadding(cell);
    }

    /**
     * 设置单元格文本（支持\n分行）
     */
    private void setCellText(XWPFTableCell cell, String text, boolean bold, String fontColor) {
        if (text == null) text = "";
        // Writes into the cell's first paragraph, so the cell must already hold at least one;
        // get(0) throws on a cell with no paragraphs.
        XWPFParagraph p = cell.getParagraphs().get(0);
        p.setAlignment(ParagraphAlignment.LEFT);
        p.setSpacingBefore(40);
        p.setSpacingAfter(40);

        // 清除默认run
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }

        // Each line becomes its own run, with a break after every line except the last: "a\nb"
        // gives run "a", a break, then run "b". split drops trailing empty strings, so "a\n"
        // renders as a single line, and "" still yields one empty run.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            XWPFRun run = p.createRun();
            run.setText(lines[i]);
            run.setFontFamily(FONT);
            run.setFontSize(9);
            run.setBold(bold);
            if (fontColor != null) run.setColor(fontColor);
            if (i < lines.length - 1) run.addBreak();
        }
    }

    /**
     * 设置单元格内边距
     */
    private void setCellPadding(XWPFTableCell cell) {
        // Any failure while editing the cell properties is swallowed, which leaves the cell with
        // its existing or default margins.
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();
            CTTblWidth[] widths = new CTTblWidth[]{
                    mar.isSetTop() ? mar.getTop() : mar.addNewTop(),
                    mar.isSetBottom() ? mar.getBottom() : mar.addNewBottom(),
                    mar.isSetLeft() ? mar.getLeft() : mar.addNewLeft(),
                    mar.isSetRight() ? mar.getRight() : mar.addNewRight()
            };
            for (CTTblWidth w : widths) {
                // All four margins are set to 60 DXA (twentieths of a point), which is 3pt;
                // existing margin elements are reused rather than duplicated.
                w.setW(BigInteger.valueOf(60));
                w.setType(STTblWidth.DXA);
            }
        } catch (Exception e) {
        }
    }

    /** 提取单元格文本时优先读取的key */
    private static final String[] TEXT_KEYS = {"note", "content", "description", "text", "value", "message", "detail"};

    /** 根因类别排序（发生→流出→体系失效） */
    private static final String[] ROOT_CAUSE_ORDER = {"occurrence", "leakage", "system_failure"};

    /** 从表格row对象中提取指定列的文本值，处理JSONObject/Array转字符串 */
    private static String extractCellText(JSONObject row, String key) {
        // The text is chosen in priority order. First comes the first non-empty TEXT_KEYS value,
        // then "score", then a join of all scalar values. For example, {"score":"3","owner":"A"}
        // gives "3", and {"owner":"A","n":2} gives "A, 2" in the map's key order.
        Object val = row.get(key);
        if (val == null) return "";
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            for (String tk : TEXT_KEYS) {
                String tv = obj.getString(tk);
                if (tv != null && !tv.isEmpty()) return tv;
            }
            // Unlike the text keys, "score" is returned even when it is an empty string, because
            // only null moves on to the join fallback.
            String score = obj.getString("score");
            if (score != null) return score;
            // 兜底：拼接多个key的值
            StringBuilder sb = new StringBuilder();
            for (String k : obj.keySet()) {
                Object v = obj.get(k);
                // Nested objects and arrays are left out of the fallback join, so an object that
                // holds only nested values yields "".
                if (v != null && !(v instanceof JSONObject) && !(v instanceof JSONArray)) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(v);
                }
            }
            return sb.toString();
        }
        // Array items are joined with "; ". An object item with no text key is written as its
        // JSON, so [{"text":"x"},5,{"k":1}] gives "x; 5; {"k":1}".
        if (val instanceof JSONArray) {
            JSONArray arr = (JSONArray) val;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                if (sb.length() > 0) sb.append("; ");
                Object item = arr.get(i);
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    String text = null;
                    for (String tk : TEXT_KEYS) {
                        text = obj.getString(tk);
                        // If no key matches, text holds the last key's null or empty value, and
                        // the check on the next line then falls back to the object's JSON.
                        if (text != null && !text.isEmpty()) break;
                    }
                    sb.append(text != null && !text.isEmpty() ? text : obj.toJSONString());
                } else {
                    sb.append(String.valueOf(item));
                }
            }
            return sb.toString();
        }
        String s = String.valueOf(val);
        // A non-null value whose string form is the literal "null" is treated as empty, so it
        // never prints as the word null in a cell.
        return "null".equals(s) ? "" : s;
    }

    /**
     * 预处理：负责人(leaderId)合入团队成员列表
     * 兼容 leaderId / leader_id / leaderid 多种key
     */
    private static void mergeLeaderIntoTeam(JSONObject json) {
        // The three spellings are checked in this order, and the first non-null one wins.
        Object leaderIdObj = json.get("leaderId");
        if (leaderIdObj == null) leaderIdObj = json.get("leader_id");
        if (leaderIdObj == null) leaderIdObj = json.get("leaderid");
        if (leaderIdObj == null) return;
        // The leader id is compared as a string, so a numeric 2 and a string "2" match the same
        // member.
        String leaderId = String.valueOf(leaderIdObj);

        JSONArray team = json.getJSONArray("team");
        if (team == null) team = json.getJSONArray("team_members");
        if (team != null) {
            for (int j = 0; j < team.size(); j++) {
                JSONObject member = team.getJSONObject(j);
                if (member == null) continue;
                String memberId = member.getString("id");
                // A member with no id is identified by its 1-based position in the array.
                if (memberId == null) memberId = String.valueOf(j + 1);
                String memberName = member.getString("name");
                // A member matches by its id or by its 1-based position. With leaderId "2", the
                // second member is marked even if its id is "x7", unless an earlier member has id
                // "2".
                if (leaderId.equals(memberId) || leaderId.equals(String.valueOf(j + 1))) {
                    // The localized leader suffix is skipped when the name already contains the
                    // leader marker, so repeated preprocessing does not stack it. A null name is
                    // left unchanged, but the search still stops at that member.
                    if (memberName != null && !memberName.contains(ResManager.loadKDString("组长", "WordReportGenerator_338", "qmc-pqt-8dcore"))) {
                        member.put("name", ResManager.loadKDString("%s（组长）", "WordReportGenerator_339", "qmc-pqt-8dcore", memberName));
                    }
                    break;
                }
            }
        }
        // All leader keys are removed even when no member matched, so the leader id never appears
        // as a field of its own.
        json.remove("leaderId");
        json.remove("leader_id");
        json.remove("leaderid");
    }

    /**
     * 预处理：根因汇总按 发生→流出→体系失效 固定排序
     */
    private void reorderRootCauseSummary(JSONObject json) {
        JSONObject summary = json.getJSONObject("root_cause_summary");
        if (summary == null || summary.isEmpty()) return;
        // The new object is backed by a LinkedHashMap so that the fixed category order survives.
        // For example, {system_failure, custom, occurrence} becomes occurrence, system_failure,
        // custom.
        JSONObject ordered = new JSONObject(new LinkedHashMap<>());
        for (String key : ROOT_CAUSE_ORDER) {
            if (summary.containsKey(key)) ordered.put(key, summary.get(key));
        }
        // 非标准类别附在末尾
        for (String key : summary.keySet()) {
            if (!ordered.containsKey(key)) ordered.put(key, summary.get(key));
        }
        json.put("root_cause_summary", ordered);
    }

    /**
     * 预处理：analysis_method 移到非数组字段之后、数组字段之前
     */
    private void reorderAnalysisMethod(JSONObject json) {
        String methodKey = null;
        Object methodVal = null;
        for (String k : new String[]{"analysis_method", "analysisMethod"}) {
            if (json.containsKey(k)) { methodKey = k; methodVal = json.get(k); break; }
        }
        // A key that is present but holds a null value returns early, and that key is left in
        // place.
        if (methodKey == null || methodVal == null) return;
        // The method key is removed before the rebuild so that the scalar pass cannot copy it into
        // an early slot.
        json.remove(methodKey);
        // 重建key顺序：非数组字段在前，随后是分析方法，数组字段在后
        JSONObject reordered = new JSONObject(new LinkedHashMap<>());
        // The keys are rebuilt in order: {a:1, list:[..], analysis_method:"5Why", b:2} becomes a,
        // b, analysis_method, list. Nested objects count as non-array values and stay in the first
        // group.
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (!(v instanceof JSONArray)) {
                reordered.put(k, v);
            }
        }
        reordered.put(methodKey, methodVal);
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v instanceof JSONArray) reordered.put(k, v);
        }
        // Clearing and refilling the same instance keeps the caller's reference valid, but the new
        // order holds only if json keeps insertion order.
        json.clear();
        json.putAll(reordered);
    }

    // ========== 通用预处理 ==========

    /**
     * 尝试将 JSON 字符串中看起来像 JSON 的字符串值解析为对象
     */
    private void parseStringValues(JSONObject json) {
        // The loop iterates over a copy of the keys because values are replaced during the loop.
        // Only top-level values are examined; nested strings are not parsed.
        for (String key : new ArrayList<>(json.keySet())) {
            Object val = json.get(key);
            if (!(val instanceof String)) continue;
            String str = ((String) val).trim();
            // Only strings that begin with '{' or '[' after trimming are tried. A parse failure
            // leaves the original string unchanged.
            if (!(str.startsWith("{") || str.startsWith("["))) continue;
            try {
                Object parsed = JSON.parse(str);
                if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                    json.put(key, parsed);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The production_records wrapper is replaced by its bare records array under the same key, and
     * its summary moves to production_summary as {summary: ...}. An empty records array or summary
     * is dropped instead of copied.
     */
    private void flattenRiskDistribution(JSONObject json) {
        JSONObject prodObj = json.getJSONObject("production_records");
        if (prodObj != null && !prodObj.isEmpty()) {
            JSONArray prodRecords = prodObj.getJSONArray("records");
            String prodSummary = prodObj.getString("summary");
            json.remove("production_records");
            if (prodRecords != null && !prodRecords.isEmpty()) {
                json.put("production_records", prodRecords);
            }
            if (prodSummary != null && !prodSummary.isEmpty()) {
                JSONObject ps = new JSONObject(new LinkedHashMap<>());
                ps.put("summary", prodSummary);
                json.put("production_summary", ps);
            }
        }

        // The snake_case key is preferred, and the camelCase key is used only when the snake_case
        // one is absent.
        String rdKey = json.containsKey("risk_distribution") ? "risk_distribution" : "riskDistribution";
        JSONObject riskDist = json.getJSONObject(rdKey);
        // This fallback parses a risk distribution that arrived as a JSON string, and a malformed
        // string leaves riskDist null.
        if (riskDist == null && json.containsKey(rdKey)) {
            Object rdVal = json.get(rdKey);
            if (rdVal instanceof String) {
                try { riskDist = JSONObject.parseObject((String) rdVal); } catch (Exception ignored) {}
            }
        }
        if (riskDist != null && !riskDist.isEmpty()) {
            JSONArray rdRecords = riskDist.getJSONArray("records");
            String rdSummary = riskDist.getString("summary");
            // Both spellings are removed, so a report holding both ends up with only the flattened
            // risk_distribution_records and risk_distribution_summary keys.
            json.remove("risk_distribution");
            json.remove("riskDistribution");
            if (rdRecords != null && !rdRecords.isEmpty()) {
                json.put("risk_distribution_records", rdRecords);
            }
            if (rdSummary != null && !rdSummary.isEmpty()) {
                JSONObject rs = new JSONObject(new LinkedHashMap<>());
                rs.put("summary", rdSummary);
                json.put("risk_distribution_summary", rs);
            }
        }

        // These four keys are removed on every call, even when no production or risk data is
        // present, so they never reach the report.
        json.remove("status");
        json.remove("modifyTrace");
        json.remove("invalidInstructions");
        json.remove("attachments");
    }


    /**
     * The schema's fields map internal keys to display names. With fields [{key:"k1",name:"Line"}]
     * and values {k1:"L3"}, the section becomes {"Line":"L3"} under the localized other-info key.
     * Empty values and fields missing key or name are skipped.
     */
    private static void flattenOtherInfo(JSONObject json) {
        JSONObject otherInfo = json.getJSONObject("other_info");
        if (otherInfo == null) otherInfo = json.getJSONObject("otherInfo");
        if (otherInfo == null) return;
        JSONObject schema = otherInfo.getJSONObject("schema");
        JSONObject values = otherInfo.getJSONObject("values");
        if (schema != null && values != null) {
            JSONArray fields = schema.getJSONArray("fields");
            // When the schema has no fields, the whole section is removed rather than rendered
            // empty.
            if (fields == null || fields.isEmpty()) {
                json.remove("other_info");
                json.remove("otherInfo");
                return;
            }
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
                json.put(ResManager.loadKDString("其他信息", "WordReportGenerator_other_info", "qmc-pqt-8dcore"), flat);
            }
        } else {
            json.remove("other_info");
            json.remove("otherInfo");
        }
    }

    /**
     * Each record's values are mapped through the schema's field names, and empty values are
     * dropped. The result is then stored under the single key validation_data, whatever spelling
     * it arrived under.
     */
    private static void flattenValidationData(JSONObject json) {
        JSONObject vData = json.getJSONObject("validation_data");
        if (vData == null) vData = json.getJSONObject("verificationData");
        if (vData == null) vData = json.getJSONObject("verification_data");
        if (vData == null) return;
        JSONObject schema = vData.getJSONObject("schema");
        JSONArray records = vData.getJSONArray("records");
        if (schema != null && records != null && !records.isEmpty()) {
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
                    // The single-record case is decided by the raw array size. One record
                    // therefore becomes the section itself, while several become numbered
                    // sub-objects.
                    if (records.size() == 1) {
                        validationSection = row;
                    } else {
                        // Numbering uses the original index plus one, so skipped or empty records
                        // leave gaps: with three records and an empty second one, the keys are #1
                        // and #3. MessageFormat groups large numbers, so index 999 prints as
                        // "1,000".
                        validationSection.put(MessageFormat.format(ResManager.loadKDString("验证记录 #{0}", "WordReportGenerator_validation_record", "qmc-pqt-8dcore"), r + 1), row);
                    }
                }
            }
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
            // If every row came out empty, no validation key is written back at all.
            if (!validationSection.isEmpty()) {
                json.put("validation_data", validationSection);
            }
        } else {
            json.remove("validation_data");
            json.remove("verificationData");
            json.remove("verification_data");
        }
    }

    /**
     * 根据存在的字段自动推断分析方法（5Why/鱼骨图/FTA）
     */
    private void autoDetectAnalysisMethod(JSONObject json) {
        // With five_why and fta present, the result is "5Why + FTA", always in the order 5Why,
        // fishbone, FTA.
        List<String> methods = new ArrayList<>();
        if (json.containsKey("five_why") || json.containsKey("fiveWhy")) {
            methods.add("5Why");
        }
        if (json.containsKey("fishbone")) {
            methods.add(ResManager.loadKDString("鱼骨图", "WordReportGenerator_262", "qmc-pqt-8dcore"));
        }
        if (json.containsKey("fta") || json.containsKey("fault_tree")) {
            methods.add("FTA");
        }
        if (!methods.isEmpty()) {
            // Any existing method value is overwritten. The snake_case key is reused when present;
            // otherwise the camelCase key is created, which reorderAnalysisMethod also recognizes.
            String methodKey = json.containsKey("analysis_method") ? "analysis_method" : "analysisMethod";
            json.put(methodKey, String.join(" + ", methods));
        }
    }

    /**
     * 处理 process_route：提取 steps 和 high_risk_steps 到顶层
     * 兼容 process_route / processRoute 多种key
     */
    private void flattenProcessRoute(JSONObject json) {
        String prKey = json.containsKey("process_route") ? "process_route" : "processRoute";
        JSONObject pr = json.getJSONObject(prKey);
        // A missing or empty route returns before the removal below, so an empty process_route key
        // stays in the object.
        if (pr == null || pr.isEmpty()) return;
        JSONArray steps = pr.getJSONArray("steps");
        if (steps != null && !steps.isEmpty()) {
            // A route's steps overwrite any top-level steps already present, and an empty steps
            // array leaves the existing value alone.
            json.put("steps", steps);
        }
        JSONArray hrs = pr.getJSONArray("high_risk_steps");
        if (hrs == null) hrs = pr.getJSONArray("highRiskSteps");
        if (hrs != null && !hrs.isEmpty()) {
            json.put("high_risk_steps", hrs);
        }
        // Both spellings are removed, so the route data survives only as the top-level steps and
        // high_risk_steps keys.
        json.remove("process_route");
        json.remove("processRoute");
    }

    /**
     * 从 high_risk_steps 数组中提取步骤名称集合
     * 兼容 risk_step_name / name 两种key
     */
    private Set<String> extractHighRiskStepNamesWord(JSONObject json) {
        // The names are read from the top-level key, so they are found only after
        // flattenProcessRoute has lifted high_risk_steps out of the route. Duplicate names
        // collapse in the set, and the set has no defined order.
        Set<String> names = new HashSet<>(8);
        JSONArray riskArr = json.getJSONArray("high_risk_steps");
        if (riskArr == null) riskArr = json.getJSONArray("highRiskSteps");
        if (riskArr == null) return names;
        for (int i = 0; i < riskArr.size(); i++) {
            JSONObject item = riskArr.getJSONObject(i);
            if (item == null) continue;
            String name = item.getString("risk_step_name");
            // The fallback to "name" happens only when risk_step_name is null. An empty
            // risk_step_name is skipped without trying "name".
            if (name == null) name = item.getString("name");
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * 按字段分组优先级重排 JSON 对象的 key 顺序
     * @param json 待重排的对象
     * @param fieldOrder 字段分组列表，每组字段列表按优先级排列
     */
    private void reorderBySubLocation(JSONObject json, String[][] fieldOrder) {
        // Listed fields come first in group order, and then unlisted keys follow in their existing
        // order. With groups {{"b","a"},{"c"}} and keys a, x, b, the result is b, a, x. A field
        // listed in several groups is placed at its first occurrence.
        List<String> orderedKeys = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        for (String[] group : fieldOrder) {
            for (String fieldName : group) {
                if (json.containsKey(fieldName) && !placed.contains(fieldName)) {
                    orderedKeys.add(fieldName);
                    placed.add(fieldName);
                }
            }
        }
        for (String k : json.keySet()) {
            if (!placed.contains(k)) orderedKeys.add(k);
        }
        // The values are copied into an ordered snapshot before clear(), because clearing json
        // would otherwise lose them.
        LinkedHashMap<String, Object> temp = new LinkedHashMap<>();
        for (String k : orderedKeys) {
            temp.put(k, json.get(k));
        }
        // The rewritten order lasts only if json keeps insertion order; a hash-backed object keeps
        // the same keys in an arbitrary order.
        json.clear();
        for (Map.Entry<String, Object> e : temp.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
    }

    // ========== 状态变量 ==========

    private JSONObject pendingFishbone = null;
    private static final String FISHBONE_PLACEHOLDER = "%%FISHBONE_PLACEHOLDER%%";
    private static final String[] FISHBONE_COLORS;

}
