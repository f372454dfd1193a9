/*
 * Holds the string identifiers of the nodes in the 8D workflow graph, grouped by stage from D0 to
 * D8, then the export sub-graph and the LW three-line summary sub-graph, with three more D0 ids at
 * the end. Each value is its constant's name in lowercase, for example D3_MES_DATA is
 * "d3_mes_data". Most stages repeat one shape: a node that generates or extracts content, a
 * display node, a human feedback node, a confirm-intent node and often an update node, and D4, D5
 * and D7 each add a knowledge-base query node. Several values equal state keys in StateConsts,
 * such as "d0_confirm_intent" and "d3_mes_data". Nothing checks that the values are unique, so a
 * repeated value silently makes two constants equal.
 */
package kd.qmc.pqt.new8d.graph.consts;

/**
 * 节点常量定义类
 * <p>
 * 定义了 8D 工作流图中所有节点的标识符。 节点ID采用 "D阶段_功能描述" 的命名规范。
 */
public class NodeConsts {

    /**
     * A private constructor blocks instantiation from outside; the class is used only through its
     * static fields.
     */
    private NodeConsts() {
        // Throwing also stops construction through reflection, which could otherwise get past the
        // private modifier.
        throw new UnsupportedOperationException("Constant classes are not allowed to be instantiated.");
    }

    // ============================================================================
    // D0 阶段节点 - 意图识别子图
    // ============================================================================
    /** D0意图识别节点 */
    public static final String D0_INTENT_RECOGNITION = "d0_intent_recognition";

    /** D0总结问题描述节点 */
    public static final String D0_SUMMARY_PROBLEM_DESC = "d0_summary_problem_desc";

    /** D0展示总结 */
    public static final String D0_SHOW_SUMMARY = "d0_show_summary";

    /** D0人机回圈节点（包含意图识别） */
    public static final String D0_HUMAN_FEEDBACK = "d0_human_feedback";

    /** D0意图确认节点 */
    public static final String D0_CONFIRM_INTENT = "d0_confirm_intent";

    // D0附件处理相关
    /** 附件解析检查节点 */
    public static final String D0_ATTACHMENT_PROCESS = "d0_attachment_process";

    /** D0附件解析失败处理节点 */
    public static final String D0_ATTACHMENT_FAILED = "d0_attachment_failed";

    // D0 知识库相关节点
    /** D0知识库查询节点 */
    public static final String D0_KB_QUERY = "d0_kb_query";

    /** D0知识库查询反馈节点 */
    public static final String D0_KB_FEEDBACK = "d0_kb_feedback";

    /** D0知识库结果解析节点 */
    public static final String D0_KB_PARSE = "d0_kb_parse";

    /** D0知识库选择意图识别节点 */
    public static final String D0_KB_SELECTION_INTENT = "d0_kb_selection_intent";

    /** D0知识库结果展示节点 */
    public static final String D0_KB_DISPLAY = "d0_kb_display";

    /** D0知识库无结果节点 */
    public static final String D0_KB_NO_RESULTS = "d0_kb_no_results";

    // D0 方法选择相关节点
    /** D0方法列表加载节点 */
    public static final String D0_METHOD_LOAD = "d0_method_load";

    /** D0方法匹配节点 */
    public static final String D0_METHOD_MATCH = "d0_method_match";

    /** D0方法选择反馈节点 */
    public static final String D0_METHOD_SELECT = "d0_method_select";

    /** D0方法选择意图解析节点 */
    public static final String D0_METHOD_PARSE = "d0_method_parse";

    /** D0方法驱动报告生成节点 */
    public static final String D0_METHOD_DRIVEN_GENERATE = "d0_method_driven_generate";

    /** D0案例选中后驱动方法展示节点 */
    public static final String D0_CASE_METHOD_DISPLAY = "d0_case_method_display";

    /** D0模式选择反馈节点 */
    public static final String D0_MODE_SELECT_FEEDBACK = "d0_mode_select_feedback";

    /** D0模式选择意图解析节点 */
    public static final String D0_MODE_PARSE = "d0_mode_parse";

    /** D0清理节点（清除D0各阶段的状态字段） */
    public static final String D0_CLEANUP = "d0_cleanup";

    // ============================================================================
    // D1 阶段节点 - 成立小组子图
    // ============================================================================
    /** D1获取小组数据节点 */
    public static final String D1_FETCH_TEAM = "d1_fetch_team";

