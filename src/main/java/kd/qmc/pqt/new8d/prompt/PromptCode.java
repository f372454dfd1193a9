/*
 * Enumerates the keys under which prompt texts are stored, and each constant carries a code string
 * identical to its own name. PromptServiceImpl reads getCode() and matches it against the number
 * field of enabled pqt_prompt records. One constant therefore selects both the system and the user
 * prompt of the same record, and the caller chooses which column to read. Adding a constant makes
 * a prompt reachable only once a record with that exact number exists. Changing a code string
 * turns its lookups into the empty-string fallback without any error.
 */
package kd.qmc.pqt.new8d.prompt;

/**
 * 提示词编码枚举
 */
public enum PromptCode {
    /** 附件OCR识别提示词 */
    ATTACHMENT_OCR("ATTACHMENT_OCR"),
    /** 批量附件OCR识别提示词 */
    ATTACHMENT_BATCH_OCR("ATTACHMENT_BATCH_OCR"),
    /** 多附件图像合并视觉识别提示词 */
    ATTACHMENT_MERGE("ATTACHMENT_MERGE"),
    /** 附件意图识别提示词 */
    ATTACHMENT_INTENT_RECOGNITION("ATTACHMENT_INTENT_RECOGNITION"),

    /** 推荐问题生成提示词 */
    RECOMMEND_QUESTIONS("RECOMMEND_QUESTIONS"),

    /** D0问题相关性判断提示词 */
    D0_PROBLEM_RELEVANCE_JUDGMENT("D0_PROBLEM_RELEVANCE_JUDGMENT"),
    /** D0提取问题摘要提示词 */
    D0_EXTRACT_PROBLEM_SUMMARY("D0_EXTRACT_PROBLEM_SUMMARY"),

    /** D1组建团队提示词 */
    D1_TEAM_FORMATION("D1_TEAM_FORMATION"),
    /**
     * Its code string is also the lookup key, so it must equal the number of its pqt_prompt record
     * character for character; a mismatch yields an empty prompt rather than an exception.
     */
    D1_TEAM_MODIFICATION("D1_TEAM_MODIFICATION"),

    /** D2标准化问题描述提示词 */
    D2_STANDARDIZE_PROBLEM_DESC("D2_STANDARDIZE_PROBLEM_DESC"),
    /** D2问题修改提示词 */
    D2_PROBLEM_MODIFICATION("D2_PROBLEM_MODIFICATION"),
    /** D2标准化问题描述提示词（React Agent） */
    D2_STANDARDIZE_PROBLEM_DESC_REACT("D2_STANDARDIZE_PROBLEM_DESC_REACT"),

    /** D3临时遏制措施提示词 */
    D3_INTERIM_CONTAINMENT_ACTIONS("D3_INTERIM_CONTAINMENT_ACTIONS"),

    /** D4风险点分析提示词 */
    D4_RISK_CHECKPOINTS_ANALYSIS("D4_RISK_CHECKPOINTS_ANALYSIS"),
    /** D4鱼骨图工具提示词 */
    D4_FISHBONE_TOOL("D4_FISHBONE_TOOL"),
    /** D4五why工具提示词 */
    D4_FIVE_WHY_TOOL("D4_FIVE_WHY_TOOL"),
    /** D4故障树工具提示词 */
    D4_FTA_TOOL("D4_FTA_TOOL"),
    /** D4风险检查点工具提示词 */
    D4_RISK_CHECKPOINTS_TOOL("D4_RISK_CHECKPOINTS_TOOL"),
    /** D4根本原因分析提示词 */
    D4_ROOT_CAUSE_ANALYSIS("D4_ROOT_CAUSE_ANALYSIS"),
    /** D4根本原因分析提示词（React Agent） */
    D4_ROOT_CAUSE_ANALYSIS_REACT("D4_ROOT_CAUSE_ANALYSIS_REACT"),

    /** D5永久纠正措施方案生成提示词 */
    D5_PERMANENT_CORRECTIVE_ACTIONS("D5_PERMANENT_CORRECTIVE_ACTIONS"),
    /** D5一键自动反馈提示词 */
    D5_ONE_STEP_AUTO_FEEDBACK("D5_ONE_STEP_AUTO_FEEDBACK"),
    /** D5永久纠正措施方案生成提示词（React Agent） */
    D5_PERMANENT_CORRECTIVE_ACTIONS_REACT("D5_PERMANENT_CORRECTIVE_ACTIONS_REACT"),
    /** D5永久纠正措施工具提示词 */
    D5_PERMANENT_CORRECTIVE_ACTIONS_TOOL("D5_PERMANENT_CORRECTIVE_ACTIONS_TOOL"),

    /** D6验证有效性方法方案提示词 */
    D6_VERIFICATION_OF_EFFECTIVENESS("D6_VERIFICATION_OF_EFFECTIVENESS"),

    /** D7预防措施优化提示词 */
    D7_PREVENTIVE_ACTIONS("D7_PREVENTIVE_ACTIONS"),
    /** D7预防措施优化提示词（工具式） */
    D7_PREVENTIVE_ACTIONS_TOOL("D7_PREVENTIVE_ACTIONS_TOOL"),
    /** D7预防措施优化提示词（React Agent） */
    D7_PREVENTIVE_ACTIONS_REACT("D7_PREVENTIVE_ACTIONS_REACT"),

    /** D8团队认可提示词 */
    D8_TEAM_RECOGNITION("D8_TEAM_RECOGNITION"),

