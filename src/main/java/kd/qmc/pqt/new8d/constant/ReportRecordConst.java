/*
 * Names the report management form, the three status strings a report record can hold, and the
 * columns of that record. The record links to a session and a chat session and stores the file's
 * id, URL, size, type and status. Only a form id is defined here, with no table name.
 */
package kd.qmc.pqt.new8d.constant;

/**
 * 报告记录相关表单常量定义
 *
 */
public class ReportRecordConst {

    // ==================== 表单ID常量 ====================

    /**
     * 报告管理表单ID
     */
    public static final String REPORT_FORMID = "pqt_8d_report_manage";

    // ==================== 状态常量 ====================

    /**
     * 状态 - 报告生成中
     */
    public static final String STATUS_GENERATING = "generating";

    /**
     * 状态 - 报告已生成
     */
    public static final String STATUS_GENERATED = "generated";

    /**
     * 状态 - 生成失败
     */
    public static final String STATUS_FAILED = "failed";

    /**
     * Private so the class is used only through its static constants; ReportField is a separate
     * static holder.
     */
    private ReportRecordConst() {
    }

    /**
     * 报告记录表字段常量
     */
    public static class ReportField {

        /**
         * 主键ID
         */
        public static final String ID = "id";

        /**
         * 关联会话ID
         */
        public static final String SESSION_ID = "sessionid";

        /**
         * 聊天会话ID
         */
        public static final String CHAT_SESSION_ID = "chatsessionid";

        /**
         * 文件唯一标识
         */
        public static final String FILE_ID = "fileid";

        /**
         * 文件 URL 地址
         */
        public static final String FILE_URL = "fileurl";

        /**
         * 文件大小
         */
        public static final String FILE_SIZE = "filesize";

        /**
         * 文件类型
         */
        public static final String FILE_TYPE = "filetype";

        /**
         * 状态：generating（生成中）/ generated（已生成）/ failed（生成失败）
         */
        public static final String STATUS = "status";

        /**
         * 创建人ID
         */
        public static final String CREATOR_ID = "creatorid";

        /**
         * 创建时间
         */
        public static final String CREATE_TIME = "createtime";

        /**
         * 修改时间
         */
        public static final String MODIFY_TIME = "modifytime";

        /**
         * 数据状态
         */
        public static final String ENABLE = "enable";
    }
}
