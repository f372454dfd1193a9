/*
 * Record of one step inside a run, tied to its run and message by id, and optionally carrying the
 * full Message object. It holds a type and status, a details tag, an error tag and code, lifecycle
 * timestamps, per-step token counts, create and modify times, a free-form time string and an agent
 * skill type. It has no logic of its own; data passes through plain accessors. fastjson applies
 * the shared date pattern to every Date field.
 */
package kd.qmc.pqt.core.model.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class RunStep {
    private Long runStepId;
    private Long runId;
    /**
     * messageId and the embedded message can both be set, and nothing here keeps
     * message.getMessageId() equal to this field.
     */
    private Long messageId;
    /**
     * The step type is a String, whereas Message.type is a Long, so the two are not directly
     * comparable.
     */
    private String type;
    private String stepStatus;
    /**
     * The details tag is stored as an unparsed string; its structure is not checked here.
     */
    private String stepDetailsTag;
    /**
     * The embedded Message is serialized in full with the step, including its own createTime
     * pattern.
     */
    private Message message;
    /**
     * The error tag and code describe only this step; they are separate from the run-level
     * errorMsgTag and errorCode on Run.
     */
    private String stepErrorMsgTag;
    private String stepErrorCode;
    /**
     * The same pattern as Run and Message, applied to all seven Date fields of this class,
     * including create and modify time.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepExpiredAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepStartedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepCancelledAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepFailedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepCompletedAt;
    /**
     * Per-step token counts are boxed and null until set; Run keeps its own counts in separate
     * fields, and neither class derives one from the other.
     */
    private Integer stepPromptTokens;
    private Integer stepCompletionTokens;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepCreateTime;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepModifyTime;
    /**
     * time is a plain String, not a Date, so no date pattern applies to it and it holds whatever
     * the setter receives.
     */
    private String time;
    /**
     * The skill type is a string, like skillType on Message, and is stored without any check.
     */
    private String agentSkillType;

    public String getAgentSkillType() {
        return agentSkillType;
    }

    public void setAgentSkillType(String agentSkillType) {
        this.agentSkillType = agentSkillType;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getStepDetailsTag() {
        return stepDetailsTag;
    }

    public void setStepDetailsTag(String stepDetailsTag) {
        this.stepDetailsTag = stepDetailsTag;
    }

    public String getStepErrorMsgTag() {
        return stepErrorMsgTag;
    }

    public void setStepErrorMsgTag(String stepErrorMsgTag) {
        this.stepErrorMsgTag = stepErrorMsgTag;
    }

    public String getStepErrorCode() {
        return stepErrorCode;
    }

    public void setStepErrorCode(String stepErrorCode) {
        this.stepErrorCode = stepErrorCode;
    }

    public Date getStepExpiredAt() {
        return stepExpiredAt;
    }

    public void setStepExpiredAt(Date stepExpiredAt) {
        this.stepExpiredAt = stepExpiredAt;
    }

    public Date getStepStartedAt() {
        return stepStartedAt;
    }

    public void setStepStartedAt(Date stepStartedAt) {
        this.stepStartedAt = stepStartedAt;
    }

    public Date getStepCancelledAt() {
        return stepCancelledAt;
    }

    public void setStepCancelledAt(Date stepCancelledAt) {
        this.stepCancelledAt = stepCancelledAt;
    }

    public Date getStepFailedAt() {
        return stepFailedAt;
    }

    public void setStepFailedAt(Date stepFailedAt) {
        this.stepFailedAt = stepFailedAt;
    }

    public Date getStepCompletedAt() {
        return stepCompletedAt;
    }

    public void setStepCompletedAt(Date stepCompletedAt) {
        this.stepCompletedAt = stepCompletedAt;
    }

    public Integer getStepPromptTokens() {
        return stepPromptTokens;
    }

    public void setStepPromptTokens(Integer stepPromptTokens) {
        this.stepPromptTokens = stepPromptTokens;
    }

    public Integer getStepCompletionTokens() {
        return stepCompletionTokens;
    }

    public void setStepCompletionTokens(Integer stepCompletionTokens) {
        this.stepCompletionTokens = stepCompletionTokens;
    }

    public Date getStepCreateTime() {
        return stepCreateTime;
    }

    public void setStepCreateTime(Date stepCreateTime) {
        this.stepCreateTime = stepCreateTime;
    }

    public Date getStepModifyTime() {
        return stepModifyTime;
    }

    public void setStepModifyTime(Date stepModifyTime) {
        this.stepModifyTime = stepModifyTime;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
