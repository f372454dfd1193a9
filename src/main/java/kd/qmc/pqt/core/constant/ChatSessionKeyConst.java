package kd.qmc.pqt.core.constant;

/**
 * 聊天会话字段key
 */
public class ChatSessionKeyConst {
    /**
     * 创建者ID
     */
    public static final String CREATOR = "creator";
    /**
     * 关联智能体ID
     */
    public static final String ASSISTANT_ID = "assistantid";
    /**
     * 最后一条消息日期
     */
    public static final String LAST_MESSAGE_TIME = "lastmessagetime";
    /**
     * 最后一次用户消息
     */
    public static final String LAST_USER_MESSAGE = "lastusermessage";

    /**
     * 客户端类型
     */
    public static final String CLIENT_TYPE = "clienttype";

    /**
     * 操作人姓名
     */
    public static final String OP_USER_NAME = "opusername";

    /**
     * session标签
     */
    public static final String TAG = "tag";
}
