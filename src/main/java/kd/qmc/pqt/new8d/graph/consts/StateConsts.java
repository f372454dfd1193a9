/*
 * Names the keys under which graph nodes store and read values in the shared workflow state.
 * Common keys such as user input, session, locale and attachments come first, then the intent
 * action values, then per-stage keys for D0 to D8, the export sub-graph, the LW summary and the D0
 * case cache. Most stages repeat one set: a human feedback message, a data result, a
 * confirm-intent result and an enhanced query. MODIFY, whose value is "modify_return", names a
 * nested map read with the MODIFY_DATA, MODIFY_STAGE, MODIFY_STATUS, MODIFY_MESSAGE and
 * MODIFY_WARNING sub-keys. D8_LW_HUMAN_FEEDBACK_MESSAGE holds "lw_summary_human_feedback_message",
 * not a d8 key. kbCaseReferenceKey builds stage keys from a stage name.
 */
package kd.qmc.pqt.new8d.graph.consts;

/**
 * 状态常量定义类
 * <p>
 * 定义了 8D 工作流图中使用的所有状态字段名称。
 * 这些常量用于在图状态中保存和检索各个节点的输出数据。
 * <p>
 * 以8D为单位组织常量，每个8D有独立的状态字段。
 */
public class StateConsts {

    /**
     * A private constructor blocks instantiation from outside; the class is used only through its
     * static fields.
     */
    private StateConsts() {
        // Throwing also stops construction through reflection, which could otherwise get past the
        // private modifier.
        throw new UnsupportedOperationException("Constant classes are not allowed to be instantiated.");
    }

    // ============================================================================
    // 公共状态常量
    // ============================================================================

    /** 用户输入消息 */
    public static final String USER_INPUT = "user_input";

    /** 消息列表 */
    public static final String MESSAGES = "messages";

    /** 输入参数对象 */
    public static final String INPUT = "input";

    /** 会话ID */
    public static final String SESSION_ID = "session_id";

    /** 许可类型 */
    public static final String LICENSE_TYPE = "license_type";

    /** 响应 */
    public static final String RESPONSE = "response";

    /** 人工反馈动作 */
    public static final String HUMAN_FEEDBACK = "human_feedback";

    /** 用户语言环境 */
    public static final String USER_LOCALE = "user_locale";

    /** 下一个执行节点 */
    public static final String NEXT_NODE_ID = "next_node_id";

    /** 总结是否需要修改 */
    public static final String MODIFY = "modify_return";

    /**
     * 子map key：data
     */
    public static final String MODIFY_DATA = "data";

    /**
     * 子map key：执行阶段
     */
    public static final String MODIFY_STAGE = "stage";

    /**
     * 子map key：执行状态
     */
    public static final String MODIFY_STATUS = "status";

    /**
     * 子map key：执行信息
     */
    public static final String MODIFY_MESSAGE = "message";

    /**
     * 子map key：警告信息
     */
    public static final String MODIFY_WARNING = "warning";

    /** 附件处理状态 */
    public static final String ATTACHMENT_PROCESS_STATUS = "attachment_process_status";

    /** 附件处理错误信息 */
    public static final String ATTACHMENT_ERROR_MESSAGE = "attachment_error_message";

    /** 附件上下文 */
    public static final String ATTACHMENT_CONTEXT = "attachment_context";

    /** 当前轮次的附件ID 列表 */
    public static final String ATTACHMENT_IDS = "attachment_ids";

    /** 累积附件ID 列表（跨轮次累积） */
    public static final String ACCUMULATED_ATTACHMENT_IDS = "accumulated_attachment_ids";

    /** 累积附件内容 Map（跨轮次累积） */
    public static final String ACCUMULATED_ATTACHMENT_CONTENT = "accumulated_attachment_content";

    /** 附件预分析结果 */
    @Deprecated
    public static final String ATTACHMENT_PRE_RESULT = "attachment_pre_result";

    /** 当前8D阶段 */
    public static final String CURRENT_D_STEP = "current_d_step";

    /** 当前操作的明细项序号 */
    public static final String CURRENT_ITEM_NUMBER = "current_item_number";

    /** 意图识别 */
    public static final String INTENT_RECOGNITION_STATUS = "intent_recognition_status";