    /** D1智能推荐小组节点 */
    public static final String D1_TEAM_RECOMMEND = "d1_team_recommend";

    /** D1展示小组节点 */
    public static final String D1_SHOW_TEAM_MEMBERS = "d1_show_team_members";

    /** D1人机回圈节点（包含意图识别） */
    public static final String D1_HUMAN_FEEDBACK = "d1_human_feedback";

    /** D1意图确认节点 */
    public static final String D1_CONFIRM_INTENT = "d1_confirm_intent";

    /** D1更新小组节点 */
    public static final String D1_UPDATE_TEAM = "d1_update_team";

    // ============================================================================
    // D2 阶段节点 - 问题描述子图
    // ============================================================================
    /** D2问题描述节点 */
    public static final String D2_PROBLEM_EXTRACT = "d2_problem_extract";

    /** D2展示描述节点 */
    public static final String D2_DISPLAY = "d2_display";

    /** D2 人机回圈节点（包含意图识别） */
    public static final String D2_HUMAN_FEEDBACK = "d2_human_feedback";

    /** D2意图识别节点 */
    public static final String D2_INTENT_RECOGNITION = "d2_intent_recognition";

    /** D2更新描述节点 */
    public static final String D2_UPDATE_PROBLEM = "d2_update_problem";

    // ============================================================================
    // D3 阶段节点 - 临时措施子图
    // ============================================================================

    /** D3构建条件 */
    public static final String D3_BUILD_FILTER_CONDITION = "d3_build_filter_condition";

    /** D3展示数据节点 */
    public static final String D3_DISPLAY = "d3_display";

    /** D3流程路线节点 */
    public static final String D3_PROCESS_ROUTE_DATA = "d3_process_route_data";

    /** D3质量数据节点 */
    public static final String D3_MES_DATA = "d3_mes_data";

    /** D3维修记录节点 */
    public static final String D3_REPAIR_RECORD_DATA = "d3_repair_record_data";

    /** D3风险产品节点 */
    public static final String D3_RISK_PRODUCT_DATA = "d3_risk_product_data";

    /** D3在途库存节点 */
    public static final String D3_SHIPMENT_DATA = "d3_shipment_data";

    /** D3风险评估节点 */
    public static final String D3_RISK_ASSESSMENT = "d3_risk_assessment";

    /** D3人机回圈节点（包含意图识别） */
    public static final String D3_HUMAN_FEEDBACK = "d3_human_feedback";

    /** D3意图确认节点 */
    public static final String D3_CONFIRM_INTENT = "d3_confirm_intent";

    /** D3更新措施节点 */
    public static final String D3_UPDATE_MEASURE = "d3_update_measure";

    // ============================================================================
    // D4 阶段节点 - 根本原因分析
    // ============================================================================
    /** D4展示数据节点 */
    public static final String D4_DISPLAY = "d4_display";

    /** D4根因分析节点 */
    public static final String D4_ROOT_CAUSE_ANALYSIS = "d4_root_cause_analysis";

    /** D4人机回圈节点（包含意图识别） */
    public static final String D4_HUMAN_FEEDBACK = "d4_human_feedback";

    /** D4意图确认节点 */
    public static final String D4_CONFIRM_INTENT = "d4_confirm_intent";

    /** D4 知识库查询后生成参考案例 */
    public static final String D4_KB_QUERY = "d4_kb_query";

    // ============================================================================
    // D5 阶段节点 - 永久纠正措施
    // ============================================================================
    /** D5措施生成节点 */
    public static final String D5_CORRECTIVE_ACTIONS = "d5_corrective_actions";

    /** D5展示数据节点 */
    public static final String D5_DISPLAY = "d5_display";

    /** D5人机回圈节点（包含意图识别） */
    public static final String D5_HUMAN_FEEDBACK = "d5_human_feedback";

    /** D5意图确认节点 */
    public static final String D5_CONFIRM_INTENT = "d5_confirm_intent";

    /** D5措施更新节点 */
    public static final String D5_UPDATE_ACTIONS = "d5_update_actions";

    /** D5 知识库查询后生成参考案例 */
    public static final String D5_KB_QUERY = "d5_kb_query";

