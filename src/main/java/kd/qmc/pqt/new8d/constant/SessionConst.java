/*
 * Defines the session form and table names, the status codes stored in its columns, and the column
 * names of the session record. Three groups of values map to three columns: A, B and C go to
 * status, the strings 1 and 0 go to enable, and active or closed go to session_status.
 */
package kd.qmc.pqt.new8d.constant;

/**
 * 会话管理相关常量定义
 *
 */
public class SessionConst {

    // ==================== 表单ID常量 ====================

    public static final String SESSION_FORMID = "pqt_new8d_session";
    /**
     * This is the form id with a t_ prefix.
     */
    public static final String SESSION_TABLE = "t_pqt_new8d_session";

    // ==================== 单据状态常量 ====================

    /** 单据状态-暂存 */
    public static final String STATUS_TEMP = "A";

    /** 单据状态-提交 */
    public static final String STATUS_SUBMITTED = "B";

    /** 单据状态-已审核 */
    public static final String STATUS_AUDITED = "C";

    // ==================== Boolean 字段值常量 ====================

    /** 有效标记值-是 */
    public static final String ENABLE_YES = "1";

    /** 有效标记值-否 */
    public static final String ENABLE_NO = "0";

    // ==================== 会话状态常量 ====================

    /** 会话状态-活跃 */
    public static final String SESSION_STATUS_ACTIVE = "active";

    /** 会话状态-已关闭 */
    public static final String SESSION_STATUS_CLOSED = "closed";

    private SessionConst() {
    }

    // ==================== 表字段常量 ====================

    public static class Session {
        /**
         * Some columns here use underscores, such as creator_id and session_status, where other
         * tables in this package use names like creatorid. Take session column names from this
         * class, not from the other tables.
         */
        public static final String ID = "id";
        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String STATUS = "status";
        public static final String ENABLE = "enable";
        public static final String SESSION_STATUS = "session_status";
        public static final String CREATOR = "creator";
        public static final String CREATOR_ID = "creator_id";
        public static final String MODIFIER = "modifier";
        public static final String MODIFIER_ID = "modifier_id";
        public static final String CREATE_TIME = "createtime";
        public static final String MODIFY_TIME = "modifytime";
        public static final String MASTER_ID = "masterid";
        public static final String CHAT_SESSION_ID = "chatsessionid";
        public static final String LAST_MESSAGE_TIME = "lastmessagetime";
        public static final String CAPABILITY_ID = "capabilityid";
        public static final String CAPABILITY_TYPE = "capabilitytype";
        public static final String MAAS_API_KEY = "maas_api_key";
        public static final String MAAS_SCENE_SESSION_ID = "maas_scene_session_id";
        public static final String LICENSE_TYPE = "license_type";
        public static final String CURRENT_D_PHASE = "current_d_phase";
    }
}