    // ============================================================================
    // 意图常量
    // ============================================================================
    public static final String ACTION_CONFIRM = "confirm";
    /**
     * With ACTION_CONFIRM above, these four are intent action values rather than state keys:
     * confirm, cancel, unknown and modify.
     */
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_UNKNOWN = "unknown";
    /**
     * ACTION_MODIFY is "modify", while the MODIFY state key is "modify_return", so the two cannot
     * be swapped for each other.
     */
    public static final String ACTION_MODIFY = "modify";

    // ============================================================================
    // D0 阶段状态常量 - 意图识别子图
    // ============================================================================
    /** D0人机回圈消息(包含意图识别结果) */
    public static final String D0_HUMAN_FEEDBACK_MESSAGE = "d0_human_feedback_message";

    /** D0特征 */
    public static final String D0_INTENT = "d0_intent";

    /** D0生成总结 */
    public static final String D0_PROBLEM_SUMMARY = "d0_problem_summary";

    /** D0意图确认结果 */
    public static final String D0_CONFIRM_INTENT = "d0_confirm_intent";

    /** D0意图确认后的增强query */
    public static final String D0_ENHANCED_QUERY = "d0_enhanced_query";

    /** D0上一次意图确认的反馈信息 */
    public static final String D0_PREVIOUS_FEEDBACK = "d0_previous_feedback";

    /** D0知识库查询结果 */
    public static final String D0_KB_QUERY_RESULT = "d0_kb_query_result";

    /** D0知识库重写后的query */
    public static final String D0_KB_REWRITTEN_QUERY = "d0_kb_rewritten_query";

    /** D0知识库案例JSON数组 */
    public static final String D0_KB_CASES_JSON = "d0_kb_cases_json";

    /** D0知识库人机交互反馈消息 */
    public static final String D0_KB_FEEDBACK_MESSAGE = "d0_kb_feedback_message";

    /** 已选择的知识库案例数据列表 */
    public static final String SELECTED_KNOWLEDGE_CASES = "selected_knowledge_cases";

    /** 已选择的知识库案例ID列表 */
    public static final String SELECTED_KNOWLEDGE_CASE_IDS = "selected_knowledge_case_ids";

    /** D0用户跳过知识库案例阶段标志 */
    public static final String D0_USER_SKIP_KB_CASES = "d0_user_skip_kb_cases";

    /** D0可用方法列表JSON */
    public static final String D0_AVAILABLE_METHODS = "d0_available_methods";

    /** D0选中的分析方法JSON */
    public static final String D0_SELECTED_METHOD = "d0_selected_method";

    /** D0 方法/模板上下文快照 */
    public static final String D0_METHOD_CONTEXT = "d0_method_context";

    /** D0用户选择的案例ID */
    public static final String SELECTED_CASE_ID       = "selected_case_id";
    /** D0用户选择的分析模式 */
    public static final String KB_ANALYSIS_MODE       = "kb_analysis_mode";

    /** D0案例选中后的方法展示提示消息 */
    public static final String D0_CASE_METHOD_DISPLAY_MESSAGE = "d0_case_method_display_message";

    /** D0模式选择人机交互消息 */
    public static final String D0_MODE_SELECT_MESSAGE = "d0_mode_select_message";

    /** D0方法选择人机交互消息 */
    public static final String D0_METHOD_SELECT_MESSAGE = "d0_method_select_message";

    /** D0知识库反馈选项数据JSON */
    public static final String D0_KB_FEEDBACK_OPTIONS_JSON = "d0_kb_feedback_options_json";

    /** D0知识库选择意图JSON */
    public static final String D0_KB_SELECTION_INTENT_JSON = "d0_kb_selection_intent_json";

    /** D0方法选择路由结果JSON */
    public static final String D0_METHOD_ROUTE = "d0_method_route";

    /** D0方法匹配路由结果JSON */
    public static final String D0_METHOD_MATCH_ROUTE = "d0_method_match_route";

    /** D0生成的完整报告JSON */
    public static final String D0_GENERATED_FULL_REPORT = "d0_generated_full_report";

    // ============================================================================
    // D1 阶段状态常量 - 成立小组子图
    // ============================================================================
    /** D1人机回圈消息(包含意图识别结果) */
    public static final String D1_HUMAN_FEEDBACK_MESSAGE = "d1_human_feedback_message";