    /** D0意图识别提示词 */
    D0_INTENT_RECOGNITION("D0_INTENT_RECOGNITION"),
    /** D1意图识别提示词 */
    D1_INTENT_RECOGNITION("D1_INTENT_RECOGNITION"),
    /** D2意图识别提示词 */
    D2_INTENT_RECOGNITION("D2_INTENT_RECOGNITION"),
    /** D3意图识别提示词 */
    D3_INTENT_RECOGNITION("D3_INTENT_RECOGNITION"),
    /** D4意图识别提示词 */
    D4_INTENT_RECOGNITION("D4_INTENT_RECOGNITION"),
    /** D5意图识别提示词 */
    D5_INTENT_RECOGNITION("D5_INTENT_RECOGNITION"),
    /** D6意图识别提示词 */
    D6_INTENT_RECOGNITION("D6_INTENT_RECOGNITION"),
    /** D7意图识别提示词 */
    D7_INTENT_RECOGNITION("D7_INTENT_RECOGNITION"),
    /** D8意图识别提示词 */
    D8_INTENT_RECOGNITION("D8_INTENT_RECOGNITION"),

    /** D8修改小组成员提示词 */
    D8_TEAM_RECOGNITION_MODIFICATION("D8_TEAM_RECOGNITION_MODIFICATION"),

    /**
     * Like every constant here, the code repeats the constant name exactly, so getCode() and
     * name() give the same text, for example "LIGHTWEIGHT_SUMMARY" for both.
     */
    LIGHTWEIGHT_SUMMARY("LIGHTWEIGHT_SUMMARY"),

    /**
     * This is a separate code from LIGHTWEIGHT_SUMMARY, so its prompts come from a different
     * pqt_prompt record that is enabled and versioned on its own.
     */
    LIGHTWEIGHT_SUMMARY_MODIFICATION("LIGHTWEIGHT_SUMMARY_MODIFICATION"),

    /** D0方法驱动式AI生成（单方法） */
    D0_METHOD_DRIVEN_GENERATE("D0_METHOD_DRIVEN_GENERATE"),
    /** D0方法驱动式AI多方法推荐生成 */
    D0_METHOD_DRIVEN_GENERATE_MULTI("D0_METHOD_DRIVEN_GENERATE_MULTI"),
    /** D0方法模板格式意图识别 */
    D0_METHOD_FORMAT_TEMPLATE("D0_METHOD_FORMAT_TEMPLATE"),

    /** 8D报告文档上传解析 */
    PARSE_8D_DOCUMENT("PARSE_8D_DOCUMENT"),

    /** 知识库案例入库-AI自动结构化 */
    KB_CASE_STRUCTURING("KB_CASE_STRUCTURING"),

    /** D0 案例方法展示（建议分析方法） */
    D0_CASE_METHOD_DISPLAY("D0_CASE_METHOD_DISPLAY"),

    /** D0 模式选择 */
    D0_MODE_SELECT("D0_MODE_SELECT"),

    /** D0 知识库搜索关键词改写 */
    D0_KB_QUERY_REWRITE("D0_KB_QUERY_REWRITE"),

    /** D0 知识库展示 */
    D0_KB_DISPLAY("D0_KB_DISPLAY"),

    /** D0 案例反馈选项生成 */
    D0_KB_FEEDBACK_OPTIONS("D0_KB_FEEDBACK_OPTIONS"),

    /** D0 知识库案例选择意图识别 */
    D0_KB_SELECTION_INTENT("D0_KB_SELECTION_INTENT"),

    /** D0 方法模板匹配（案例 → 方法） */
    D0_METHOD_MATCH("D0_METHOD_MATCH"),

    /** D0 方法匹配结果展示 */
    D0_METHOD_SELECT_DISPLAY("D0_METHOD_SELECT_DISPLAY"),

    /** 知识库案例入库 - D1团队组建结构化 */
    KB_D1_STRUCTURING("KB_D1_STRUCTURING"),

    /** 知识库案例入库 - D2问题描述结构化 */
    KB_D2_STRUCTURING("KB_D2_STRUCTURING"),

    /** 知识库案例入库 - D3临时纠正措施结构化 */
    KB_D3_STRUCTURING("KB_D3_STRUCTURING"),

    /** 知识库案例入库 - D4根本原因分析结构化 */
    KB_D4_STRUCTURING("KB_D4_STRUCTURING"),

    /** 知识库案例入库 - D5永久纠正措施结构化 */
    KB_D5_STRUCTURING("KB_D5_STRUCTURING"),

    /** 知识库案例入库 - D6效果验证结构化 */
    KB_D6_STRUCTURING("KB_D6_STRUCTURING"),

    /** 知识库案例入库 - D7预防措施结构化 */
    KB_D7_STRUCTURING("KB_D7_STRUCTURING"),

    /** 知识库案例入库 - D8团队认可与总结结构化 */
    KB_D8_STRUCTURING("KB_D8_STRUCTURING"),

    /** 知识库案例入库 - 报告关系/下游等级结构化 */
    KB_REPORT_META_STRUCTURING("KB_REPORT_META_STRUCTURING");

    /**
     * 编码
     */
    private final String code;

    /**
     * Enum constructors run once per constant when the class loads, and the final field holds an
     * immutable String, so the code can be read from any thread without synchronization.
     */
    PromptCode(String code) {
        // No constant listed here passes null or a blank string, so the null and blank checks in
        // PromptServiceImpl.getPrompt never fire for these values.
        this.code = code;
    }

    /**
     * 获取提示词编码
     * 
     * @return 提示词编码
     */
    public String getCode() {
        // Returns the stored string unchanged; the service uses it as the query value and, with a
        // suffix appended, in its not-found log message.
        return code;
    }
}