    // ============================================================================
    // D6 阶段节点 - 验证有效性
    // ============================================================================
    /** D6验证节点 */
    public static final String D6_VALIDATE_EFFECTIVENESS = "d6_validate_effectiveness";

    /** D6展示数据节点 */
    public static final String D6_DISPLAY = "d6_display";

    /** D6人机回圈节点（包含意图识别） */
    public static final String D6_HUMAN_FEEDBACK = "d6_human_feedback";

    /** D6意图确认节点 */
    public static final String D6_CONFIRM_INTENT = "d6_confirm_intent";

    /** D6验证数据更新节点 */
    public static final String D6_UPDATE_VALIDATION = "d6_update_validation";

    // ============================================================================
    // D7 阶段节点 - 预防纠正措施
    // ============================================================================
    /** D7措施生成节点 */
    public static final String D7_PREVENTION_PLAN = "d7_prevention_plan";

    /** D7展示数据节点 */
    public static final String D7_DISPLAY = "d7_display";

    /** D7人机回圈节点（包含意图识别） */
    public static final String D7_HUMAN_FEEDBACK = "d7_human_feedback";

    /** D7意图确认节点 */
    public static final String D7_CONFIRM_INTENT = "d7_confirm_intent";

    /** D7措施更新节点 */
    public static final String D7_UPDATE_PREVENTION = "d7_update_prevention";

    /** D7 知识库查询后生成参考案例 */
    public static final String D7_KB_QUERY = "d7_kb_query";

    // ============================================================================
    // D8 阶段节点 - 成功总结
    // ============================================================================
    /** D8总结生成节点 */
    public static final String D8_SUMMARY = "d8_summary";

    /** D8展示总结节点 */
    public static final String D8_DISPLAY = "d8_display";

    /** D8人机回圈节点（包含意图识别） */
    public static final String D8_HUMAN_FEEDBACK = "d8_human_feedback";

    /** D8意图确认节点 */
    public static final String D8_CONFIRM_INTENT = "d8_confirm_intent";

    /** D8报告更新节点 */
    public static final String D8_UPDATE_REPORT = "d8_update_report";

    // ============================================================================
    // 导出子图节点
    // ============================================================================
    /** 导出内容提取节点 */
    public static final String EXPORT_CONTENT_EXTRACT = "export_content_extract";

    /** 导出渲染节点 */
    public static final String EXPORT_RENDER = "export_render";

    /** 导出文件生成节点 */
    public static final String EXPORT_FILE_GENERATE = "export_file_generate";

    /** 导出下载门节点（人机交互） */
    public static final String EXPORT_DOWNLOAD = "export_download";

    // ============================================================================
    // LW 三条线总结子图节点
    // ============================================================================
    /** LW数据查询进度节点 */
    public static final String LW_DATA_QUERY_PROGRESS = "lw_data_query_progress";

    /** LW构建筛选条件节点 */
    public static final String LW_BUILD_FILTER_CONDITION = "lw_build_filter_condition";

    /** LW 获取团队 */
    public static final String LW_FETCH_TEAM = "lw_fetch_team";

    /** LW 获取流程路线 */
    public static final String LW_FETCH_PROCESS_ROUTE = "lw_fetch_process_route";

    /** LW三条线总结进度节点 */
    public static final String LW_SUMMARY_PROGRESS = "lw_summary_progress";

    /** LW总结节点 */
    public static final String LW_SUMMARY_NODE = "lw_summary_node";

    /** LW总结展示节点 */
    public static final String LW_SUMMARY_DISPLAY = "lw_summary_display";

    /** LW总结人机回圈节点（包含意图识别） */
    public static final String LW_SUMMARY_HUMAN_FEEDBACK = "lw_summary_human_feedback";

    /** LW总结意图确认节点 */
    public static final String LW_SUMMARY_CONFIRM_INTENT = "lw_summary_confirm_intent";

    /** LW总结意图解析节点 */
    public static final String LW_SUMMARY_PARSE_INTENT = "lw_summary_parse_intent";

    /** D0知识库案例缓存校验节点 */
    public static final String D0_KB_CASE_CHECK_CACHE = "d0_kb_case_check_cache";

    /** D0附件文本分段节点 */
    public static final String D0_FETCH_DOCUMENT_SEGMENTS = "d0_fetch_document_segments";

    /** D0并行结构化节点 */
    public static final String D0_PARALLEL_STRUCTURING = "d0_parallel_structuring";
}
