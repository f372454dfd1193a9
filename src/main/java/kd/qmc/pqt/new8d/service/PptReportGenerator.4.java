/*
 * Turns the JSON content of report steps into slides. renderJsonWithAttachments cleans and
 * reorders a step's JSON according to its step index. It then lays out each field as a sub-label,
 * a two-column key/value table, a flow or an array table, on slides taken from a shared SlideCtx
 * whose vertical cursor is advanced by each block's height. After a field is drawn,
 * renderMatchedAttachmentsPpt draws the attachments whose sub-location matches it and removes them
 * from the shared map, so the field drawn first claims them. The other helpers prepare JSON before
 * drawing or turn an object cell into plain text.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;

/**
 * Slide position is not kept in fields; it lives in the SlideCtx that is passed through every
 * call.
 */
public class PptReportGenerator implements ReportGenerator {


    private static final Log logger = LogFactory.getLog(PptReportGenerator.class);

    // D4 字段排序
    private static final String[][] D4_FIELD_ORDER_PPT;

    // 对象单元格中优先取值的文本字段
    private static final String[] TEXT_KEYS = {"note", "content", "description", "text", "value", "message", "detail"};

    /**
     * C_LBL fills the label column of every two-column table drawn here; C_ROW0 and C_ROW1
     * alternate by row index in the batched scalar table, so even rows stay white and odd rows
     * take the pale tint.
     */
    private static final Color C_LBL = new java.awt.Color(234, 241, 248), C_ROW0 = java.awt.Color.WHITE,
            C_ROW1 = new java.awt.Color(245, 248, 252);

    /**
     * 5Why 分组键的显示顺序
     */
    private static final String[] FIVE_WHY_ORDER = {
        "occurrence_causes", "occurrence_cause",
        "escape_causes", "escape_cause",
        "system_failure_causes", "system_failure_cause"
    };

    /**
     * Looked up with the attachment sub-location in upper case, and the returned set is tested
     * with the field key in lower case, so entries only match when stored in those cases; a hit
     * here is tried before the substring test in renderMatchedAttachmentsPpt.
     */
    private static final Map<String, java.util.Set<String>> SUB_LOCATION_FIELD_MAP;

