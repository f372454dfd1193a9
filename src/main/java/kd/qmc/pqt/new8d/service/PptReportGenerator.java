/*
 * Holds the fixed look, slide geometry and localized text tables for a slide-based 8D report
 * generator that implements ReportGenerator. Colors are java.awt.Color RGB constants, and geometry
 * is in slide pixels on a 960 by 540 canvas. initLocaleMaps fills four instance fields through
 * ResManager.loadKDString: labelMap for field-name labels, valueMap for field-value translations,
 * fishboneCauseCols for three column headers and titles for the nine D0 to D8 stage headings.
 * Those fields have no initializer and are assigned only in initLocaleMaps, so they stay null on
 * an instance until that method has run.
 */
package kd.qmc.pqt.new8d.service;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every member shown is private, so the constants, geometry and text tables can be reached only
 * from inside this class.
 */
public class PptReportGenerator implements ReportGenerator {

    /**
     * One static logger is shared by every instance and is named after this class.
     */
    private static final Log logger = LogFactory.getLog(PptReportGenerator.class);

    /**
     * Template location given as a resource name. If it is resolved through Class.getResource or
     * getResourceAsStream, the leading slash makes the lookup start at the classpath root instead
     * of this class's package.
     */
    private static final String TPL = "/template/ppt/8d_report_template.pptx";

    /**
     * The font family is kept as a single constant, so changing the report typeface means editing
     * only this value.
     */
    private static final String FN = "Microsoft YaHei";

    // ===== 颜色 =====
    private static final Color C_COVER    = new Color(31, 78, 121);
    /**
     * (41, 128, 185) is a lighter, brighter blue than the (31, 78, 121) held by C_COVER.
     */
    private static final Color C_ACCENT   = new Color(41, 128, 185);
    /**
     * C_COVER, C_TITLE and C_HDR_BG all hold the same (31, 78, 121) triple. They are still
     * separate constants, so recoloring one leaves the other two unchanged.
     */
    private static final Color C_TITLE    = new Color(31, 78, 121);
    /**
     * C_WHITE and C_HDR_TX both refer to the shared Color.WHITE instance, which is (255, 255,
     * 255). Color objects are immutable, so sharing the instance is harmless.
     */
    private static final Color C_WHITE    = Color.WHITE;
    private static final Color C_TEXT     = new Color(51, 51, 51);
    private static final Color C_HDR_BG   = new Color(31, 78, 121);
    private static final Color C_HDR_TX   = Color.WHITE;
    /**
     * (234, 241, 248) is a pale blue tint, close to white in every channel.
     */
    private static final Color C_LBL      = new Color(234, 241, 248);
    private static final Color C_ROW0     = Color.WHITE;
    /**
     * C_ROW0 and C_ROW1 differ from each other by only 10, 7 and 3 in red, green and blue (255
     * against 245, 248 and 252), so the difference between the two row fills is very subtle.
     */
    private static final Color C_ROW1     = new Color(245, 248, 252);
    /**
     * In the risk pair, the background (255, 235, 235) is a faint red wash. The border (220, 53,
     * 69) keeps a strong red channel but has much lower green and blue, so it reads as a saturated
     * red edge.
     */
    private static final Color C_RISK_BG  = new Color(255, 235, 235);
    private static final Color C_RISK_BORDER = new Color(220, 53, 69);

    // ===== 布局（单位：PPT像素，960×540 = 10×5.625in，96DPI） =====
    private static final double MG = 40;        // 页边距 (~0.42in)
    /**
     * TW equals SLIDE_W minus twice MG: 960 − 2 × 40 = 880, so content spans from x = 40 to x =
     * 920. It is a literal rather than a computed value, so changing MG or SLIDE_W requires
     * updating TW by hand to keep the two in step.
     */
    private static final double TW = 880.0;     // 880px可用宽度
    /**
     * The canvas size is stored as ints while MG and TW are doubles. 960 / 540 is about 1.78,
     * which is the 16:9 ratio.
     */
    private static final int SLIDE_W = 960;
    private static final int SLIDE_H = 540;
    /**
     * Inside the top and bottom margins, 540 − 2 × 40 = 460 px of height remain. At 20 px per row,
     * that fits 23 rows if nothing else is placed on the slide.
     */
    private static final int ROW_H = 20;        // 表格行高 (~0.21in)
    /**
     * With one 26 px bar inside the 460 px between the margins, 434 px remain. That holds 21 full
     * 20 px rows (420 px) with 14 px to spare.
     */
    private static final int SUBTITLE_H = 26;   // 子标题条高 (~0.27in)
    /**
     * If the padding is applied on both sides of an 880 px wide box, 868 px are left for text.
     */
    private static final int PADDING = 6;       // 内边距

    // ===== 国际化映射表 =====
    private Map<String, String> labelMap;
    /**
     * Translates stored values such as status words, yes/no flags and cause categories, and is
     * kept apart from labelMap because the same key string means different things in each. For
     * example, "no" yields 序号 (sequence number) in labelMap but 否 (no) here.
     */
    private Map<String, String> valueMap;
    /**
     * Three header strings in a fixed order: index 0 is category, 1 is sub-question and 2 is
     * sub-cause. Any code that indexes this array depends on that order and on the length of 3.
     */
    private String[] fishboneCauseCols;
    /**
     * Index i holds the heading for stage Di, so titles[0] is D0 and titles[8] is D8, for a length
     * of 9.
     */
    private String[] titles;

