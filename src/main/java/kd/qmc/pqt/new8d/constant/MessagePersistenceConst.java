/*
 * Holds the codes and names used to persist chat messages: numeric message type codes, status
 * strings, display area strings, and the form id, table name and column names of the message
 * record. The type codes are long values 0 to 3, matching the meanings documented on the TYPE
 * column. The area values are left, right, attachment location and attachment deletion, and they
 * belong in TARGET_AREA. Per the field comments, CONTENT_TAG and THOUGHT_TAG hold the long-text
 * forms of CONTENT and THOUGHT. MESSAGE_TABLE differs from the form id only by its t_ prefix.
 */
package kd.qmc.pqt.new8d.constant;

/**
 * 消息持久化相关常量定义
 *
 */
public class MessagePersistenceConst {

    // ==================== 消息类型常量 ====================

    /**
     * 消息类型 - 用户消息
     */
    public static final long TYPE_USER = 0L;

    /**
     * 消息类型 - Assistant 消息
     */
    public static final long TYPE_ASSISTANT = 1L;

    /**
     * 消息类型 - RunStep 消息
     */
    public static final long TYPE_RUNSTEP = 2L;

    /**
     * 消息类型 - 系统消息
     */
    public static final long TYPE_SYSTEM = 3L;

    // ==================== 消息状态常量 ====================

    /**
     * 消息状态 - 发送中
     */
    public static final String STATUS_SENDING = "sending";

    /**
     * 消息状态 - 发送成功
     */
    public static final String STATUS_SENT = "sent";

    /**
     * 消息状态 - 发送失败
     */
    public static final String STATUS_FAILED = "failed";

    // ==================== targetArea 常量 ====================

    /**
     * 展示位置 - 左侧对话区
     */
    public static final String AREA_LEFT = "left";

    /**
     * 展示位置 - 右侧画布区
     */
    public static final String AREA_RIGHT = "right";

    /**
     * 展示位置 - 文件定位信息
     */
    public static final String AREA_ATTACHMENT_LOCATION = "attachment_location";

    /**
     * 展示位置 - 文件删除信息
     */
    public static final String AREA_ATTACHMENT_DELETION = "attachment_deletion";

    /**
     * Private so the class is never instantiated; every member, including those declared after it,
     * is reached statically.
     */
    private MessagePersistenceConst() {
    }

    // ==================== 表单ID常量 ====================

    /**
     * 消息记录表单ID
     */
    public static final String MESSAGE_FORMID = "pqt_8dmessage_record";

    /**
     * 消息记录表名
     */
    public static final String MESSAGE_TABLE = "t_pqt_8dmessage_record";

    // ==================== 消息记录表字段 ====================

    public static class Message {
        /**
         * ID
         */
        public static final String ID = "id";
        /**
         * 会话ID
         */
        public static final String SESSION_ID = "sessionid";
        /**
         * 链路追踪ID
         */
        public static final String CHAT_TRACE_ID = "chattraceid";
        /**
         * 消息类型：0=用户消息, 1=assistant消息, 2=RunStep消息, 3=系统消息
         */
        public static final String TYPE = "type";
        /**
         * 消息内容
         */
        public static final String CONTENT = "content";
        /**
         * 消息内容（超长文本）
         */
        public static final String CONTENT_TAG = "content_tag";
        /**
         * AI Thought
         */
        public static final String THOUGHT = "thought";
        /**
         * AI Thought（超长文本）
         */
        public static final String THOUGHT_TAG = "thought_tag";
        /**
         * 消息状态：sending / sent / failed
         */
        public static final String MSG_STATUS = "msgstatus";
        /**
         * 有效状态
         */
        public static final String ENABLE = "enable";
        /**
         * 创建人 ID
         */
        public static final String CREATOR_ID = "creatorid";
        /**
         * RunId
         */
        public static final String RUN_ID = "runid";
        /**
         * 展示位置
         */
        public static final String TARGET_AREA = "targetarea";
        /**
         * 创建时间
         */
        public static final String CREATE_TIME = "createtime";
        /**
         * 修改时间
         */
        public static final String MODIFY_TIME = "modifytime";
        /**
         * 附件数量
         */
        public static final String ATTACHMENT_COUNT = "attachmentcount";
        /**
         * 附件类型集合
         */
        public static final String ATTACHMENT_TYPES = "attachmenttypes";
    }
}