    /** D1小组数据 */
    public static final String D1_TEAM_DATA = "d1_team_data";

    /** D1生成总结 */
    public static final String D1_DATA = "d1_data";

    /** D1意图确认结果 */
    public static final String D1_CONFIRM_INTENT = "d1_confirm_intent";

    /** D1意图确认后的增强query */
    public static final String D1_ENHANCED_QUERY = "d1_enhanced_query";

    // ============================================================================
    // D2 阶段状态常量 - 问题描述子图
    // ============================================================================
    /** D2人机回圈消息(包含意图识别结果) */
    public static final String D2_HUMAN_FEEDBACK_MESSAGE = "d2_human_feedback_message";

    /** D2意图确认结果 */
    public static final String D2_CONFIRM_INTENT = "d2_confirm_intent";

    /** D2问题描述 */
    public static final String D2_DATA = "d2_data";

    // ============================================================================
    // D3 阶段状态常量 - 临时措施子图
    // ============================================================================
    /** D3人机回圈消息(包含意图识别结果) */
    public static final String D3_HUMAN_FEEDBACK_MESSAGE = "d3_human_feedback_message";

    /** D3筛选条件 */
    public static final String D3_FILTER_CONDITION = "d3_filter_condition";

    /** D3分析方向 */
    public static final String D3_ANALYSIS_DIRECTION = "d3_analysis_direction";

    /** D3流程路线数据结果 */
    public static final String D3_PROCESS_ROUTE_DATA = "d3_process_route_data";

    /** D3 MES质量数据结果 */
    public static final String D3_MES_DATA = "d3_mes_data";

    /** D3维修记录数据结果 */
    public static final String D3_REPAIR_RECORD_DATA = "d3_repair_record_data";

    /** D3风险评估风险产品数据结果 */
    public static final String D3_RISK_PRODUCT_DATA = "d3_risk_product_data";

    /** D3在途库存数据结果 */
    public static final String D3_SHIPMENT_DATA = "d3_shipment_data";

    /** D3整合数据 */
    public static final String D3_DATA = "d3_data";

    /** D3意图确认结果 */
    public static final String D3_CONFIRM_INTENT = "d3_confirm_intent";

    /** D3意图确认后的增强query */
    public static final String D3_ENHANCED_QUERY = "d3_enhanced_query";

    // ============================================================================
    // D4 阶段状态常量 - 根本原因分析
    // ============================================================================

    /** D4人机回圈消息(包含意图识别结果) */
    public static final String D4_HUMAN_FEEDBACK_MESSAGE = "d4_human_feedback_message";

    /** D4数据结果 */
    public static final String D4_DATA = "d4_data";

    /** D4根本原因生成 */
    public static final String D4_ROOT_CAUSE_ANALYSIS = "d4_root_cause_analysis";

    /** D4意图确认结果 */
    public static final String D4_CONFIRM_INTENT = "d4_confirm_intent";

    /** D4意图确认后的增强query */
    public static final String D4_ENHANCED_QUERY = "d4_enhanced_query";

    /** D4 知识库参考案例 */
    public static final String D4_KB_CASE_REFERENCE = "d4_kb_case_reference";

    // ============================================================================
    // D5 阶段状态常量 - 永久纠正措施
    // ============================================================================
    /** D5数据结果  */
    public static final String D5_DATA = "d5_data";

    /** D5人机回圈消息(包含意图识别结果) */
    public static final String D5_HUMAN_FEEDBACK_MESSAGE = "d5_human_feedback_message";

    /** D5 实施计划 */
    public static final String D5_IMPLEMENTATION_PLAN = "d5_implementation_plan";

    /** D5意图确认结果 */
    public static final String D5_CONFIRM_INTENT = "d5_confirm_intent";

    /** D5意图确认后的增强query */
    public static final String D5_ENHANCED_QUERY = "d5_enhanced_query";

    /** D5 知识库参考案例 */
    public static final String D5_KB_CASE_REFERENCE = "d5_kb_case_reference";

    // ============================================================================
    // D6 阶段状态常量 - 验证有效性
    // ============================================================================
    /** D6人机回圈消息(包含意图识别结果) */
    public static final String D6_HUMAN_FEEDBACK_MESSAGE = "d6_human_feedback_message";