    /**
     * For stepIndex 3 and 4, after the D4-only cleanup, fields are drawn one by one in key order
     * and the method returns. Every other index, including 1 after its D2 cleanup and the -1 used
     * for nested objects, goes to the grouped layout further down. Recursive calls share ctx and
     * subLocMap, so attachments consumed inside a nested call are not available to later fields.
     */
    private void renderJsonWithAttachments(SlideCtx ctx, JSONObject json, int stepIndex, Map<String, List<AttachmentInfo>> subLocMap) {

        // ── D2: 移除替换记录，清理团队成员字段 ────────
        if (stepIndex == 1) {
            // The D2 cleanup edits json in place, so the removed keys are also gone for the caller
            // after this call.
            json.remove("replacements");
            removeFieldsFromTeamArray(json, "team");
            removeFieldsFromTeamArray(json, "team_members");
        }

        // ── D4: 解析、拍平、键排序，删除 risk_step_id ──
        if (stepIndex == 4) {
            // Must run before the other D4 steps, so that a five_why or high_risk_steps value
            // stored as a JSON string is an object or array when they read it.
            parseStringValuesPpt(json); // JSON字符串→对象

            flattenProcessRoutePpt(json); // 拍平工艺路线键

            reorderAndCleanFiveWhy(json); // 5Why 键排序 + why_level补"Why "前缀
            // The snake_case key is tried first, and the array is stored back under whichever key
            // exists as a copy without risk_step_id; e.g. [{risk_step_id:7, name:"X"}] becomes
            // [{name:"X"}].
            JSONArray hrs = json.getJSONArray("high_risk_steps");
            if (hrs == null) hrs = json.getJSONArray("highRiskSteps");
            if (hrs != null) {
                String hk = json.containsKey("high_risk_steps") ? "high_risk_steps" : "highRiskSteps";
                json.put(hk, removeFieldFromArray(hrs, "risk_step_id"));
            }
            // Both spellings of the analysis method are dropped here, so in D4 it never reaches
            // the slides.
            json.remove("analysis_method");
            json.remove("analysisMethod");
            flattenValidationData(json);
            // Reordering comes last, once every key that will be drawn exists, because the
            // per-field loop below draws in the map's key order.
            reorderBySubLocationPpt(json, D4_FIELD_ORDER_PPT);
        }

        // ── D3/D4: 逐字段渲染 ─────────────────────────
        if (stepIndex == 3 || stepIndex == 4) {
            // Each field is drawn inside its own try, so a failure skips only that field and its
            // attachments; it is logged at warn level and the loop goes on.
            for (String key : json.keySet()) {
                Object val = json.get(key);
                if (val == null) continue;

                logger.debug("【PPT生成】D{} 渲染字段: {}, 类型: {}", stepIndex, key, val.getClass().getSimpleName());

                try {
                    if (val instanceof JSONObject) {
                        JSONObject obj = (JSONObject) val;
                        // hasAnyData lets objects whose keys hold no data be skipped like empty
                        // ones, so they produce no label.
                        if (obj.isEmpty() || !hasAnyData(obj)) continue; // ← 跳过无数据对象
                        if ("fishbone".equals(key)) {
                            renderFishbonePpt(ctx, obj);
                        } else if ("fta".equals(key) || "fault_tree".equals(key)) {
                            renderFtaPpt(ctx, obj);
                        } else {
                            // 普通对象字段：简单对象用2列表格（字段名/字段值），含嵌套值则递归展开
                            boolean simple = true;
                            // An object is simple only when none of its values is an array or
                            // object; e.g. {x:1, y:"a"} is simple, while {x:[1]} is not.
                            for (String k2 : obj.keySet()) {
                                Object v2 = obj.get(k2);
                                if (v2 instanceof JSONArray || v2 instanceof JSONObject) {
                                    simple = false;
                                    break;
                                }
                            }
                            // Requests room for the label (26), one 20-high row per key and a 6
                            // gap; a 3-key object needs 26+60+6 = 92. The same figure is requested
                            // whether the object becomes a table or recurses.
                            XSLFSlide sl = ctx.ensure(26 + obj.size() * 20 + 6);
                            // 汇总字段（root_cause_summary / rootCauseSummary 除外）不显示字段名标签
                            boolean isSummary = (key.endsWith("_summary") || key.endsWith("Summary"))
                                    && !"root_cause_summary".equals(key) && !"rootCauseSummary".equals(key);
                            // Summary objects other than root_cause_summary are drawn without a
                            // heading: the label and its 26 of height are skipped and only the
                            // table appears.
                            if (!isSummary) {
                                addSubLabel(sl, zh(key), ctx.curY);
                                ctx.advance(26);
                            }
                            if (simple) {
                                addKvTableAt(sl, obj, ctx.curY);
                                ctx.advance(obj.size() * 20);
                            } else {
                                // Nested objects recurse with -1, so they take the grouped layout
                                // instead of this loop and get none of the D2 or D4 cleanup.
                                renderJsonWithAttachments(ctx, obj, -1, subLocMap);
                            }
                        }
                    } else if (val instanceof JSONArray) {
                        JSONArray arr = (JSONArray) val;
                        // isArrayAllEmpty lets arrays whose elements carry no data be skipped like
                        // empty ones, so no title or table is drawn for them.
                        if (arr.isEmpty() || isArrayAllEmpty(arr)) continue; // ← 跳过空数组和空壳

                        // 记录类数组不显示标题行
                        boolean skipTitle = "production_records".equals(key) || "risk_distribution_records".equals(key) || "maintenance_records".equals(key) || "maintenanceRecords".equals(key);
                        // steps is drawn as a flow. In D4 the names gathered from high_risk_steps
                        // are passed so matching steps can be highlighted; D3 passes an empty set.
                        if ("steps".equals(key)) {
                            // D4：高风险步骤名称传给流程图用于高亮
                            Set<String> riskNames = stepIndex == 4 ? extractHighRiskStepNames(json) : Collections.emptySet();
                            renderStepsAsFlow(ctx, zh(key), arr, riskNames);
                        } else {
                            String arrLabel = skipTitle ? "" : zh(key);
                            // D4：high_risk_steps 移除 risk_step_id 字段
                            if (stepIndex == 4 && ("high_risk_steps".equals(key) || "highRiskSteps".equals(key))) {
                                JSONArray filtered = removeFieldFromArray(arr, "risk_step_id");
                                // Neither high-risk key is in the skip-title list, so these arrays
                                // always get their title, and the copy drawn lacks risk_step_id.
                                renderArr(ctx, (arrLabel.isEmpty() ? zh(key) : arrLabel), filtered, key);
                            } else if (skipTitle) {
                                // Record arrays are drawn with an empty title, so no heading line
                                // appears above their table.
                                renderArr(ctx, "", arr, key);
                            } else {
                                renderArr(ctx, zh(key), arr, key);
                            }
                        }
                    } else {
                        // Scalars become a one-row label/value table; String.valueOf turns a
                        // null-like value into "null", which is skipped like the empty string.
                        String sv = String.valueOf(val);
                        if (sv.isEmpty() || "null".equals(sv)) continue;
                        // production_summary / maintenance_summary / risk_distribution_summary 先加小标题
                        if ("production_summary".equals(key)) {
                            // ensure(52) covers the 26-high heading plus the 26 requested for the
                            // value row right after it.
                            XSLFSlide sl = ctx.ensure(52);
                            addSubLabel(sl, ResManager.loadKDString("生产记录", "PptReportGenerator_36", "qmc-pqt-8dcore"), ctx.curY);
                            ctx.advance(26);
                        } else if ("maintenance_summary".equals(key)) {
                            XSLFSlide sl = ctx.ensure(52);
                            addSubLabel(sl, ResManager.loadKDString("维修记录", "PptReportGenerator_84", "qmc-pqt-8dcore"), ctx.curY);
                            ctx.advance(26);
                        } else if ("risk_distribution_summary".equals(key)) {
                            XSLFSlide sl = ctx.ensure(52);
                            addSubLabel(sl, ResManager.loadKDString("风险产品分布", "PptReportGenerator_3", "qmc-pqt-8dcore"), ctx.curY);
                            ctx.advance(26);
                        }
                        XSLFSlide sl = ctx.ensure(26);
                        // The table is 880 wide, split 308 for the label and 572 for the value;
                        // the cursor moves by 20 for the row even though 26 was requested.
                        XSLFTable t = mkTable(sl, 1, 2, ctx.curY);
                        t.setColumnWidth(0, 308);
                        t.setColumnWidth(1, 572);
                        styledCell(t, 0, 0, zh(key), 9, true, C_LBL);
                        styledCell(t, 0, 1, translateValue(sv), 9, false, C_ROW0);
                        ctx.advance(20);
                    }
                    // Runs after the field is drawn, so matched attachments appear directly below
                    // their field.
                    renderMatchedAttachmentsPpt(ctx, key, subLocMap);
                } catch (Exception e) {
                    logger.warn("PPT渲染字段{}失败: {}", key, e.getMessage());
                }
            }
            // D3 and D4 stop here; the grouped layout below serves the other step indexes and
            // nested calls.
            return;
        }

        // ── 分组形态：KV批量 + 对象 + 数组 ────────────────────────
        // 分离：简单 KV / 数组 / 对象（对象再分简单KV和复杂渲染）
        int keyCount = json.keySet().size();
        // Fields are sorted into three buckets that keep key order within each. Empty arrays,
        // objects without data, nulls, and empty or "null" strings are dropped.
        List<String[]> kvs = new ArrayList<>(keyCount);
        List<java.util.Map.Entry<String, JSONArray>> arrs = new ArrayList<>(keyCount);
        List<java.util.Map.Entry<String, JSONObject>> objs = new ArrayList<>(keyCount);

        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                if (a.isEmpty() || isArrayAllEmpty(a)) continue; // ★ 跳过空数组和空壳
                arrs.add(new java.util.AbstractMap.SimpleEntry(k, a));
            } else if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                if (o.isEmpty() || !hasAnyData(o)) continue; // ★ 跳过无数据对象
                objs.add(new java.util.AbstractMap.SimpleEntry(k, o));
            } else if (v != null) {
                String sv = String.valueOf(v);
                if (sv.isEmpty() || "null".equals(sv)) continue; // ★ 跳过空字段
                kvs.add(new String[]{k, sv});
            }
        }

        // 预算简单KV高度
        int totalSimpleH = 0;
        // Simple objects (no nested arrays or objects) are separated from complex ones.
        // totalSimpleH sums the heights the simple objects and the scalar table would take; e.g.
        // two 3-key objects plus 4 scalars give 92+92+86 = 270.
        List<java.util.Map.Entry<String, JSONObject>> simpleObjs = new ArrayList<>(objs.size());
        List<java.util.Map.Entry<String, JSONObject>> complexObjs = new ArrayList<>(objs.size());
        for (java.util.Map.Entry<String, JSONObject> e : objs) {
            JSONObject o = e.getValue();
            // D4: root_cause_summary 重排
            if (stepIndex == 4 && "root_cause_summary".equals(e.getKey())) {
                o = reorderRootCauseSummary(o);
                e = new java.util.AbstractMap.SimpleEntry<>(e.getKey(), o);
            }
            boolean simple = true;
            for (String k : o.keySet()) {
                Object v = o.get(k);
                if (v instanceof JSONArray || v instanceof JSONObject) {
                    simple = false;
                    break;
                }
            }
            if (simple) {
                simpleObjs.add(e);
                totalSimpleH += 26 + o.size() * 20 + 6;
            } else complexObjs.add(e);
        }
        if (!kvs.isEmpty()) totalSimpleH += kvs.size() * 20 + 6;

        // D3-风险评估：从 simpleObjs 中分离，最后渲染
        java.util.Map.Entry<String, JSONObject> d3RiskAssessment = null;

        // 简单对象每个独立渲染
        for (java.util.Map.Entry<String, JSONObject> e : simpleObjs) {
            // D3：risk_assessment 跳过，稍后渲染
            if (stepIndex == 3 && "risk_assessment".equals(e.getKey())) {
                d3RiskAssessment = e;
                continue;
            }
            JSONObject o = e.getValue();
            XSLFSlide sl;
            int needH = 26 + o.size() * 20 + 6;
            // Each simple object gets its own heading and table; the 6 of spacing is requested but
            // the cursor is not advanced by it.
            sl = ctx.ensure(needH);
            addSubLabel(sl, zh(e.getKey()), ctx.curY);
            ctx.advance(26);
            addKvTableAt(sl, o, ctx.curY);
            ctx.advance(o.size() * 20);
            renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
        }

        // 复杂对象逐个渲染，渲染完后立即插图
        for (java.util.Map.Entry<String, JSONObject> e : complexObjs) {
            // fishbone gets its dedicated diagram. Other complex objects recurse with the same
            // stepIndex, so a D2 call repeats its cleanup on each nested object.
            if ("fishbone".equals(e.getKey())) {
                renderFishbonePpt(ctx, e.getValue());
                renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
            } else {
                renderJsonWithAttachments(ctx, e.getValue(), stepIndex, subLocMap);
                renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
            }
        }

        if (!kvs.isEmpty()) {
            // All remaining scalars share one table of 20-high rows; e.g. 4 scalars request 86 and
            // advance 80. It is drawn after the objects, so scalars appear below nested content
            // even when they came first in the JSON.
            int needH = kvs.size() * 20 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            XSLFTable t = mkTable(sl, kvs.size(), 2, ctx.curY);
            t.setColumnWidth(0, 308);
            t.setColumnWidth(1, 572);
            for (int i = 0; i < kvs.size(); i++) {
                styledCell(t, i, 0, zh(kvs.get(i)[0]), 9, true, C_LBL);
                styledCell(t, i, 1, translateValue(kvs.get(i)[1]), 9, false, i % 2 == 0 ? C_ROW0 : C_ROW1);
            }
            ctx.advance(kvs.size() * 20);
        }

        // 数组每个都插图
        for (java.util.Map.Entry<String, JSONArray> e : arrs) {
            // Arrays are drawn last, after the scalar table: steps goes to the flow renderer, and
            // every other array goes to renderArr with its own key.
            if ("steps".equals(e.getKey())) {
                // D4：高风险步骤名称传给流程图用于高亮
                Set<String> riskNames = Collections.emptySet();
                if (stepIndex == 4) riskNames = extractHighRiskStepNames(json);
                renderStepsAsFlow(ctx, zh(e.getKey()), e.getValue(), riskNames);
            } else if (stepIndex == 4 && ("high_risk_steps".equals(e.getKey()) || "highRiskSteps".equals(e.getKey()))) {
                // D4：high_risk_steps 移除 risk_step_id 字段
                JSONArray filtered = removeFieldFromArray(e.getValue(), "risk_step_id");
                renderArr(ctx, zh(e.getKey()), filtered, e.getKey());
            } else {
                renderArr(ctx, zh(e.getKey()), e.getValue(), e.getKey());
            }
            // Attachments follow each array immediately, so any attachment not claimed by an
            // earlier field can still match here.
            renderMatchedAttachmentsPpt(ctx, e.getKey(), subLocMap);
        }

        // ★ D3-风险评估：最后渲染
        if (d3RiskAssessment != null) {
            ctx.slide = null; // 强制新页，风险评估独占一页
            JSONObject o = d3RiskAssessment.getValue();
            int rows = o.size();
            int needH = 26 + rows * 20 + 6;
            XSLFSlide sl = ctx.ensure(needH);
            addSubLabel(sl, zh(d3RiskAssessment.getKey()), ctx.curY);
            ctx.advance(26);
            addKvTableAt(sl, o, ctx.curY);
            ctx.advance(rows * 20);
            renderMatchedAttachmentsPpt(ctx, d3RiskAssessment.getKey(), subLocMap);
        }

    }

    /**
     * Collects every attachment list whose sub-location matches fieldKey and draws them together
     * once. SUB_LOCATION_FIELD_MAP is tried first, then a case-insensitive containment test in
     * either direction against the key and its label from zh; e.g. sub-location "FIVE_WHY"
     * contains field five_why. Matches are removed through the iterator, so subLocMap must be
     * mutable, and each list goes only to the first field that matches.
     */
    private void renderMatchedAttachmentsPpt(SlideCtx ctx, String fieldKey, Map<String, List<AttachmentInfo>> subLocMap) {
        // Returns without drawing when there is no map or key, so every render path can call this
        // even when a report has no attachments.
        if (subLocMap == null || subLocMap.isEmpty() || fieldKey == null) {
            return;
        }
        String fieldKeyLower = fieldKey.toLowerCase();
        String fieldLabel = zh(fieldKey).toLowerCase();
        List<AttachmentInfo> matched = new ArrayList<>();

        // 已匹配的附件从 subLocMap 中移除，避免重复渲染
        Iterator<java.util.Map.Entry<String, List<AttachmentInfo>>> it = subLocMap.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, List<AttachmentInfo>> entry = it.next();
            String subLoc = entry.getKey();
            // Null sub-locations never match and stay in the map.
            if (subLoc == null) continue;
            boolean isMatch = false;
            java.util.Set<String> mappedFields = SUB_LOCATION_FIELD_MAP.get(subLoc.toUpperCase());
            if (mappedFields != null && mappedFields.contains(fieldKeyLower)) {
                isMatch = true;
            }
            if (!isMatch) {
                String subLocLower = subLoc.toLowerCase();
                if (subLocLower.contains(fieldKeyLower) || subLocLower.contains(fieldLabel) || fieldKeyLower.contains(subLocLower) || fieldLabel.contains(subLocLower)) {
                    isMatch = true;
                }
            }
            if (isMatch) {
                // All matches are merged into one list, in map iteration order, before anything is
                // drawn.
                matched.addAll(entry.getValue());
                it.remove();
            }
        }
        if (!matched.isEmpty()) {
            renderAttachments(ctx, matched);
        }
    }

    /**
     * 从 high_risk_steps 数组中提取所有步骤名称（risk_step_name / name）
     * 用于 renderStepsAsFlow 高亮匹配
     */
    private Set<String> extractHighRiskStepNames(JSONObject json) {
        // Names are deduplicated, and an item with both keys contributes only risk_step_name; e.g.
        // [{risk_step_name:"Weld"},{name:"Paint"},{name:""}] gives {Weld, Paint}. An empty set is
        // returned when neither array key exists.
        Set<String> names = new HashSet(8);
        JSONArray riskArr = json.getJSONArray("high_risk_steps");
        if (riskArr == null) riskArr = json.getJSONArray("highRiskSteps");
        if (riskArr == null) return names;
        for (int i = 0; i < riskArr.size(); i++) {
            JSONObject item = riskArr.getJSONObject(i);
            if (item != null) {
                String name = item.getString("risk_step_name");
                if (name == null) name = item.getString("name");
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        return names;
    }


    /**
     * 从JSONObject中提取单元格文本：对象取语义字段，否则拼接标量值
     */
    private static String extractCellText(JSONObject row, String key) {
        // Returns "" for a missing or null value, so table cells never show "null".
        Object val = row.get(key);
        if (val == null) return "";
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            // 只对对象字段使用TEXT_KEYS提取文本内容
            for (String tk : TEXT_KEYS) {
                // The first non-empty TEXT_KEYS value wins, in declared order: {note:"",
                // content:"ok"} gives "ok".
                String tv = obj.getString(tk);
                if (tv != null && !tv.isEmpty()) return tv;
            }
            // Without a text field, score is returned even when empty, before falling back to
            // joining scalars.
            String score = obj.getString("score");
            if (score != null) return score;
            // The fallback joins top-level scalars with ", " and skips nested values: {a:1,
            // b:{c:2}, d:"x"} gives "1, x".
            StringBuilder sb = new StringBuilder();
            for (String k : obj.keySet()) {
                Object v = obj.get(k);
                if (v == null || v instanceof JSONObject || v instanceof JSONArray) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(v);
            }
            return sb.toString();
        }
        if (val instanceof JSONArray) {
            // Arrays join each element's string form with "; ", so [1,"a"] gives "1; a".
            JSONArray arr = (JSONArray) val;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.size(); i++) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(arr.getString(i));
            }
            return sb.toString();
        }
        String s = String.valueOf(val);
        // A literal "null" string is blanked as well.
        return "null".equals(s) ? "" : s;
    }


    /**
     * 移除数组中各 JSONObject 的指定字段，返回浅拷贝清洗数组，原数组不受影响
     */
    private JSONArray removeFieldFromArray(JSONArray arr, String field) {
        // Builds a new array. Objects are copied into LinkedHashMap-backed objects, which keeps
        // their key order, but values are shared with the source, so changes to nested values
        // still reach it. Items that are not objects are added unchanged.
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.size(); i++) {
            Object item = arr.get(i);
            if (!(item instanceof JSONObject)) {
                result.add(item);
                continue;
            }
            JSONObject src = (JSONObject) item;
            JSONObject copy = new JSONObject(new LinkedHashMap());
            for (String k : src.keySet()) {
                if (!field.equals(k)) copy.put(k, src.get(k));
            }
            result.add(copy);
        }
        return result;
    }


    /**
     * D4 5Why 重排与清洗：按 occurrence→escape→system 排序，补 why_level "Why " 前缀
     */
    private void reorderAndCleanFiveWhy(JSONObject json) {
        // Only five_why is touched; when it is missing or empty, json is left unchanged.
        JSONObject fiveWhy = json.getJSONObject("five_why");
        if (fiveWhy == null || fiveWhy.isEmpty()) return;
        // Known groups go first in FIVE_WHY_ORDER, and other keys follow in their original order;
        // e.g. {escape_causes, extra, occurrence_causes} becomes {occurrence_causes,
        // escape_causes, extra}.
        JSONObject ordered = new JSONObject(new LinkedHashMap());
        for (String key : FIVE_WHY_ORDER) {
            if (fiveWhy.containsKey(key)) ordered.put(key, fiveWhy.get(key));
        }
        for (String key : fiveWhy.keySet()) {
            if (!ordered.containsKey(key)) ordered.put(key, fiveWhy.get(key));
        }
        for (java.util.Map.Entry<String, Object> entry : ordered.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof JSONArray)) {
                continue;
            }
            JSONArray jsonArray = (JSONArray) value;
            // Rows are edited in place, so the arrays under the old five_why get the prefix too. A
            // why_level of 2 becomes "Why 2", while "Why 2", "", null and "null" are left as they
            // are.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!jsonObject.containsKey("why_level")) {
                    continue;
                }
                Object val = jsonObject.get("why_level");
                if (val != null && !"".equals(val) && !"null".equals(String.valueOf(val))) {
                    String strVal = String.valueOf(val);
                    if (!strVal.startsWith("Why ")) {
                        jsonObject.put("why_level", "Why " + strVal);
                    }
                }
            }
            ordered.put(entry.getKey(), value);
        }
        // five_why is replaced by the reordered object, whose insertion order is what later key
        // iteration follows.
        json.put("five_why", ordered);
    }


    /**
     * 分析方法字段移到非数组字段之后、数组字段之前
     */
    private void reorderAnalysisMethodPpt(JSONObject json) {
        // Moves the first found of analysis_method / analysisMethod between the non-array fields
        // and the array fields: {a:1, list:[..], analysis_method:"x", b:2} becomes {a, b,
        // analysis_method, list}.
        String methodKey = null;
        Object methodVal = null;
        for (String k : new String[]{"analysis_method", "analysisMethod"}) {
            if (json.containsKey(k)) {
                methodKey = k;
                methodVal = json.get(k);
                break;
            }
        }
        // Nothing moves when the key is absent or holds null.
        if (methodKey == null || methodVal == null) return;
        json.remove(methodKey);
        JSONObject reordered = new JSONObject(new LinkedHashMap());
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (!(v instanceof JSONArray)) reordered.put(k, v);
        }
        reordered.put(methodKey, methodVal);
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v instanceof JSONArray) reordered.put(k, v);
        }
        // json is cleared and refilled rather than replaced, so anyone holding this object sees
        // the new order.
        json.clear();
        json.putAll(reordered);
    }


    /**
     * 将以 { 或 [ 开头的字符串值解析为 JSON 对象/数组
     */
    private void parseStringValuesPpt(JSONObject json) {
        // Iterates over a copy of the key set because values are replaced during the loop.
        for (String key : new ArrayList<>(json.keySet())) {
            Object val = json.get(key);
            if (!(val instanceof String)) continue;
            String str = ((String) val).trim();
            // Only strings that start with { or [ after trimming are tried; e.g. " [1,2]" becomes
            // an array.
            if (!str.startsWith("{") && !str.startsWith("[")) continue;
            try {
                Object parsed = JSON.parse(str);
                // A parse result that is neither object nor array leaves the string in place, and
                // invalid JSON likewise stays a string.
                if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) continue;
                json.put(key, parsed);
            } catch (Exception e) {
                // 非合法 JSON，保留原字符串
            }
        }
    }


    /**
     * 拍平生产记录与风险分布：records 数组与 summary 分别存为独立字段，并移除状态类字段
     */
    private void flattenRiskDistributionPpt(JSONObject json) {
        // Turns production_records {records:[...], summary:"s"} into an array under the same key
        // plus production_summary {summary:"s"}. Empty parts are dropped, and the original object
        // is removed even when both parts are empty.
        JSONObject prodObj = json.getJSONObject("production_records");
        if (prodObj != null && !prodObj.isEmpty()) {
            JSONArray prodRecords = prodObj.getJSONArray("records");
            String prodSummary = prodObj.getString("summary");
            json.remove("production_records");
            if (prodRecords != null && !prodRecords.isEmpty()) {
                json.put("production_records", prodRecords);
            }
            if (prodSummary != null && !prodSummary.isEmpty()) {
                JSONObject ps = new JSONObject(new LinkedHashMap());
                ps.put("summary", prodSummary);
                json.put("production_summary", ps);
            }
        }
        // The snake_case key wins when both exist, but both spellings are removed, and the results
        // always use the snake_case names risk_distribution_records and risk_distribution_summary.
        String rdKey = json.containsKey("risk_distribution") ? "risk_distribution" : "riskDistribution";
        JSONObject riskDist = json.getJSONObject(rdKey);
        if (riskDist != null && !riskDist.isEmpty()) {
            JSONArray rdRecords = riskDist.getJSONArray("records");
            String rdSummary = riskDist.getString("summary");
            json.remove("risk_distribution");
            json.remove("riskDistribution");
            if (rdRecords != null && !rdRecords.isEmpty()) {
                json.put("risk_distribution_records", rdRecords);
            }
            if (rdSummary != null && !rdSummary.isEmpty()) {
                JSONObject rs = new JSONObject(new LinkedHashMap());
                rs.put("summary", rdSummary);
                json.put("risk_distribution_summary", rs);
            }
        }
        // The status, trace, instruction and attachments fields are removed whether or not either
        // record object was present.
        json.remove("status");
        json.remove("modifyTrace");
        json.remove("invalidInstructions");
        json.remove("attachments");
    }


}
