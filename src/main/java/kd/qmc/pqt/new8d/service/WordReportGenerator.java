/*
 * Holds the localized text and fixed layout settings used to build a Word 8D report. These are a
 * font name, theme colours, key lists that order or classify report fields, and three per-instance
 * lookup tables. initLocaleMaps fills the tables from resource strings: valueMap translates data
 * values, titles holds the nine D0–D8 section headings, and labelMap gives display labels for
 * field keys. translateValue reads valueMap, so initLocaleMaps must run on an instance before any
 * value is translated; until then all three fields are null. The two maps share several keys with
 * different text (for example "process" and "no"), so which map a caller consults decides what is
 * printed.
 */
package kd.qmc.pqt.new8d.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Static constants are shared by every instance. FONT and the three locale tables are instance
 * state, each resolved through ResManager when that instance is built or initialized. Two
 * generators can therefore hold text resolved at different times.
 */
public class WordReportGenerator implements ReportGenerator {

    private static final Log logger = LogFactory.getLog(WordReportGenerator.class);

    private static final String TEMPLATE_PATH = "/template/word/8d_report_template.docx";

    // 字体配置 - 使用微软雅黑（支持中英文）
    private final String FONT = ResManager.loadKDString("微软雅黑", "WordReportGenerator_0",
        "qmc-pqt-8dcore", new Object[0]);

    // 颜色定义（RGB十六进制值）
    private static final String COLOR_TITLE = "1F4E79";         // 深蓝主题色
    /**
     * Like the other colours, this is six hex digits in RRGGBB order with no leading '#'. It holds
     * the same value as COLOR_TITLE but is a separate constant, so the header fill and the title
     * colour can be changed independently.
     */
    private static final String COLOR_HEADER_BG = "1F4E79";     // 表头背景（深蓝）
    private static final String COLOR_HEADER_TEXT = "FFFFFF";   // 表头文字（白色）
    private static final String COLOR_LABEL_BG = "EAF1F8";      // 标签背景（淡蓝灰）
    private static final String COLOR_ROW_ALT = "F5F8FC";       // 偶数行背景
    private static final String COLOR_ACCENT = "2980B9";        // 强调色

    // ====== 文本类字段键 ======
    private static final String[] TEXT_KEYS = {
        "note", "content", "description", "text", "value", "message", "detail"
    };

    // ====== ID类型字段 ======
    private static final Set<String> ID_KEYS = new HashSet<>(Arrays.asList(
        "no", "index", "id", "number", "_row_no", "why_level"
    ));

    // ====== 5Why字段排序：发生原因、流出原因、失效原因 ======
    private static final String[] FIVE_WHY_ORDER = {
        "occurrence_causes", "occurrence_cause",
        "escape_causes", "escape_cause",
        "system_failure_causes", "system_failure_cause"
    };

    // ====== 根本原因字段排序 ======
    private static final String[] ROOT_CAUSE_ORDER = {
        "occurrence", "leakage", "system_failure"
    };


    // ====== D3各部分字段顺序（临时措施）======
    private static final String[][] D3_FIELD_ORDER = {
        // 生产记录表
        {"production_summary"},
        {"production_records", "records", "productionRecords"},
        {"maintenance_summary", "maintenance", "maintenanceSummary"},
        {"maintenance_records", "maintenanceRecords"},
        // 风险产品分布表
        {"risk_distribution_summary"},
        {"risk_distribution_records"},
        {"risk_assessment", "riskAssessment"},
        {"containment_measures", "measures", "containmentMeasures"},
        {"validation_data", "verification_data", "verificationData"}
    };

    // ====== 数组字段的列顺序（字段名 → 列顺序数组）======
    private static final Map<String, String[]> ARRAY_COLUMN_ORDER = new LinkedHashMap<>();

    // ====== D4各部分字段顺序（根本原因分析）======
    private static final String[][] D4_FIELD_ORDER;

    // ====== 团队信息中需要移除的字段 ======
    private static final Set<String> TEAM_REMOVE_KEYS;

    /**
     * Keys are lowercase value texts mapped to display text. translateValue lowercases and trims
     * its input before the lookup, so an entry whose key contains an uppercase letter or edge
     * whitespace could never be reached. The field stays null until initLocaleMaps assigns it.
     */
    private Map<String, String> valueMap;

    /**
     * Has exactly nine entries where index i holds the heading for Di, so index 0 is D0 and index
     * 8 is D8. The field is null until initLocaleMaps runs.
     */
    private String[] titles;

    /**
     * Maps field keys to display labels using exact, case-sensitive matching on the stored key.
     * For that reason, snake_case, camelCase and capitalized spellings of the same field each need
     * their own entry. Insertion order is kept because the map is a LinkedHashMap.
     */
    private Map<String, String> labelMap;

    // ====== sub_location 二级字段集合 ======
    private static final Map<String, Set<String>> SUB_LOCATION_FIELD_MAP;

