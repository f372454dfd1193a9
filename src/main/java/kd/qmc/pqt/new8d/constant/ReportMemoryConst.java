/*
 * Names the forms, tables and columns of four report stores: the main report record, conversation
 * memory, per-phase context and the report summary. Each nested class lists the column names of
 * one store. The three child stores all carry a reportid column that links their rows to a report,
 * and phase context adds a phase key. The main report form has an id but no table constant, and
 * its phases and team columns each have a _tag companion described as their long-text form.
 */
package kd.qmc.pqt.new8d.constant;

/**
 * 智能体报告生成相关核心表常量定义
 * <p>
 * 包括报告主表、对话记忆表、阶段上下文表、报告摘要表。
 *
 */
public class ReportMemoryConst {

    // ==================== 表单ID常量 ====================

    /**
     * 报告主表单ID
     */
    public static final String REPORT_MAIN_FORMID = "pqt_new8d_report_main";

    /**
     * 报告对话记忆表单ID
     */
    public static final String CONVERSATION_FORMID = "pqt_report_conversation";
    /**
     * Each table name here is the matching form id with a t_ prefix; for example,
     * pqt_report_conversation becomes t_pqt_report_conversation.
     */
    public static final String CONVERSATION_TABLE = "t_pqt_report_conversation";

    /**
     * 报告阶段上下文表单ID
     */
    public static final String PHASE_CONTEXT_FORMID = "pqt_report_phase_context";
    public static final String PHASE_CONTEXT_TABLE = "t_pqt_report_phase_context";

    /**
     * 报告摘要表单ID
     */
    public static final String REPORT_SUMMARY_FORMID = "pqt_report_summary";
    public static final String REPORT_SUMMARY_TABLE = "t_pqt_report_summary";

    /**
     * Private so the holder is used only through its static constants.
     */
    private ReportMemoryConst() {
    }

    // ==================== 主表字段常量 ====================

    /**
     * 报告主表字段常量
     */
    public static class ReportMain {
        /** 报告ID */
        public static final String REPORT_ID = "reportid";
        /** 报告标题 */
        public static final String TITLE = "title";
        /** 当前阶段 */
        public static final String CURRENT_PHASE = "currentphase";
        /** 各阶段状态 */
        public static final String PHASES = "phases";
        /** phases 的超长文本 */
        public static final String PHASES_TAG = "phases_tag";
        /** 团队信息 */
        public static final String TEAM = "team";
        /** team 的超长文本 */
        public static final String TEAM_TAG = "team_tag";
        /** 创建时间 */
        public static final String CREATE_DATE = "createdate";
        /** 更新时间 */
        public static final String UPDATE_DATE = "updatedate";
    }

    // ==================== 对话记忆表字段常量 ====================

    /**
     * 报告对话记忆表字段常量
     */
    public static class Conversation {
        /** 关联报告 */
        public static final String REPORT_ID = "reportid";
        /** 对话角色 */
        public static final String ROLE = "role";
        /** 对话内容 */
        public static final String CONTENT = "content";
        /** 对话时间 */
        public static final String CREATE_TIME = "createtime";
    }

    // ==================== 阶段上下文表字段常量 ====================

    /**
     * 报告阶段上下文表字段常量
     */
    public static class PhaseContext {
        /** 关联报告 */
        public static final String REPORT_ID = "reportid";
        /** 阶段标识 */
        public static final String PHASE = "phase";
        /** 该阶段的上下文数据 */
        public static final String CONTEXT_DATA = "contextdata";
        /** 最后更新时间 */
        public static final String UPDATE_TIME = "updatetime";
    }

    // ==================== 报告摘要表字段常量 ====================

    /**
     * 报告摘要表字段常量
     */
    public static class ReportSummary {
        /** 关联报告 */
        public static final String REPORT_ID = "reportid";
        /** 摘要 */
        public static final String SUMMARY = "summary";
        /** 最后更新时间 */
        public static final String UPDATE_TIME = "updatetime";
    }
}
