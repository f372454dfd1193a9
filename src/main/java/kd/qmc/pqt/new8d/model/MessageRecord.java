/*
 * Holds one persisted 8D chat message as plain fields: record id and session id, chat trace id,
 * message type, a short content and thought with their full-length tag versions, status and enable
 * flags, creator and run ids, the target area, attachment count and types, and the create and
 * modify times. The list of records is returned to the front end as it is, so every property is a
 * JSON key. No logic and no defaults: every field stays null until set.
 */
package kd.qmc.pqt.new8d.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 8D消息记录
 */
public class MessageRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private Long id;

    /**
     * 会话记录ID（pqt_new8d_session 主键）
     */
    private Long sessionId;

    /**
     * 对话追踪ID
     */
    private String chatTraceId;

    /**
     * 消息类型
     */
    private Long type;

    /**
     * 消息内容（摘要）
     */
    private String content;

    /**
     * 消息内容（完整，可能为含附件的JSON）
     */
    private String contentTag;

    /**
     * 思考内容（摘要）
     */
    private String thought;

    /**
     * 思考内容（完整）
     */
    private String thoughtTag;

    /**
     * 消息状态
     */
    private String msgStatus;

    /**
     * 是否可用
     */
    private String enable;

    /**
     * 创建人ID
     */
    private Long creatorId;

    /**
     * 运行记录ID
     */
    private Long runId;

    /**
     * 目标区域
     */
    private String targetArea;

    /**
     * 附件数量
     */
    private Integer attachmentCount;

    /**
     * 附件类型（逗号分隔）
     */
    private String attachmentTypes;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改时间
     */
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentTag() {
        return contentTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getThoughtTag() {
        return thoughtTag;
    }

    public void setThoughtTag(String thoughtTag) {
        this.thoughtTag = thoughtTag;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getTargetArea() {
        return targetArea;
    }

    public void setTargetArea(String targetArea) {
        this.targetArea = targetArea;
    }

    public Integer getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(Integer attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public String getAttachmentTypes() {
        return attachmentTypes;
    }

    public void setAttachmentTypes(String attachmentTypes) {
        this.attachmentTypes = attachmentTypes;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