    /**
     * Each call builds all four fields anew and replaces the old objects rather than merging into
     * them, so anything added to the previous maps is dropped. Every string is resolved through
     * ResManager at the time of the call, so the text captured is whatever that call returns then.
     * Lookups into these maps are plain String keys, so a key must match exactly, including case,
     * spaces and separators.
     */
    private void initLocaleMaps() {
        // HashMap rounds the requested capacity of 258 up to 512 buckets, which with the default
        // 0.75 load factor gives a resize threshold of 384. Only 192 entries follow, so the map
        // never rehashes while being filled. Because it is a LinkedHashMap, iteration returns keys
        // in the order they are put here.
        labelMap = new java.util.LinkedHashMap<>(258);
        // This entry shares the resource id PptReportGenerator_ZH_id with the id, number and
        // why_level entries below, so all four render the same text. Changing that one translation
        // changes all four labels. Throughout both maps, a given resource id is always paired with
        // the same default text, and new entries should keep that pairing.
        labelMap.put("_row_no", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("name", ResManager.loadKDString("姓名", "PptReportGenerator_ZH_name", "qmc-pqt-8dcore"));
        labelMap.put("department", ResManager.loadKDString("部门", "PptReportGenerator_ZH_department", "qmc-pqt-8dcore"));
        labelMap.put("position", ResManager.loadKDString("职位", "PptReportGenerator_ZH_position", "qmc-pqt-8dcore"));
        labelMap.put("description", ResManager.loadKDString("职责", "PptReportGenerator_ZH_description", "qmc-pqt-8dcore"));
        labelMap.put("phone", ResManager.loadKDString("电话", "PptReportGenerator_ZH_phone", "qmc-pqt-8dcore"));
        labelMap.put("email", ResManager.loadKDString("邮箱", "PptReportGenerator_ZH_email", "qmc-pqt-8dcore"));
        // Resource ids follow two styles, descriptive _ZH_ names and plain numbers such as 404.
        // The id is only a lookup key, so either style works as long as it is unique per text.
        labelMap.put("discovery_date", ResManager.loadKDString("发现时间", "PptReportGenerator_404", "qmc-pqt-8dcore"));
        labelMap.put("discoverer", ResManager.loadKDString("发现人", "PptReportGenerator_ZH_discoverer", "qmc-pqt-8dcore"));
        labelMap.put("product_name", ResManager.loadKDString("产品名称", "PptReportGenerator_ZH_product_name", "qmc-pqt-8dcore"));
        labelMap.put("product_info", ResManager.loadKDString("产品信息", "PptReportGenerator_ZH_product_info", "qmc-pqt-8dcore"));
        labelMap.put("defect_info", ResManager.loadKDString("缺陷信息", "PptReportGenerator_ZH_defect_info", "qmc-pqt-8dcore"));
        labelMap.put("defect_description", ResManager.loadKDString("缺陷描述", "PptReportGenerator_ZH_defect_description", "qmc-pqt-8dcore"));
        labelMap.put("defect_quantity", ResManager.loadKDString("缺陷数量", "PptReportGenerator_ZH_defect_quantity", "qmc-pqt-8dcore"));
        labelMap.put("location", ResManager.loadKDString("地点", "PptReportGenerator_ZH_location", "qmc-pqt-8dcore"));
        labelMap.put("business_impact", ResManager.loadKDString("业务影响", "PptReportGenerator_ZH_business_impact", "qmc-pqt-8dcore"));
        labelMap.put("measure", ResManager.loadKDString("措施", "PptReportGenerator_ZH_measure", "qmc-pqt-8dcore"));
        labelMap.put("action", ResManager.loadKDString("行动措施", "PptReportGenerator_ZH_action", "qmc-pqt-8dcore"));
        labelMap.put("responsible", ResManager.loadKDString("负责人", "PptReportGenerator_ZH_responsible", "qmc-pqt-8dcore"));
        labelMap.put("deadline", ResManager.loadKDString("完成时间", "PptReportGenerator_ZH_deadline", "qmc-pqt-8dcore"));
        labelMap.put("status", ResManager.loadKDString("状态", "PptReportGenerator_ZH_status", "qmc-pqt-8dcore"));
        labelMap.put("effective", ResManager.loadKDString("有效性", "PptReportGenerator_ZH_effective", "qmc-pqt-8dcore"));
        labelMap.put("scope", ResManager.loadKDString("适用范围", "PptReportGenerator_ZH_scope", "qmc-pqt-8dcore"));
        labelMap.put("priority", ResManager.loadKDString("优先级", "PptReportGenerator_ZH_priority", "qmc-pqt-8dcore"));
        labelMap.put("severity", ResManager.loadKDString("严重度", "PptReportGenerator_ZH_severity", "qmc-pqt-8dcore"));
        // This uses the same default text as occurrence_causes but a separate id,
        // PptReportGenerator_0, so the two labels can be translated independently of each other.
        labelMap.put("occurrence", ResManager.loadKDString("发生原因", "PptReportGenerator_0", "qmc-pqt-8dcore"));
        labelMap.put("detection", ResManager.loadKDString("探测度", "PptReportGenerator_ZH_detection", "qmc-pqt-8dcore"));
        labelMap.put("rpn", ResManager.loadKDString("RPN值", "PptReportGenerator_ZH_rpn", "qmc-pqt-8dcore"));
        labelMap.put("risk_level", ResManager.loadKDString("风险等级", "PptReportGenerator_ZH_risk_level", "qmc-pqt-8dcore"));
        labelMap.put("risk_assessment", ResManager.loadKDString("风险评估", "PptReportGenerator_ZH_risk_assessment", "qmc-pqt-8dcore"));
        labelMap.put("containment_measures", ResManager.loadKDString("遏制措施", "PptReportGenerator_1", "qmc-pqt-8dcore"));
        labelMap.put("corrective_actions", ResManager.loadKDString("纠正措施", "PptReportGenerator_ZH_corrective_actions", "qmc-pqt-8dcore"));
        labelMap.put("prevention_actions", ResManager.loadKDString("预防措施", "PptReportGenerator_ZH_prevention_actions", "qmc-pqt-8dcore"));
        labelMap.put("validations", ResManager.loadKDString("验证记录", "PptReportGenerator_ZH_validations", "qmc-pqt-8dcore"));
        labelMap.put("validation_result", ResManager.loadKDString("验证结果", "PptReportGenerator_ZH_validation_result", "qmc-pqt-8dcore"));
        labelMap.put("validation_method", ResManager.loadKDString("验证方法", "PptReportGenerator_ZH_validation_method", "qmc-pqt-8dcore"));
        labelMap.put("validation_date", ResManager.loadKDString("验证日期", "PptReportGenerator_ZH_validation_date", "qmc-pqt-8dcore"));
        labelMap.put("validation_status", ResManager.loadKDString("验证状态", "PptReportGenerator_ZH_validation_status", "qmc-pqt-8dcore"));
        labelMap.put("assessment_note", ResManager.loadKDString("评估备注", "PptReportGenerator_ZH_assessment_note", "qmc-pqt-8dcore"));
        labelMap.put("root_cause_summary", ResManager.loadKDString("根本原因总结", "PptReportGenerator_406", "qmc-pqt-8dcore"));
        labelMap.put("five_why", ResManager.loadKDString("5Why分析", "PptReportGenerator_ZH_five_why", "qmc-pqt-8dcore"));
        labelMap.put("occurrence_causes", ResManager.loadKDString("发生原因", "PptReportGenerator_ZH_occurrence_causes", "qmc-pqt-8dcore"));
        labelMap.put("escape_causes", ResManager.loadKDString("流出原因", "PptReportGenerator_ZH_escape_causes", "qmc-pqt-8dcore"));
        // leakage is an alias key: it reuses the escape_causes id and text, so either key yields
        // the identical label.
        labelMap.put("leakage", ResManager.loadKDString("流出原因", "PptReportGenerator_ZH_escape_causes", "qmc-pqt-8dcore"));
        // Three spellings (system_failure, system_failure_causes and system_failure_cause) share
        // the id PptReportGenerator_2. Matching is exact, so each spelling needs its own entry to
        // be found.
        labelMap.put("system_failure", ResManager.loadKDString("失效原因", "PptReportGenerator_2", "qmc-pqt-8dcore"));
        labelMap.put("system_failure_causes", ResManager.loadKDString("失效原因", "PptReportGenerator_2", "qmc-pqt-8dcore"));
        labelMap.put("system_failure_cause", ResManager.loadKDString("失效原因", "PptReportGenerator_2", "qmc-pqt-8dcore"));
        labelMap.put("question", ResManager.loadKDString("问题", "PptReportGenerator_ZH_question", "qmc-pqt-8dcore"));
        // answer uses the cause resource id rather than one of its own, so it renders the same
        // text as cause and reason.
        labelMap.put("answer", ResManager.loadKDString("原因", "PptReportGenerator_ZH_cause", "qmc-pqt-8dcore"));
        labelMap.put("team", ResManager.loadKDString("团队成员", "PptReportGenerator_ZH_team", "qmc-pqt-8dcore"));
        labelMap.put("team_experience", ResManager.loadKDString("团队经验", "PptReportGenerator_ZH_team_experience", "qmc-pqt-8dcore"));
        labelMap.put("keyFindings", ResManager.loadKDString("关键发现", "PptReportGenerator_ZH_keyFindings", "qmc-pqt-8dcore"));
        labelMap.put("lessonsLearned", ResManager.loadKDString("经验教训", "PptReportGenerator_ZH_lessonsLearned", "qmc-pqt-8dcore"));
        labelMap.put("bestPractices", ResManager.loadKDString("最佳实践", "PptReportGenerator_ZH_bestPractices", "qmc-pqt-8dcore"));
        labelMap.put("improvementSuggestions", ResManager.loadKDString("改进建议", "PptReportGenerator_ZH_improvementSuggestions", "qmc-pqt-8dcore"));
        labelMap.put("optimization_suggestions", ResManager.loadKDString("优化建议", "PptReportGenerator_ZH_optimization_suggestions", "qmc-pqt-8dcore"));
        labelMap.put("title", ResManager.loadKDString("标题", "PptReportGenerator_ZH_title", "qmc-pqt-8dcore"));
        labelMap.put("content", ResManager.loadKDString("内容", "PptReportGenerator_ZH_content", "qmc-pqt-8dcore"));
        labelMap.put("section", ResManager.loadKDString("章节", "PptReportGenerator_ZH_section", "qmc-pqt-8dcore"));
        labelMap.put("summary", ResManager.loadKDString("摘要", "PptReportGenerator_ZH_summary", "qmc-pqt-8dcore"));
        labelMap.put("conclusion", ResManager.loadKDString("结论", "PptReportGenerator_ZH_conclusion", "qmc-pqt-8dcore"));
        labelMap.put("result", ResManager.loadKDString("结果", "PptReportGenerator_ZH_result", "qmc-pqt-8dcore"));
        labelMap.put("remark", ResManager.loadKDString("备注", "PptReportGenerator_ZH_remark", "qmc-pqt-8dcore"));
        labelMap.put("category", ResManager.loadKDString("类别", "PptReportGenerator_ZH_category", "qmc-pqt-8dcore"));
        labelMap.put("type", ResManager.loadKDString("类型", "PptReportGenerator_ZH_type", "qmc-pqt-8dcore"));
        labelMap.put("level", ResManager.loadKDString("层级", "PptReportGenerator_ZH_level", "qmc-pqt-8dcore"));
        // no and index share the _ZH_no id (序号), which is separate from the _ZH_id group (编号).
        // Sequence-number labels and id labels can therefore be translated differently.
        labelMap.put("no", ResManager.loadKDString("序号", "PptReportGenerator_ZH_no", "qmc-pqt-8dcore"));
        labelMap.put("index", ResManager.loadKDString("序号", "PptReportGenerator_ZH_no", "qmc-pqt-8dcore"));
        labelMap.put("id", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("number", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("why_level", ResManager.loadKDString("编号", "PptReportGenerator_ZH_id", "qmc-pqt-8dcore"));
        labelMap.put("cause", ResManager.loadKDString("原因", "PptReportGenerator_ZH_cause", "qmc-pqt-8dcore"));
        labelMap.put("root_cause", ResManager.loadKDString("根本原因", "PptReportGenerator_ZH_root_cause", "qmc-pqt-8dcore"));
        // The verification_* keys reuse the validation_* resource ids, so both naming styles
        // produce identical method, result and date labels.
        labelMap.put("verification_method", ResManager.loadKDString("验证方法", "PptReportGenerator_ZH_validation_method", "qmc-pqt-8dcore"));
        labelMap.put("verification_result", ResManager.loadKDString("验证结果", "PptReportGenerator_ZH_validation_result", "qmc-pqt-8dcore"));
        labelMap.put("verification_date", ResManager.loadKDString("验证日期", "PptReportGenerator_ZH_validation_date", "qmc-pqt-8dcore"));
        labelMap.put("effectiveness", ResManager.loadKDString("有效性", "PptReportGenerator_ZH_effective", "qmc-pqt-8dcore"));
        labelMap.put("is_effective", ResManager.loadKDString("是否有效", "PptReportGenerator_ZH_is_effective", "qmc-pqt-8dcore"));
        labelMap.put("owner", ResManager.loadKDString("负责人", "PptReportGenerator_ZH_responsible", "qmc-pqt-8dcore"));
        labelMap.put("assignee", ResManager.loadKDString("执行人", "PptReportGenerator_ZH_assignee", "qmc-pqt-8dcore"));
        labelMap.put("improvement_before", ResManager.loadKDString("改善前", "PptReportGenerator_ZH_improvement_before", "qmc-pqt-8dcore"));
        labelMap.put("improvement_after", ResManager.loadKDString("改善后", "PptReportGenerator_ZH_improvement_after", "qmc-pqt-8dcore"));
        // before and after are short aliases that share ids with improvement_before and
        // improvement_after.
        labelMap.put("before", ResManager.loadKDString("改善前", "PptReportGenerator_ZH_improvement_before", "qmc-pqt-8dcore"));
        labelMap.put("after", ResManager.loadKDString("改善后", "PptReportGenerator_ZH_improvement_after", "qmc-pqt-8dcore"));
        labelMap.put("evidence", ResManager.loadKDString("证据", "PptReportGenerator_ZH_evidence", "qmc-pqt-8dcore"));
        labelMap.put("method", ResManager.loadKDString("方法", "PptReportGenerator_ZH_method", "qmc-pqt-8dcore"));
        labelMap.put("replacements", ResManager.loadKDString("可替换人员", "PptReportGenerator_ZH_replacements", "qmc-pqt-8dcore"));
        // risk_distribution and risk_distribution_records share id 3. The summary variant has its
        // own id, 91, and a longer text.
        labelMap.put("risk_distribution", ResManager.loadKDString("风险产品分布", "PptReportGenerator_3", "qmc-pqt-8dcore"));
        labelMap.put("risk_distribution_records", ResManager.loadKDString("风险产品分布", "PptReportGenerator_3", "qmc-pqt-8dcore"));
        labelMap.put("risk_distribution_summary", ResManager.loadKDString("风险产品分布摘要", "PptReportGenerator_91", "qmc-pqt-8dcore"));
        // process_route and the later steps entry both default to 工艺路线 (process route) but use
        // different ids, _ZH_process_route and 7. A translation can therefore give them different
        // wording.
        labelMap.put("process_route", ResManager.loadKDString("工艺路线", "PptReportGenerator_ZH_process_route", "qmc-pqt-8dcore"));
        labelMap.put("measures", ResManager.loadKDString("措施", "PptReportGenerator_ZH_measure", "qmc-pqt-8dcore"));
        labelMap.put("risk_items", ResManager.loadKDString("风险项", "PptReportGenerator_ZH_risk_items", "qmc-pqt-8dcore"));
        labelMap.put("risk_type", ResManager.loadKDString("风险类型", "PptReportGenerator_ZH_risk_type", "qmc-pqt-8dcore"));
        labelMap.put("countermeasure", ResManager.loadKDString("对策", "PptReportGenerator_ZH_countermeasure", "qmc-pqt-8dcore"));
        labelMap.put("root_causes", ResManager.loadKDString("根本原因", "PptReportGenerator_ZH_root_cause", "qmc-pqt-8dcore"));
        labelMap.put("direct_cause", ResManager.loadKDString("直接原因", "PptReportGenerator_ZH_direct_cause", "qmc-pqt-8dcore"));
        labelMap.put("indirect_cause", ResManager.loadKDString("间接原因", "PptReportGenerator_ZH_indirect_cause", "qmc-pqt-8dcore"));
        labelMap.put("responsible_person", ResManager.loadKDString("责任人", "PptReportGenerator_ZH_responsible_person", "qmc-pqt-8dcore"));
        labelMap.put("responsible_department", ResManager.loadKDString("责任部门", "PptReportGenerator_ZH_responsible_department", "qmc-pqt-8dcore"));
        labelMap.put("standardization", ResManager.loadKDString("标准化", "PptReportGenerator_ZH_standardization", "qmc-pqt-8dcore"));
        labelMap.put("horizontal_deployment", ResManager.loadKDString("横向展开", "PptReportGenerator_ZH_horizontal_deployment", "qmc-pqt-8dcore"));
        labelMap.put("customer", ResManager.loadKDString("客户", "PptReportGenerator_ZH_customer", "qmc-pqt-8dcore"));
        labelMap.put("customer_name", ResManager.loadKDString("客户名称", "PptReportGenerator_ZH_customer_name", "qmc-pqt-8dcore"));
        labelMap.put("part_number", ResManager.loadKDString("零件号", "PptReportGenerator_ZH_part_number", "qmc-pqt-8dcore"));
        labelMap.put("part_name", ResManager.loadKDString("零件名称", "PptReportGenerator_ZH_part_name", "qmc-pqt-8dcore"));
        labelMap.put("batch_number", ResManager.loadKDString("批次号", "PptReportGenerator_ZH_batch_number", "qmc-pqt-8dcore"));
        labelMap.put("serial_number", ResManager.loadKDString("序列号", "PptReportGenerator_ZH_serial_number", "qmc-pqt-8dcore"));
        labelMap.put("quantity", ResManager.loadKDString("数量", "PptReportGenerator_ZH_quantity", "qmc-pqt-8dcore"));
        labelMap.put("defect_rate", ResManager.loadKDString("缺陷率", "PptReportGenerator_ZH_defect_rate", "qmc-pqt-8dcore"));
        labelMap.put("date", ResManager.loadKDString("日期", "PptReportGenerator_ZH_date", "qmc-pqt-8dcore"));
        labelMap.put("time", ResManager.loadKDString("时间", "PptReportGenerator_ZH_time", "qmc-pqt-8dcore"));
        labelMap.put("shift", ResManager.loadKDString("班次", "PptReportGenerator_ZH_shift", "qmc-pqt-8dcore"));
        labelMap.put("line", ResManager.loadKDString("产线", "PptReportGenerator_ZH_line", "qmc-pqt-8dcore"));
        labelMap.put("machine", ResManager.loadKDString("设备", "PptReportGenerator_ZH_machine", "qmc-pqt-8dcore"));
        labelMap.put("material", ResManager.loadKDString("材料", "PptReportGenerator_ZH_material", "qmc-pqt-8dcore"));
        labelMap.put("process", ResManager.loadKDString("工序", "PptReportGenerator_ZH_process", "qmc-pqt-8dcore"));
        labelMap.put("operation", ResManager.loadKDString("操作", "PptReportGenerator_ZH_operation", "qmc-pqt-8dcore"));
        labelMap.put("operator", ResManager.loadKDString("操作员", "PptReportGenerator_ZH_operator", "qmc-pqt-8dcore"));
        labelMap.put("role", ResManager.loadKDString("角色", "PptReportGenerator_ZH_role", "qmc-pqt-8dcore"));
        labelMap.put("contact", ResManager.loadKDString("联系方式", "PptReportGenerator_ZH_contact", "qmc-pqt-8dcore"));
        // These singular keys reuse the ids of their plural forms, so corrective_action and
        // corrective_actions, and the prevention and containment pairs, always show matching
        // labels.
        labelMap.put("corrective_action", ResManager.loadKDString("纠正措施", "PptReportGenerator_ZH_corrective_actions", "qmc-pqt-8dcore"));
        labelMap.put("prevention_action", ResManager.loadKDString("预防措施", "PptReportGenerator_ZH_prevention_actions", "qmc-pqt-8dcore"));
        labelMap.put("containment_action", ResManager.loadKDString("遏制措施", "PptReportGenerator_1", "qmc-pqt-8dcore"));
        labelMap.put("plan", ResManager.loadKDString("计划", "PptReportGenerator_ZH_plan", "qmc-pqt-8dcore"));
        labelMap.put("actual", ResManager.loadKDString("实际", "PptReportGenerator_ZH_actual", "qmc-pqt-8dcore"));
        labelMap.put("target", ResManager.loadKDString("目标", "PptReportGenerator_ZH_target", "qmc-pqt-8dcore"));
        labelMap.put("progress", ResManager.loadKDString("进度", "PptReportGenerator_ZH_progress", "qmc-pqt-8dcore"));
        labelMap.put("start_date", ResManager.loadKDString("开始日期", "PptReportGenerator_ZH_start_date", "qmc-pqt-8dcore"));
        labelMap.put("end_date", ResManager.loadKDString("结束日期", "PptReportGenerator_ZH_end_date", "qmc-pqt-8dcore"));
        labelMap.put("due_date", ResManager.loadKDString("截止日期", "PptReportGenerator_ZH_due_date", "qmc-pqt-8dcore"));
        labelMap.put("reason", ResManager.loadKDString("原因", "PptReportGenerator_ZH_cause", "qmc-pqt-8dcore"));
        labelMap.put("impact", ResManager.loadKDString("影响", "PptReportGenerator_ZH_impact", "qmc-pqt-8dcore"));
        labelMap.put("solution", ResManager.loadKDString("解决方案", "PptReportGenerator_ZH_solution", "qmc-pqt-8dcore"));
        // note and notes are aliases of remark and share its id.
        labelMap.put("note", ResManager.loadKDString("备注", "PptReportGenerator_ZH_remark", "qmc-pqt-8dcore"));
        labelMap.put("notes", ResManager.loadKDString("备注", "PptReportGenerator_ZH_remark", "qmc-pqt-8dcore"));
        labelMap.put("feedback", ResManager.loadKDString("反馈", "PptReportGenerator_ZH_feedback", "qmc-pqt-8dcore"));
        labelMap.put("approval", ResManager.loadKDString("审批", "PptReportGenerator_ZH_approval", "qmc-pqt-8dcore"));
        labelMap.put("frequency", ResManager.loadKDString("频率", "PptReportGenerator_ZH_frequency", "qmc-pqt-8dcore"));
        labelMap.put("sample_size", ResManager.loadKDString("样本量", "PptReportGenerator_ZH_sample_size", "qmc-pqt-8dcore"));
        labelMap.put("acceptance_criteria", ResManager.loadKDString("验收标准", "PptReportGenerator_ZH_acceptance_criteria", "qmc-pqt-8dcore"));
        labelMap.put("judgment", ResManager.loadKDString("判定", "PptReportGenerator_ZH_judgment", "qmc-pqt-8dcore"));
        // team_members is an alias of team and shares the _ZH_team id.
        labelMap.put("team_members", ResManager.loadKDString("团队成员", "PptReportGenerator_ZH_team", "qmc-pqt-8dcore"));
        labelMap.put("team_leader", ResManager.loadKDString("团队负责人", "PptReportGenerator_ZH_team_leader", "qmc-pqt-8dcore"));
        labelMap.put("champion", ResManager.loadKDString("推进人", "PptReportGenerator_ZH_champion", "qmc-pqt-8dcore"));
        labelMap.put("sponsor", ResManager.loadKDString("发起人", "PptReportGenerator_ZH_sponsor", "qmc-pqt-8dcore"));
        labelMap.put("problem_statement", ResManager.loadKDString("问题陈述", "PptReportGenerator_ZH_problem_statement", "qmc-pqt-8dcore"));
        labelMap.put("problem_description", ResManager.loadKDString("问题描述", "PptReportGenerator_ZH_problem_description", "qmc-pqt-8dcore"));
        labelMap.put("analysis_method", ResManager.loadKDString("分析方法", "PptReportGenerator_ZH_analysis_method", "qmc-pqt-8dcore"));
        labelMap.put("analysis_result", ResManager.loadKDString("分析结果", "PptReportGenerator_ZH_analysis_result", "qmc-pqt-8dcore"));
        labelMap.put("implementation_plan", ResManager.loadKDString("实施计划", "PptReportGenerator_ZH_implementation_plan", "qmc-pqt-8dcore"));
        labelMap.put("implementation_status", ResManager.loadKDString("实施状态", "PptReportGenerator_ZH_implementation_status", "qmc-pqt-8dcore"));
        labelMap.put("effect", ResManager.loadKDString("效果", "PptReportGenerator_4", "qmc-pqt-8dcore"));
        labelMap.put("effect_verification", ResManager.loadKDString("效果验证", "PptReportGenerator_5", "qmc-pqt-8dcore"));
        labelMap.put("report_title", ResManager.loadKDString("报告标题", "PptReportGenerator_6", "qmc-pqt-8dcore"));
        labelMap.put("physical_confirmation", ResManager.loadKDString("实物确认", "PptReportGenerator_92", "qmc-pqt-8dcore"));
        // The fta label uses id 46, the same id as the fta entry in valueMap, so the label and the
        // value render as the same text.
        labelMap.put("fishbone", ResManager.loadKDString("鱼骨图分析", "PptReportGenerator_45", "qmc-pqt-8dcore"));
        labelMap.put("fta", ResManager.loadKDString("故障树分析", "PptReportGenerator_46", "qmc-pqt-8dcore"));
        labelMap.put("steps", ResManager.loadKDString("工艺路线", "PptReportGenerator_7", "qmc-pqt-8dcore"));
        // Both the snake_case and camelCase spellings are present because an exact-match lookup
        // would miss either one if it were absent.
        labelMap.put("high_risk_steps", ResManager.loadKDString("高风险工序", "PptReportGenerator_8", "qmc-pqt-8dcore"));
        labelMap.put("highRiskSteps", ResManager.loadKDString("高风险工序", "PptReportGenerator_8", "qmc-pqt-8dcore"));
        labelMap.put("risk_step_name", ResManager.loadKDString("风险工序名称", "PptReportGenerator_9", "qmc-pqt-8dcore"));
        labelMap.put("risk_description", ResManager.loadKDString("风险描述", "PptReportGenerator_10", "qmc-pqt-8dcore"));
        labelMap.put("risk_step_id", ResManager.loadKDString("风险工序编号", "PptReportGenerator_11", "qmc-pqt-8dcore"));
        labelMap.put("records", ResManager.loadKDString("记录", "PptReportGenerator_12", "qmc-pqt-8dcore"));
        labelMap.put("maintenance_summary", ResManager.loadKDString("维修记录小结", "PptReportGenerator_93", "qmc-pqt-8dcore"));
        labelMap.put("production_records", ResManager.loadKDString("生产记录确认", "PptReportGenerator_94", "qmc-pqt-8dcore"));
        labelMap.put("production_summary", ResManager.loadKDString("生产记录摘要", "PptReportGenerator_95", "qmc-pqt-8dcore"));
        // recommended and recommendation share id 14 and render the same text.
        labelMap.put("recommended", ResManager.loadKDString("推荐", "PptReportGenerator_14", "qmc-pqt-8dcore"));
        labelMap.put("difficulty", ResManager.loadKDString("难度", "PptReportGenerator_15", "qmc-pqt-8dcore"));
        labelMap.put("score", ResManager.loadKDString("评分", "PptReportGenerator_16", "qmc-pqt-8dcore"));
        labelMap.put("recommendation", ResManager.loadKDString("推荐", "PptReportGenerator_14", "qmc-pqt-8dcore"));
        labelMap.put("cycle", ResManager.loadKDString("周期", "PptReportGenerator_17", "qmc-pqt-8dcore"));
        labelMap.put("feasibility", ResManager.loadKDString("可行性", "PptReportGenerator_19", "qmc-pqt-8dcore"));
        labelMap.put("order_no", ResManager.loadKDString("工单号", "PptReportGenerator_20", "qmc-pqt-8dcore"));
        labelMap.put("serial_batch", ResManager.loadKDString("序列批次", "PptReportGenerator_21", "qmc-pqt-8dcore"));
        labelMap.put("has_anomaly", ResManager.loadKDString("是否异常", "PptReportGenerator_22", "qmc-pqt-8dcore"));
        labelMap.put("operation_time", ResManager.loadKDString("操作时间", "PptReportGenerator_23", "qmc-pqt-8dcore"));
        labelMap.put("product_code", ResManager.loadKDString("内部产品编码", "PptReportGenerator_24", "qmc-pqt-8dcore"));
        labelMap.put("prev_process", ResManager.loadKDString("上道工序", "PptReportGenerator_25", "qmc-pqt-8dcore"));
        labelMap.put("workstation", ResManager.loadKDString("工位", "PptReportGenerator_26", "qmc-pqt-8dcore"));
        labelMap.put("maintenance", ResManager.loadKDString("维修", "PptReportGenerator_27", "qmc-pqt-8dcore"));
        labelMap.put("order", ResManager.loadKDString("工单", "PptReportGenerator_28", "qmc-pqt-8dcore"));
        // Three case variants are listed because keys are case-sensitive. A fourth spelling such
        // as all-lowercase "modifytrace" would find no entry.
        labelMap.put("modify_trace", ResManager.loadKDString("修改记录", "PptReportGenerator_29", "qmc-pqt-8dcore"));
        labelMap.put("modifyTrace", ResManager.loadKDString("修改记录", "PptReportGenerator_29", "qmc-pqt-8dcore"));
        labelMap.put("ModifyTrace", ResManager.loadKDString("修改记录", "PptReportGenerator_29", "qmc-pqt-8dcore"));
        // These entries use ids in the 400 range, alongside 404 on discovery_date and 406 on
        // root_cause_summary. Each number must stay unique to its text.
        labelMap.put("customer_part_number", ResManager.loadKDString("客户产品料号", "PptReportGenerator_400", "qmc-pqt-8dcore"));
        labelMap.put("product_model", ResManager.loadKDString("规格型号", "PptReportGenerator_401", "qmc-pqt-8dcore"));
        labelMap.put("defect_name", ResManager.loadKDString("缺陷名称", "PptReportGenerator_402", "qmc-pqt-8dcore"));
        labelMap.put("defect_detail", ResManager.loadKDString("具体问题", "PptReportGenerator_403", "qmc-pqt-8dcore"));
        labelMap.put("maintenance_records", ResManager.loadKDString("维修记录", "PptReportGenerator_405", "qmc-pqt-8dcore"));
        // This is the last of the 192 labelMap entries.
        labelMap.put("validation_data", ResManager.loadKDString("验证数据", "PptReportGenerator_validation_data", "qmc-pqt-8dcore"));

        // The requested capacity of 66 rounds up to 128 buckets with a threshold of 96. Only 49
        // entries follow, so this map never rehashes while being filled either.
        valueMap = new java.util.LinkedHashMap<>(66);
        // "process" here yields 流程 (flow), while the same key in labelMap yields 工序 (operation
        // step). The two maps are separate namespaces, so a caller must pick the right map for a
        // label or a value.
        valueMap.put("process", ResManager.loadKDString("流程", "PptReportGenerator_96", "qmc-pqt-8dcore"));
        valueMap.put("standard", ResManager.loadKDString("标准", "PptReportGenerator_97", "qmc-pqt-8dcore"));
        valueMap.put("system", ResManager.loadKDString("体系", "PptReportGenerator_98", "qmc-pqt-8dcore"));
        valueMap.put("training", ResManager.loadKDString("培训", "PptReportGenerator_99", "qmc-pqt-8dcore"));
        valueMap.put("design", ResManager.loadKDString("设计", "PptReportGenerator_100", "qmc-pqt-8dcore"));
        valueMap.put("equipment", ResManager.loadKDString("设备", "PptReportGenerator_101", "qmc-pqt-8dcore"));
        valueMap.put("inspection", ResManager.loadKDString("检验", "PptReportGenerator_102", "qmc-pqt-8dcore"));
        valueMap.put("documentation", ResManager.loadKDString("文件", "PptReportGenerator_103", "qmc-pqt-8dcore"));
        valueMap.put("management", ResManager.loadKDString("管理", "PptReportGenerator_104", "qmc-pqt-8dcore"));
        valueMap.put("quality", ResManager.loadKDString("质量", "PptReportGenerator_105", "qmc-pqt-8dcore"));
        valueMap.put("prevention", ResManager.loadKDString("预防", "PptReportGenerator_106", "qmc-pqt-8dcore"));
        valueMap.put("improvement", ResManager.loadKDString("改善", "PptReportGenerator_107", "qmc-pqt-8dcore"));
        valueMap.put("corrective", ResManager.loadKDString("纠正", "PptReportGenerator_108", "qmc-pqt-8dcore"));
        // preventive and prevention share id 106 and translate identically.
        valueMap.put("preventive", ResManager.loadKDString("预防", "PptReportGenerator_106", "qmc-pqt-8dcore"));
        valueMap.put("info", ResManager.loadKDString("信息", "PptReportGenerator_109", "qmc-pqt-8dcore"));
        valueMap.put("warning", ResManager.loadKDString("警告", "PptReportGenerator_110", "qmc-pqt-8dcore"));
        valueMap.put("success", ResManager.loadKDString("成功", "PptReportGenerator_111", "qmc-pqt-8dcore"));
        // Analysis-method codes are stored with their punctuation as part of the key.
        // "5why_fishbone" and "5why+fishbone" both map to id 113, so either separator is
        // recognized, but a space or any other joiner would not be.
        valueMap.put("5why", ResManager.loadKDString("5Why分析", "PptReportGenerator_112", "qmc-pqt-8dcore"));
        valueMap.put("5why_fishbone", ResManager.loadKDString("5Why+鱼骨图", "PptReportGenerator_113", "qmc-pqt-8dcore"));
        valueMap.put("5why+fishbone", ResManager.loadKDString("5Why+鱼骨图", "PptReportGenerator_113", "qmc-pqt-8dcore"));
        valueMap.put("fta", ResManager.loadKDString("故障树分析", "PptReportGenerator_46", "qmc-pqt-8dcore"));
        valueMap.put("planned", ResManager.loadKDString("已计划", "PptReportGenerator_114", "qmc-pqt-8dcore"));
        // Both the underscore and the space form of in-progress are listed because the lookup does
        // no normalization of separators.
        valueMap.put("in_progress", ResManager.loadKDString("进行中", "PptReportGenerator_115", "qmc-pqt-8dcore"));
        valueMap.put("in progress", ResManager.loadKDString("进行中", "PptReportGenerator_115", "qmc-pqt-8dcore"));
        valueMap.put("completed", ResManager.loadKDString("已完成", "PptReportGenerator_116", "qmc-pqt-8dcore"));
        valueMap.put("verified", ResManager.loadKDString("已验证", "PptReportGenerator_117", "qmc-pqt-8dcore"));
        valueMap.put("closed", ResManager.loadKDString("已关闭", "PptReportGenerator_118", "qmc-pqt-8dcore"));
        valueMap.put("open", ResManager.loadKDString("开放", "PptReportGenerator_119", "qmc-pqt-8dcore"));
        valueMap.put("pending", ResManager.loadKDString("待处理", "PptReportGenerator_120", "qmc-pqt-8dcore"));
        valueMap.put("overdue", ResManager.loadKDString("已逾期", "PptReportGenerator_121", "qmc-pqt-8dcore"));
        valueMap.put("cancelled", ResManager.loadKDString("已取消", "PptReportGenerator_122", "qmc-pqt-8dcore"));
        // As a value, "effective" maps to 有效 (effective, id 123). The labelMap key of the same
        // name maps to 有效性 (effectiveness, _ZH_effective).
        valueMap.put("effective", ResManager.loadKDString("有效", "PptReportGenerator_123", "qmc-pqt-8dcore"));
        valueMap.put("ineffective", ResManager.loadKDString("无效", "PptReportGenerator_124", "qmc-pqt-8dcore"));
        valueMap.put("high", ResManager.loadKDString("高", "PptReportGenerator_125", "qmc-pqt-8dcore"));
        valueMap.put("medium", ResManager.loadKDString("中", "PptReportGenerator_126", "qmc-pqt-8dcore"));
        valueMap.put("low", ResManager.loadKDString("低", "PptReportGenerator_127", "qmc-pqt-8dcore"));
        // yes and true share id 128, and no and false share id 129. The keys are lowercase only,
        // so "Yes" or "TRUE" find nothing unless the caller lowercases the value first.
        valueMap.put("yes", ResManager.loadKDString("是", "PptReportGenerator_128", "qmc-pqt-8dcore"));
        valueMap.put("no", ResManager.loadKDString("否", "PptReportGenerator_129", "qmc-pqt-8dcore"));
        valueMap.put("true", ResManager.loadKDString("是", "PptReportGenerator_128", "qmc-pqt-8dcore"));
        valueMap.put("false", ResManager.loadKDString("否", "PptReportGenerator_129", "qmc-pqt-8dcore"));
        // Longer cause phrases collapse to short category names. "material impurity", "material
        // input" and "material" all map to id 131, and "equipment failure" shares id 101 with
        // "equipment".
        valueMap.put("process failure", ResManager.loadKDString("工艺", "PptReportGenerator_130", "qmc-pqt-8dcore"));
        valueMap.put("material impurity", ResManager.loadKDString("材料", "PptReportGenerator_131", "qmc-pqt-8dcore"));
        valueMap.put("material input", ResManager.loadKDString("材料", "PptReportGenerator_131", "qmc-pqt-8dcore"));
        valueMap.put("detection failure", ResManager.loadKDString("检测", "PptReportGenerator_132", "qmc-pqt-8dcore"));
        valueMap.put("human error", ResManager.loadKDString("人员", "PptReportGenerator_133", "qmc-pqt-8dcore"));
        valueMap.put("equipment failure", ResManager.loadKDString("设备", "PptReportGenerator_101", "qmc-pqt-8dcore"));
        valueMap.put("environment", ResManager.loadKDString("环境", "PptReportGenerator_134", "qmc-pqt-8dcore"));
        valueMap.put("material", ResManager.loadKDString("材料", "PptReportGenerator_131", "qmc-pqt-8dcore"));
        valueMap.put("operation", ResManager.loadKDString("操作", "PptReportGenerator_135", "qmc-pqt-8dcore"));
        // A new three-element array is built on every call, with its order fixed as category,
        // sub-question, sub-cause.
        fishboneCauseCols = new String[]{
            ResManager.loadKDString("类别", "PptReportGenerator_FISHBONE_COL_0", "qmc-pqt-8dcore"),
            ResManager.loadKDString("子问题", "PptReportGenerator_FISHBONE_COL_1", "qmc-pqt-8dcore"),
            ResManager.loadKDString("子原因", "PptReportGenerator_FISHBONE_COL_2", "qmc-pqt-8dcore")
        };
        // A new array is built on every call. Positions 0 to 8 must keep the D0 to D8 order,
        // because each index stands for its stage number.
        titles = new String[]{
            ResManager.loadKDString("D0 准备阶段", "PptReportGenerator_TT_0", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D1 成立团队", "PptReportGenerator_TT_1", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D2 问题描述", "PptReportGenerator_TT_2", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D3 临时措施", "PptReportGenerator_TT_3", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D4 根本原因分析", "PptReportGenerator_TT_4", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D5 永久纠正措施", "PptReportGenerator_TT_5", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D6 措施验证", "PptReportGenerator_TT_6", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D7 预防措施", "PptReportGenerator_TT_7", "qmc-pqt-8dcore"),
            ResManager.loadKDString("D8 结案与总结", "PptReportGenerator_TT_8", "qmc-pqt-8dcore")
        };
    }

}
