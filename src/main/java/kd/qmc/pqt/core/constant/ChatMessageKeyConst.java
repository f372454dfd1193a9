package kd.qmc.pqt.core.constant;

/**
 * 聊天消息字段key
 */
public class ChatMessageKeyConst {
    /**
     * 会话ID
     */
    public static final String SESSION_ID = "sessionid";
    /**
     * 创建者ID
     */
    public static final String CREATOR_ID = "creatorid";
    /**
     * 类型：user/assistant
     */
    public static final String TYPE = "type";
    /**
     * 内容Tag
     */
    public static final String CONTENT_TAG = "content_tag";

    /**
     * 思考Tag
     */
    public static final String THOUGHT_TAG = "thought_tag";
    /**
     * 智能体ID
     */
    public static final String ASSISTANT_ID = "assistantid";
    /**
     * 运行ID
     */
    public static final String RUN_ID = "runid";
    /**
     * 运行步骤ID
     */
    public static final String RUN_STEP_ID = "runstepid";
    /**
     * 配置Tag
     */
    public static final String CONFIG_TAG = "config_tag";

    /**
     * 关联模型配置ID
     */
    public static final String SKILL_ID = "skillid";

    /**
     * 技能类型
     */
    public static final String SKILL_TYPE = "skilltype";

    /**
     * 消息的状态
     */
    public static final String MSG_STATUS = "msgstatus";

    /**
     * 智能体运行的 TraceId，用于问题排查
     */
    public static final String CHAT_TRACE_ID = "chattraceid";
}
