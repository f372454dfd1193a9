/*
 * Serializable view of one GAI chat session row as handed to the client. Every id and every time
 * is a string, as in ChatMessage; only clientType stays a Long. The class holds no logic: all
 * fields go through plain accessors and stay null until set.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.Serializable;

/**
 * @Description 会话信息
 */
public class ChatSession implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -6129034082209534586L;
    /**
     * The business session id (chatsessionid), not the primary key of the row.
     */
    private String id;//会话id
    private String assistantId;//助手id
    /**
     * The primary key of the session row as text; callers parse it back with Long.parseLong.
     */
    private String sessionId;//会话主键
    private String title;//会话标题
    private String userId;//创建人id
    private Long clientType;//客户端类型
    private String opUserName;//操作人名称
    private String lastUserMessage;//最后一条用户消息
    /**
     * The three times are already formatted date-time strings, not Date values.
     */
    private String lastMessageTime;//最后消息时间
    private String createTime;//创建时间
    private String modifyTime;//修改时间
    private String tag;//标签

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getClientType() {
        return clientType;
    }

    public void setClientType(Long clientType) {
        this.clientType = clientType;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    public String getLastUserMessage() {
        return lastUserMessage;
    }

    public void setLastUserMessage(String lastUserMessage) {
        this.lastUserMessage = lastUserMessage;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