    /**
     * Returns the display text for a raw value, or the value itself when no translation exists.
     * For example, "  In_Progress " becomes "in_progress" and maps to the in-progress text, while
     * "Done" has no key and comes back as "Done".
     */
    private String translateValue(String val) {
        // Null and empty input return before valueMap is touched, so these two cases work even
        // before initLocaleMaps. Whitespace-only input such as " " is not empty: it trims to "",
        // finds no key, and is returned as " ".
        if (val == null || val.isEmpty()) return val;
        // Only case and leading or trailing whitespace are normalized. Inner spaces, underscores
        // and '+' are kept, which is why spelling variants such as "in_progress" and "in progress"
        // are stored as separate keys.
        String lower = val.toLowerCase().trim();
        // If initLocaleMaps has not run, valueMap is null and this call throws
        // NullPointerException for any non-empty input.
        String zh = this.valueMap.get(lower);
        // On a miss, the original argument is returned, not the lowercased and trimmed form, so
        // untranslated values keep their case and spacing. For example, " Foo " is returned as "
        // Foo ".
        return zh != null ? zh : val;
    }

    /**
     * Builds fresh maps and a fresh titles array on every call and replaces the previous ones.
     * Every text is resolved through ResManager at call time, so calling it again picks up
     * whatever the resource layer returns then. Maps already handed out elsewhere keep their old
     * contents.
     */
    private void initLocaleMaps() {
    	// The 65 is only a sizing hint, not a limit. HashMap rounds it up to a 128-slot table with
    	// a resize threshold of 96, so the 48 entries added below fit without rehashing.
    	this.valueMap = new LinkedHashMap<>(65);
        // As a value, "process" maps to its own text here, while labelMap's "process" key uses a
        // different resource (WordReportGenerator_152). A data value "Process" and a field named
        // process therefore render differently.
        this.valueMap.put(
            "process", 
            ResManager.loadKDString("流程", "WordReportGenerator_269", 
            		"qmc-pqt-8dcore", new Object[0]));
        // Every entry follows the same call shape: default Chinese text, a resource ID, the
        // "qmc-pqt-8dcore" resource project, and an empty format-argument array. Entries that
        // reuse one resource ID always show the same text as each other.
        this.valueMap.put(
            "standard", 
            ResManager.loadKDString("标准", "WordReportGenerator_99", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "system", 
            ResManager.loadKDString("体系", "WordReportGenerator_270", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "training", 
            ResManager.loadKDString("培训", "WordReportGenerator_271", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "design", 
            ResManager.loadKDString("设计", "WordReportGenerator_272", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "equipment", 
            ResManager.loadKDString("设备", "WordReportGenerator_150", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "inspection", 
            ResManager.loadKDString("检验", "WordReportGenerator_144", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "documentation", 
            ResManager.loadKDString("文件", "WordReportGenerator_273", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "management", 
            ResManager.loadKDString("管理", "WordReportGenerator_274", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "quality", 
            ResManager.loadKDString("质量", "WordReportGenerator_275", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "prevention" and "preventive" both use resource WordReportGenerator_276, so both values
        // display the same word.
        this.valueMap.put(
            "prevention", 
            ResManager.loadKDString("预防", "WordReportGenerator_276", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "improvement", 
            ResManager.loadKDString("改善", "WordReportGenerator_277", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "corrective", 
            ResManager.loadKDString("纠正", "WordReportGenerator_278", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "preventive", 
            ResManager.loadKDString("预防", "WordReportGenerator_276", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "info", 
            ResManager.loadKDString("信息", "WordReportGenerator_279", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "warning", 
            ResManager.loadKDString("警告", "WordReportGenerator_280", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "success", 
            ResManager.loadKDString("成功", "WordReportGenerator_281", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "5why" uses resource WordReportGenerator_44, the same ID as labelMap's "five_why". The
        // method name reads the same whether it appears as a value or as a heading.
        this.valueMap.put(
            "5why", 
            ResManager.loadKDString("5Why分析", "WordReportGenerator_44", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "5why_fishbone" and "5why+fishbone" both map to resource WordReportGenerator_282.
        // translateValue does not treat '_' and '+' as equal, so each separator needs its own key.
        this.valueMap.put(
            "5why_fishbone", 
            ResManager.loadKDString("5Why+鱼骨图", "WordReportGenerator_282", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "5why+fishbone", 
            ResManager.loadKDString("5Why+鱼骨图", "WordReportGenerator_282", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "fta", 
            ResManager.loadKDString("故障树分析", "WordReportGenerator_283", 
                    "qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "planned", 
            ResManager.loadKDString("已计划", "WordReportGenerator_284", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "in_progress" and "in progress" share resource WordReportGenerator_285. An input of "In
        // Progress" lowercases to the spaced key and an input of "IN_PROGRESS" lowercases to the
        // underscored one, and both yield the same text.
        this.valueMap.put(
            "in_progress", 
            ResManager.loadKDString("进行中", "WordReportGenerator_285", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "in progress", 
            ResManager.loadKDString("进行中", "WordReportGenerator_285", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "completed", 
            ResManager.loadKDString("已完成", "WordReportGenerator_286", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "verified", 
            ResManager.loadKDString("已验证", "WordReportGenerator_287", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "closed", 
            ResManager.loadKDString("已关闭", "WordReportGenerator_288", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "open", 
            ResManager.loadKDString("开放", "WordReportGenerator_289", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "pending", 
            ResManager.loadKDString("待处理", "WordReportGenerator_290", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "overdue", 
            ResManager.loadKDString("已逾期", "WordReportGenerator_291", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "cancelled", 
            ResManager.loadKDString("已取消", "WordReportGenerator_292", 
            		"qmc-pqt-8dcore", new Object[0]));
        // As a value, "effective" maps to resource WordReportGenerator_293. labelMap's "effective"
        // key instead uses WordReportGenerator_30, the effectiveness label. "ineffective" is its
        // separate counterpart, not a prefix match.
        this.valueMap.put(
            "effective", 
            ResManager.loadKDString("有效", "WordReportGenerator_293", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "ineffective", 
            ResManager.loadKDString("无效", "WordReportGenerator_294", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "high", 
            ResManager.loadKDString("高", "WordReportGenerator_295", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "medium", 
            ResManager.loadKDString("中", "WordReportGenerator_296", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "low", 
            ResManager.loadKDString("低", "WordReportGenerator_297", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "yes"/"true" share resource WordReportGenerator_298 and "no"/"false" share
        // WordReportGenerator_299. Boolean-looking values in any case therefore render as the same
        // two words; for example, "TRUE" lowercases to "true" and shows the same text as "Yes".
        this.valueMap.put(
            "yes", 
            ResManager.loadKDString("是", "WordReportGenerator_298", 
            		"qmc-pqt-8dcore", new Object[0]));
        // As a value, "no" is the negative answer. In labelMap and ID_KEYS, "no" is instead a
        // sequence-number field key, so the same word gets different text depending on whether it
        // is a value or a key.
        this.valueMap.put(
            "no", 
            ResManager.loadKDString("否", "WordReportGenerator_299", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "true", 
            ResManager.loadKDString("是", "WordReportGenerator_298", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "false", 
            ResManager.loadKDString("否", "WordReportGenerator_299", 
            		"qmc-pqt-8dcore", new Object[0]));
        // Multi-word keys match only the whole trimmed string. "process failure" maps to its own
        // text (WordReportGenerator_300), not to the "process" entry, and a longer phrase such as
        // "process failure mode" matches nothing and is returned unchanged.
        this.valueMap.put(
            "process failure", 
            ResManager.loadKDString("工艺", "WordReportGenerator_300", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "material impurity", 
            ResManager.loadKDString("材料", "WordReportGenerator_151", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "detection failure", 
            ResManager.loadKDString("检测", "WordReportGenerator_301", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "human error", 
            ResManager.loadKDString("人员", "WordReportGenerator_302", 
            		"qmc-pqt-8dcore", new Object[0]));
        // "equipment failure" reuses resource WordReportGenerator_150, the same ID as the
        // "equipment" value and labelMap's "machine". "material impurity" likewise reuses the
        // "material" ID, WordReportGenerator_151.
        this.valueMap.put(
            "equipment failure", 
            ResManager.loadKDString("设备", "WordReportGenerator_150", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "environment", 
            ResManager.loadKDString("环境", "WordReportGenerator_303", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "material", 
            ResManager.loadKDString("材料", "WordReportGenerator_151", 
            		"qmc-pqt-8dcore", new Object[0]));
        this.valueMap.put(
            "operation", 
            ResManager.loadKDString("操作", "WordReportGenerator_153", 
            		"qmc-pqt-8dcore", new Object[0]));
        // Order matters: a caller indexing by discipline number gets the matching heading only
        // because the entries run from D0 to D8 without gaps. Inserting or removing an entry would
        // shift every later heading.
        this.titles = new String[]{
            ResManager.loadKDString("D0 准备阶段", "WordReportGenerator_1", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D1 成立团队", "WordReportGenerator_2", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D2 问题描述", "WordReportGenerator_3", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D3 临时措施", "WordReportGenerator_4", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D4 根本原因分析", "WordReportGenerator_5", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D5 永久纠正措施", "WordReportGenerator_6", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D6 措施验证", "WordReportGenerator_7", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D7 预防措施", "WordReportGenerator_8", "qmc-pqt-8dcore", new Object[0]), 
            ResManager.loadKDString("D8 结案与总结", "WordReportGenerator_9", "qmc-pqt-8dcore", new Object[0])
        };
        // The 289 is only a sizing hint. HashMap rounds it up to a 512-slot table, so the entries
        // below are added without rehashing.
        this.labelMap = new LinkedHashMap<>(289);
        // Keys are matched exactly, so "name" does not match "Name". Where several keys should
        // share a label, each key is listed and points at the same resource ID.
        this.labelMap.put(
            "name", 
            ResManager.loadKDString("姓名", "WordReportGenerator_10", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "department", 
            ResManager.loadKDString("部门", "WordReportGenerator_11", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "position", 
            ResManager.loadKDString("职位", "WordReportGenerator_12", "qmc-pqt-8dcore", new Object[0]));
        // "description" is labelled with resource WordReportGenerator_13, the duties text used for
        // team members, not a generic description label. The same key also appears in TEXT_KEYS.
        this.labelMap.put(
            "description", 
            ResManager.loadKDString("职责", "WordReportGenerator_13", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "phone", 
            ResManager.loadKDString("电话", "WordReportGenerator_14", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "email", 
            ResManager.loadKDString("邮箱", "WordReportGenerator_15", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "discovery_date", 
            ResManager.loadKDString("发现日期", "WordReportGenerator_16", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "discoverer", 
            ResManager.loadKDString("发现人", "WordReportGenerator_17", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_name", 
            ResManager.loadKDString("产品名称", "WordReportGenerator_18", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_info", 
            ResManager.loadKDString("产品信息", "WordReportGenerator_19", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_info", 
            ResManager.loadKDString("缺陷信息", "WordReportGenerator_20", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_description", 
            ResManager.loadKDString("缺陷描述", "WordReportGenerator_21", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_quantity", 
            ResManager.loadKDString("缺陷数量", "WordReportGenerator_22", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "location", 
            ResManager.loadKDString("地点", "WordReportGenerator_23", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "business_impact", 
            ResManager.loadKDString("业务影响", "WordReportGenerator_24", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "measure", 
            ResManager.loadKDString("措施", "WordReportGenerator_25", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "action", 
            ResManager.loadKDString("行动措施", "WordReportGenerator_26", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "responsible", 
            ResManager.loadKDString("负责人", "WordReportGenerator_27", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "deadline", 
            ResManager.loadKDString("完成时间", "WordReportGenerator_28", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "status", 
            ResManager.loadKDString("状态", "WordReportGenerator_29", "qmc-pqt-8dcore", new Object[0]));
        // This label differs from valueMap's "effective" entry: a field named effective gets the
        // effectiveness heading, while a value "effective" gets the effective/valid text.
        this.labelMap.put(
            "effective", 
            ResManager.loadKDString("有效性", "WordReportGenerator_30", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "scope", 
            ResManager.loadKDString("适用范围", "WordReportGenerator_31", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "priority", 
            ResManager.loadKDString("优先级", "WordReportGenerator_32", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "severity", 
            ResManager.loadKDString("严重度", "WordReportGenerator_33", "qmc-pqt-8dcore", new Object[0]));
        // "occurrence" uses resource WordReportGenerator_45, the same ID as "occurrence_causes".
        // The first ROOT_CAUSE_ORDER key and the first FIVE_WHY_ORDER key therefore carry the same
        // heading.
        this.labelMap.put(
            "occurrence", 
            ResManager.loadKDString("发生原因", "WordReportGenerator_45", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "detection", 
            ResManager.loadKDString("探测度", "WordReportGenerator_35", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "rpn", 
            ResManager.loadKDString("RPN值", "WordReportGenerator_36", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_level", 
            ResManager.loadKDString("风险等级", "WordReportGenerator_37", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_assessment", 
            ResManager.loadKDString("风险评估", "WordReportGenerator_38", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "containment_measures", 
            ResManager.loadKDString("遏制措施", "WordReportGenerator_39", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "corrective_actions", 
            ResManager.loadKDString("纠正措施", "WordReportGenerator_40", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "prevention_actions", 
            ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validations", 
            ResManager.loadKDString("验证记录", "WordReportGenerator_42", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_result", 
            ResManager.loadKDString("验证结果", "WordReportGenerator_71", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_method", 
            ResManager.loadKDString("验证方法", "WordReportGenerator_70", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_date", 
            ResManager.loadKDString("验证日期", "WordReportGenerator_72", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "validation_status", 
            ResManager.loadKDString("验证状态", "WordReportGenerator_73", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "assessment_note", 
            ResManager.loadKDString("评估备注", "WordReportGenerator_304", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "root_cause_summary", 
            ResManager.loadKDString("根本原因总结", "WordReportGenerator_43", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "five_why", 
            ResManager.loadKDString("5Why分析", "WordReportGenerator_44", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "occurrence_causes", 
            ResManager.loadKDString("发生原因", "WordReportGenerator_45", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "escape_causes", 
            ResManager.loadKDString("流出原因", "WordReportGenerator_46", "qmc-pqt-8dcore", new Object[0]));
        // "leakage" shares resource WordReportGenerator_46 with "escape_causes".
        // ROOT_CAUSE_ORDER's "leakage" and the escape-cause entries in FIVE_WHY_ORDER therefore
        // display the same heading.
        this.labelMap.put(
            "leakage", 
            ResManager.loadKDString("流出原因", "WordReportGenerator_46", "qmc-pqt-8dcore", new Object[0]));
        // "system_failure", "system_failure_causes" and "system_failure_cause" all use resource
        // WordReportGenerator_173. This covers the third ROOT_CAUSE_ORDER key and both
        // system-failure spellings in FIVE_WHY_ORDER with one label.
        this.labelMap.put(
            "system_failure", 
            ResManager.loadKDString("失效原因", "WordReportGenerator_173", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "system_failure_causes", 
            ResManager.loadKDString("失效原因", "WordReportGenerator_173", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "system_failure_cause", 
            ResManager.loadKDString("失效原因", "WordReportGenerator_173", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "question", 
            ResManager.loadKDString("问题", "WordReportGenerator_48", "qmc-pqt-8dcore", new Object[0]));
        // "answer" is labelled with resource WordReportGenerator_49, the cause text, which "cause"
        // and "reason" also use. All three keys render under the same heading.
        this.labelMap.put(
            "answer", 
            ResManager.loadKDString("原因", "WordReportGenerator_49", "qmc-pqt-8dcore", new Object[0]));

        // "team" and "team_members" both use resource WordReportGenerator_50.
        this.labelMap.put(
            "team", 
            ResManager.loadKDString("团队成员", "WordReportGenerator_50", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "team_experience", 
            ResManager.loadKDString("团队经验", "WordReportGenerator_51", "qmc-pqt-8dcore", new Object[0]));
        // camelCase keys such as "keyFindings" and "lessonsLearned" sit beside the snake_case
        // "key_findings" and "lessons_learned" entries further down, with identical resource IDs.
        // Because lookups are exact, either spelling gets the same label.
        this.labelMap.put(
            "keyFindings", 
            ResManager.loadKDString("关键发现", "WordReportGenerator_52", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "lessonsLearned", 
            ResManager.loadKDString("经验教训", "WordReportGenerator_53", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "bestPractices", 
            ResManager.loadKDString("最佳实践", "WordReportGenerator_54", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "improvementSuggestions", 
            ResManager.loadKDString("改进建议", "WordReportGenerator_55", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "optimization_suggestions", 
            ResManager.loadKDString("优化建议", "WordReportGenerator_56", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "title", 
            ResManager.loadKDString("标题", "WordReportGenerator_57", "qmc-pqt-8dcore", new Object[0]));
        // "content", like "note" and "description", is also listed in TEXT_KEYS, so the same key
        // appears both in that list and with a label here.
        this.labelMap.put(
            "content", 
            ResManager.loadKDString("内容", "WordReportGenerator_58", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "section", 
            ResManager.loadKDString("章节", "WordReportGenerator_59", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "summary", 
            ResManager.loadKDString("摘要", "WordReportGenerator_60", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "conclusion", 
            ResManager.loadKDString("结论", "WordReportGenerator_61", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "result", 
            ResManager.loadKDString("结果", "WordReportGenerator_62", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "remark", 
            ResManager.loadKDString("备注", "WordReportGenerator_63", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "category", 
            ResManager.loadKDString("类别", "WordReportGenerator_64", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "type", 
            ResManager.loadKDString("类型", "WordReportGenerator_65", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "level", 
            ResManager.loadKDString("层级", "WordReportGenerator_66", "qmc-pqt-8dcore", new Object[0]));

        // The six keys in this group are exactly the members of ID_KEYS. "no" and "index" share
        // resource WordReportGenerator_67 (sequence number), while "_row_no", "why_level", "id"
        // and "number" share WordReportGenerator_68 (identifier number).
        this.labelMap.put(
            "no", 
            ResManager.loadKDString("序号", "WordReportGenerator_67", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "index", 
            ResManager.loadKDString("序号", "WordReportGenerator_67", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "_row_no", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "why_level", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "id", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "number", 
            ResManager.loadKDString("编号", "WordReportGenerator_68", "qmc-pqt-8dcore", new Object[0]));

        // "cause" and "root_cause" use different IDs. "root_causes" later reuses
        // WordReportGenerator_69 so that the singular and plural forms read alike.
        this.labelMap.put(
            "cause", 
            ResManager.loadKDString("原因", "WordReportGenerator_49", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "root_cause", 
            ResManager.loadKDString("根本原因", "WordReportGenerator_69", "qmc-pqt-8dcore", new Object[0]));
        // The verification_* keys reuse resources WordReportGenerator_70 to
        // WordReportGenerator_73, the same IDs as the validation_* keys above. Data using either
        // naming gets identical method, result, date and status labels.
        this.labelMap.put(
            "verification_method", 
            ResManager.loadKDString("验证方法", "WordReportGenerator_70", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "verification_result", 
            ResManager.loadKDString("验证结果", "WordReportGenerator_71", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "verification_date", 
            ResManager.loadKDString("验证日期", "WordReportGenerator_72", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "verification_status", 
            ResManager.loadKDString("验证状态", "WordReportGenerator_73", "qmc-pqt-8dcore", new Object[0]));
        // "effectiveness" shares resource WordReportGenerator_30 with "effective"; "is_effective"
        // has its own question-style label.
        this.labelMap.put(
            "effectiveness", 
            ResManager.loadKDString("有效性", "WordReportGenerator_30", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "is_effective", 
            ResManager.loadKDString("是否有效", "WordReportGenerator_74", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "difficulty", 
            ResManager.loadKDString("难度", "WordReportGenerator_305", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "score", 
            ResManager.loadKDString("评分", "WordReportGenerator_306", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "recommendation", 
            ResManager.loadKDString("推荐", "WordReportGenerator_307", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "cycle", 
            ResManager.loadKDString("周期", "WordReportGenerator_308", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "feasibility", 
            ResManager.loadKDString("可行性", "WordReportGenerator_309", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "executor", 
            ResManager.loadKDString("执行人", "WordReportGenerator_82", "qmc-pqt-8dcore", new Object[0]));
        // The singular "corrective_action", "prevention_action" and "containment_action" reuse
        // WordReportGenerator_40, _41 and _39 from the plural keys. The *_measure keys further
        // down repeat the same three IDs.
        this.labelMap.put(
            "corrective_action", 
            ResManager.loadKDString("纠正措施", "WordReportGenerator_40", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "prevention_action", 
            ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "containment_action", 
            ResManager.loadKDString("遏制措施", "WordReportGenerator_39", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "implementation_date", 
            ResManager.loadKDString("实施日期", "WordReportGenerator_75", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "completion_date", 
            ResManager.loadKDString("完成日期", "WordReportGenerator_76", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "completion_status", 
            ResManager.loadKDString("完成状态", "WordReportGenerator_77", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "plan", 
            ResManager.loadKDString("计划", "WordReportGenerator_78", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "actual", 
            ResManager.loadKDString("实际", "WordReportGenerator_79", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "target", 
            ResManager.loadKDString("目标", "WordReportGenerator_80", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "progress", 
            ResManager.loadKDString("进度", "WordReportGenerator_81", "qmc-pqt-8dcore", new Object[0]));

        // "owner" reuses WordReportGenerator_27 from "responsible", and "assignee" reuses
        // WordReportGenerator_82 from "executor". This makes the two vocabularies for the same
        // role interchangeable in output.
        this.labelMap.put(
            "owner", 
            ResManager.loadKDString("负责人", "WordReportGenerator_27", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "assignee", 
            ResManager.loadKDString("执行人", "WordReportGenerator_82", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "start_date", 
            ResManager.loadKDString("开始日期", "WordReportGenerator_83", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "end_date", 
            ResManager.loadKDString("结束日期", "WordReportGenerator_84", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "due_date", 
            ResManager.loadKDString("截止日期", "WordReportGenerator_85", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "close_date", 
            ResManager.loadKDString("关闭日期", "WordReportGenerator_86", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "reason", 
            ResManager.loadKDString("原因", "WordReportGenerator_49", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "impact", 
            ResManager.loadKDString("影响", "WordReportGenerator_87", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "solution", 
            ResManager.loadKDString("解决方案", "WordReportGenerator_88", "qmc-pqt-8dcore", new Object[0]));
        // "note", "notes" and "remark" all use resource WordReportGenerator_63. "note" is also the
        // first entry in TEXT_KEYS.
        this.labelMap.put(
            "note", 
            ResManager.loadKDString("备注", "WordReportGenerator_63", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "notes", 
            ResManager.loadKDString("备注", "WordReportGenerator_63", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "comment", 
            ResManager.loadKDString("评论", "WordReportGenerator_89", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "feedback", 
            ResManager.loadKDString("反馈", "WordReportGenerator_90", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "approval", 
            ResManager.loadKDString("审批", "WordReportGenerator_91", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "approver", 
            ResManager.loadKDString("审批人", "WordReportGenerator_92", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "reviewer", 
            ResManager.loadKDString("审核人", "WordReportGenerator_93", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "improvement_before", 
            ResManager.loadKDString("改善前", "WordReportGenerator_94", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "improvement_after", 
            ResManager.loadKDString("改善后", "WordReportGenerator_95", "qmc-pqt-8dcore", new Object[0]));
        // "before" and "after" reuse the IDs of "improvement_before" and "improvement_after", so
        // the short and long keys produce the same column headings.
        this.labelMap.put(
            "before", 
            ResManager.loadKDString("改善前", "WordReportGenerator_94", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "after", 
            ResManager.loadKDString("改善后", "WordReportGenerator_95", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "evidence", 
            ResManager.loadKDString("证据", "WordReportGenerator_96", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "attachment", 
            ResManager.loadKDString("附件", "WordReportGenerator_97", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "method", 
            ResManager.loadKDString("方法", "WordReportGenerator_98", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "standard", 
            ResManager.loadKDString("标准", "WordReportGenerator_99", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "frequency", 
            ResManager.loadKDString("频率", "WordReportGenerator_100", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "sample_size", 
            ResManager.loadKDString("样本量", "WordReportGenerator_101", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "acceptance_criteria", 
            ResManager.loadKDString("验收标准", "WordReportGenerator_102", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "judgment", 
            ResManager.loadKDString("判定", "WordReportGenerator_103", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "report_title", 
            ResManager.loadKDString("报告标题", "WordReportGenerator_174", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "physical_confirmation", 
            ResManager.loadKDString("实物确认", "WordReportGenerator_310", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "fishbone", 
            ResManager.loadKDString("鱼骨图分析", "WordReportGenerator_311", "qmc-pqt-8dcore", new Object[0]));
        // "fta" is also a valueMap key with the same resource WordReportGenerator_283. Unlike
        // "process" or "no", it reads the same whether it appears as a key or as a value.
        this.labelMap.put(
            "fta", 
            ResManager.loadKDString("故障树分析", "WordReportGenerator_283", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "replacements", 
            ResManager.loadKDString("可替换人员", "WordReportGenerator_104", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_distribution", 
            ResManager.loadKDString("风险产品分布", "WordReportGenerator_175", "qmc-pqt-8dcore", new Object[0]));
        // "risk_distribution" and "risk_distribution_records" share resource
        // WordReportGenerator_175, while the summary key has its own ID, _312. Both the records
        // key and the summary key head rows of D3_FIELD_ORDER.
        this.labelMap.put(
            "risk_distribution_records", 
            ResManager.loadKDString("风险产品分布", "WordReportGenerator_175", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_distribution_summary", 
            ResManager.loadKDString("风险产品分布摘要", "WordReportGenerator_312", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "process_route", 
            ResManager.loadKDString("工艺路线", "WordReportGenerator_106", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "measures", 
            ResManager.loadKDString("措施", "WordReportGenerator_25", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "corrective_measure", 
            ResManager.loadKDString("纠正措施", "WordReportGenerator_40", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "preventive_measure", 
            ResManager.loadKDString("预防措施", "WordReportGenerator_41", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "containment_measure", 
            ResManager.loadKDString("遏制措施", "WordReportGenerator_39", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "risk_items", 
            ResManager.loadKDString("风险项", "WordReportGenerator_107", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_type", 
            ResManager.loadKDString("风险类型", "WordReportGenerator_108", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_description", 
            ResManager.loadKDString("风险描述", "WordReportGenerator_109", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_score", 
            ResManager.loadKDString("风险评分", "WordReportGenerator_110", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_step_name", 
            ResManager.loadKDString("风险工序名称", "WordReportGenerator_313", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "risk_step_id", 
            ResManager.loadKDString("风险工序编号", "WordReportGenerator_314", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "high_risk_steps", 
            ResManager.loadKDString("高风险工序", "WordReportGenerator_315", "qmc-pqt-8dcore", new Object[0]));
        // "steps" shares resource WordReportGenerator_106 with "process_route", so a list named
        // steps gets the process-route heading.
        this.labelMap.put(
            "steps", 
            ResManager.loadKDString("工艺路线", "WordReportGenerator_106", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "mitigation", 
            ResManager.loadKDString("缓解措施", "WordReportGenerator_111", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "countermeasure", 
            ResManager.loadKDString("对策", "WordReportGenerator_112", "qmc-pqt-8dcore", new Object[0]));
        // "root_causes" reuses WordReportGenerator_69 from "root_cause".
        this.labelMap.put(
            "root_causes", 
            ResManager.loadKDString("根本原因", "WordReportGenerator_69", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "direct_cause", 
            ResManager.loadKDString("直接原因", "WordReportGenerator_113", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "indirect_cause", 
            ResManager.loadKDString("间接原因", "WordReportGenerator_114", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "contributing_factor", 
            ResManager.loadKDString("促成因素", "WordReportGenerator_115", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "analysis_method", 
            ResManager.loadKDString("分析方法", "WordReportGenerator_116", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "analysis_result", 
            ResManager.loadKDString("分析结果", "WordReportGenerator_117", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "implementation_plan", 
            ResManager.loadKDString("实施计划", "WordReportGenerator_118", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "implementation_status", 
            ResManager.loadKDString("实施状态", "WordReportGenerator_119", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "responsible_person", 
            ResManager.loadKDString("责任人", "WordReportGenerator_120", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "responsible_department", 
            ResManager.loadKDString("责任部门", "WordReportGenerator_121", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "planned_date", 
            ResManager.loadKDString("计划日期", "WordReportGenerator_122", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "actual_date", 
            ResManager.loadKDString("实际日期", "WordReportGenerator_123", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "effect", 
            ResManager.loadKDString("效果", "WordReportGenerator_124", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "effect_verification", 
            ResManager.loadKDString("效果验证", "WordReportGenerator_125", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "standardization", 
            ResManager.loadKDString("标准化", "WordReportGenerator_126", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "horizontal_deployment", 
            ResManager.loadKDString("横向展开", "WordReportGenerator_127", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "lessons_learned", 
            ResManager.loadKDString("经验教训", "WordReportGenerator_53", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "best_practice", 
            ResManager.loadKDString("最佳实践", "WordReportGenerator_54", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "key_findings", 
            ResManager.loadKDString("关键发现", "WordReportGenerator_52", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "improvement_suggestions", 
            ResManager.loadKDString("改进建议", "WordReportGenerator_55", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "team_members", 
            ResManager.loadKDString("团队成员", "WordReportGenerator_50", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "team_leader", 
            ResManager.loadKDString("团队负责人", "WordReportGenerator_128", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "champion", 
            ResManager.loadKDString("推进人", "WordReportGenerator_129", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "sponsor", 
            ResManager.loadKDString("发起人", "WordReportGenerator_130", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "role", 
            ResManager.loadKDString("角色", "WordReportGenerator_131", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "contact", 
            ResManager.loadKDString("联系方式", "WordReportGenerator_132", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "problem_statement", 
            ResManager.loadKDString("问题陈述", "WordReportGenerator_133", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "problem_description", 
            ResManager.loadKDString("问题描述", "WordReportGenerator_134", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "customer", 
            ResManager.loadKDString("客户", "WordReportGenerator_135", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "customer_name", 
            ResManager.loadKDString("客户名称", "WordReportGenerator_136", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "part_number", 
            ResManager.loadKDString("零件号", "WordReportGenerator_137", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "part_name", 
            ResManager.loadKDString("零件名称", "WordReportGenerator_138", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "batch_number", 
            ResManager.loadKDString("批次号", "WordReportGenerator_139", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "serial_number", 
            ResManager.loadKDString("序列号", "WordReportGenerator_140", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "quantity", 
            ResManager.loadKDString("数量", "WordReportGenerator_141", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_rate", 
            ResManager.loadKDString("缺陷率", "WordReportGenerator_142", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "sample", 
            ResManager.loadKDString("样本", "WordReportGenerator_143", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "inspection", 
            ResManager.loadKDString("检验", "WordReportGenerator_144", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "inspector", 
            ResManager.loadKDString("检验员", "WordReportGenerator_145", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "date", 
            ResManager.loadKDString("日期", "WordReportGenerator_146", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "time", 
            ResManager.loadKDString("时间", "WordReportGenerator_147", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "shift", 
            ResManager.loadKDString("班次", "WordReportGenerator_148", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "line", 
            ResManager.loadKDString("产线", "WordReportGenerator_149", "qmc-pqt-8dcore", new Object[0]));
        // "machine" reuses WordReportGenerator_150, the ID behind the "equipment" and "equipment
        // failure" values in valueMap.
        this.labelMap.put(
            "machine", 
            ResManager.loadKDString("设备", "WordReportGenerator_150", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "material", 
            ResManager.loadKDString("材料", "WordReportGenerator_151", "qmc-pqt-8dcore", new Object[0]));
        // Here "process" is a field key labelled with WordReportGenerator_152, which is distinct
        // from the valueMap entry for a "process" value.
        this.labelMap.put(
            "process", 
            ResManager.loadKDString("工序", "WordReportGenerator_152", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "operation", 
            ResManager.loadKDString("操作", "WordReportGenerator_153", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "operator", 
            ResManager.loadKDString("操作员", "WordReportGenerator_154", "qmc-pqt-8dcore", new Object[0]));

        // "records" is the second spelling in the production-records row of D3_FIELD_ORDER. It
        // gets its own generic label rather than the production-records one.
        this.labelMap.put(
            "records", 
            ResManager.loadKDString("记录", "WordReportGenerator_155", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "maintenance_summary", 
            ResManager.loadKDString("维修记录小结", "WordReportGenerator_316", "qmc-pqt-8dcore", new Object[0]));
        // "production_summary" and "production_records" are the first keys of the first two
        // D3_FIELD_ORDER rows. "maintenance_summary" heads the third row.
        this.labelMap.put(
            "production_records", 
            ResManager.loadKDString("生产记录确认", "WordReportGenerator_317", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "production_summary", 
            ResManager.loadKDString("生产记录摘要", "WordReportGenerator_318", "qmc-pqt-8dcore", new Object[0]));
        // "modify_trace", "modifyTrace" and "ModifyTrace" are three separate keys sharing resource
        // WordReportGenerator_157. Exact matching means each casing would otherwise fall through
        // without a label.
        this.labelMap.put(
            "modify_trace", 
            ResManager.loadKDString("修改记录", "WordReportGenerator_157", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "modifyTrace", 
            ResManager.loadKDString("修改记录", "WordReportGenerator_157", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "ModifyTrace", 
            ResManager.loadKDString("修改记录", "WordReportGenerator_157", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "order_no", 
            ResManager.loadKDString("工单号", "WordReportGenerator_158", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "serial_batch", 
            ResManager.loadKDString("序列批次", "WordReportGenerator_159", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "operation_time", 
            ResManager.loadKDString("操作时间", "WordReportGenerator_160", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "has_anomaly", 
            ResManager.loadKDString("是否异常", "WordReportGenerator_161", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_code", 
            ResManager.loadKDString("内部产品编码", "WordReportGenerator_162", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "prev_process", 
            ResManager.loadKDString("上道工序", "WordReportGenerator_163", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "workstation", 
            ResManager.loadKDString("工位", "WordReportGenerator_164", "qmc-pqt-8dcore", new Object[0]));
        // "maintenance" is an alternative spelling in the maintenance-summary row of
        // D3_FIELD_ORDER, but its label (WordReportGenerator_165) differs from that of
        // "maintenance_summary".
        this.labelMap.put(
            "maintenance", 
            ResManager.loadKDString("维修", "WordReportGenerator_165", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "order", 
            ResManager.loadKDString("工单", "WordReportGenerator_166", "qmc-pqt-8dcore", new Object[0]));

        this.labelMap.put(
            "customer_part_number", 
            ResManager.loadKDString("客户产品料号", "WordReportGenerator_400", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "product_model", 
            ResManager.loadKDString("规格型号", "WordReportGenerator_401", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_name", 
            ResManager.loadKDString("缺陷名称", "WordReportGenerator_402", "qmc-pqt-8dcore", new Object[0]));
        this.labelMap.put(
            "defect_detail", 
            ResManager.loadKDString("具体问题", "WordReportGenerator_403", "qmc-pqt-8dcore", new Object[0]));
        // "maintenance_records" heads the fourth D3_FIELD_ORDER row.
        this.labelMap.put(
            "maintenance_records", 
            ResManager.loadKDString("维修记录", "WordReportGenerator_404", "qmc-pqt-8dcore", new Object[0]));
        // "validation_data" heads the last D3_FIELD_ORDER row. With the entries above, the first
        // key of every D3_FIELD_ORDER row has a label in this map. The camelCase alternatives in
        // those rows, such as "productionRecords", have none.
        this.labelMap.put(
            "validation_data", 
            ResManager.loadKDString("验证数据", "WordReportGenerator_validation_data", "qmc-pqt-8dcore", new Object[0]));
    }
}