    /** D6数据结果 */
    public static final String D6_DATA = "d6_data";

    /** D6意图确认结果 */
    public static final String D6_CONFIRM_INTENT = "d6_confirm_intent";

    /** D6意图确认后的增强query */
    public static final String D6_ENHANCED_QUERY = "d6_enhanced_query";

    // ============================================================================
    // D7 阶段状态常量 - 预防纠正措施
    // ============================================================================
    /** D7人机回圈消息(包含意图识别结果) */
    public static final String D7_HUMAN_FEEDBACK_MESSAGE = "d7_human_feedback_message";

    /** D7数据结果 */
    public static final String D7_DATA = "d7_data";

    /** D7意图确认结果 */
    public static final String D7_CONFIRM_INTENT = "d7_confirm_intent";

    /** D7意图确认后的增强query */
    public static final String D7_ENHANCED_QUERY = "d7_enhanced_query";

    /** D7 知识库参考案例 */
    public static final String D7_KB_CASE_REFERENCE = "d7_kb_case_reference";

    // ============================================================================
    // D8 阶段状态常量 - 成功总结
    // ============================================================================
    /** D8数据结果 */
    public static final String D8_DATA = "d8_data";

    /** D8人机回圈消息(包含意图识别结果) */
    public static final String D8_HUMAN_FEEDBACK_MESSAGE = "d8_human_feedback_message";

    /** D8意图确认结果 */
    public static final String D8_CONFIRM_INTENT = "d8_confirm_intent";

    /** D8意图确认后的增强query */
    public static final String D8_ENHANCED_QUERY = "d8_enhanced_query";

    // ============================================================================
    // 导出子图状态常量
    // ============================================================================
    /** 导出格式 */
    public static final String EXPORT_FORMAT = "export_format";

    /** 导出文件路径 */
    public static final String EXPORT_FILE_PATH = "export_file_path";

    /** 导出报告数据 */
    public static final String EXPORT_REPORT_DATA = "export_report_data";

    /** 导出渲染后的结构化内容 */
    public static final String EXPORT_RENDERED_CONTENT = "export_rendered_content";

    /** 导出文件名 */
    public static final String EXPORT_FILE_NAME = "export_file_name";

    /** 导出内容 */
    public static final String EXPORT_CONTENT = "export_content";

    // ============================================================================
    // LW 三条线总结子图状态常量
    // ============================================================================
    /** LW总结人机回圈消息(包含意图识别结果) */
    public static final String D8_LW_HUMAN_FEEDBACK_MESSAGE = "lw_summary_human_feedback_message";

    // ============================================================================
    // D0 知识库案例缓存相关状态常量
    // ============================================================================

    /** D0知识库案例缓存校验结果 */
    public static final String D0_KB_CACHE_ROUTE = "d0_kb_cache_route";

    /** D0附件分段后的文档片段列表 */
    public static final String D0_DOCUMENT_SEGMENTS = "d0_document_segments";

    /** D0并行结构化返回的结构化案例数据 */
    public static final String D0_STRUCTURED_CASE_DATA = "d0_structured_case_data";

    /** D0结构化返回的原始知识库案例列表 */
    public static final String D0_RAW_KNOWLEDGE_CASES = "d0_raw_knowledge_cases";

    /**
     * 根据阶段名称生成知识库案例引用键。
     *
     * <p>约定：阶段名转为小写，拼接 {@code _kb_case_reference}。
     * 例如：
     * <ul>
     *     <li>{@code D5} -> {@code d5_kb_case_reference}</li>
     *     <li>{@code D7} -> {@code d7_kb_case_reference}</li>
     * </ul>
     *
     * @param stage 阶段名（如 D5, D7）
     * @return 对应的状态键
     */
    public static String kbCaseReferenceKey(String stage) {
        // Derives a key from a stage name: "D4" gives "d4_kb_case_reference", equal to
        // D4_KB_CASE_REFERENCE, and likewise for D5 and D7, so derived and named keys address the
        // same state entry. Any stage string is accepted, so "D2" yields "d2_kb_case_reference",
        // which has no named constant. A null stage throws NullPointerException.
        return stage.toLowerCase() + "_kb_case_reference";
    }
}
