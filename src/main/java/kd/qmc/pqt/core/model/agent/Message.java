/*
 * Record of one stored chat message. Numeric ids link it to a session, user, assistant, run, run
 * step, skill and trace, and it also holds content and config tags, the thought text, an enable
 * flag and a status string. There is no logic: every field goes through plain accessors. fastjson
 * applies its date pattern to createTime when writing or reading JSON.
 */
package kd.qmc.pqt.core.model.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class Message {
    /**
     * Ids here are Long, while ChatMessage holds the same ids as strings, so moving data between
     * the two needs conversion.
     */
    private Long messageId;
    private Long sessionId;
    private Long userId;
    private Long assistantId;
    private Long runId;
    private Long runStepId;
    private Long type;
    private String contentTag; //大type 即text form等字段
    private String thought;
    private String configTag;
    /**
     * Every new instance starts with the string "1". Nothing here ties it to msgStatus, which
     * stays null until set.
     */
    private String enable = "1";
    /**
     * fastjson writes and reads createTime with this pattern: a literal T between date and time,
     * then six fractional-second digits.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date createTime;
    /**
     * The skill is stored as a numeric id plus its type and config strings; none of the three is
     * checked against the others here.
     */
    private Long skillId;
    private String skillType; //skill类型
    private String skillSrc;  //skill 配置
    private String msgStatus; //消息状态 enable 0 1 2...
    private Long traceId;  //trace id
    /**
     * Two trace fields coexist: traceId is numeric, while this one is a string matching
     * ChatMessage.chatTraceId.
     */
    private String chatTraceId;  //trace id

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getContentTag() {
        return contentTag;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(String skillSrc) {
        this.skillSrc = skillSrc;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }
}
