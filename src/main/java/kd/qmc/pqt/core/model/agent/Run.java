/*
 * Record of one run within a session. It links the message that started the run to the assistant
 * message the run produced. It carries a status string, an error tag and code, and lifecycle
 * timestamps for expiry, start, cancellation, failure and completion. It also carries the model
 * name, prompt and completion token counts, and the ids of the tools, prompts, processes and files
 * used, each list kept as a single string. The class has no behaviour beyond plain accessors.
 */
package kd.qmc.pqt.core.model.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class Run {
    /**
     * All ids are Long and stay null until set; this class assigns no ids itself.
     */
    private Long runId;
    private Long sessionId;
    private Long messageId; // 触发run 的msg
    private Long assistantMessageId; //生成的msg
    /**
     * runStatus has no default here, unlike ChatMessage, which starts at the IN_PROGRESS id.
     */
    private String runStatus;
    /**
     * The error tag and error code are independent fields; neither is filled from the other.
     */
    private String errorMsgTag;
    private String errorCode;
    /**
     * All five timestamps share this fastjson pattern, the same one used in Message and RunStep,
     * so changing the JSON date format means editing every such field to keep them consistent.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date expiredAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date startedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date cancelledAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date failedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date completedAt;
    /**
     * The model name is a plain string, stored as given.
     */
    private String llm;
    /**
     * The token counts are boxed Integers and stay null until set, so any arithmetic on them needs
     * a null check first.
     */
    private Integer completionTokens;
    private Integer promptTokens;
    /**
     * The tool, prompt, process and file ids are each kept as one string; this class neither
     * splits nor validates them.
     */
    private String toolIds;
    private String promptIds;
    private String processIds;
    private String fileIds;
    /**
     * The metadata tag is kept as an unparsed string.
     */
    private String metadataTag;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getAssistantMessageId() {
        return assistantMessageId;
    }

    public void setAssistantMessageId(Long assistantMessageId) {
        this.assistantMessageId = assistantMessageId;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public String getErrorMsgTag() {
        return errorMsgTag;
    }

    public void setErrorMsgTag(String errorMsgTag) {
        this.errorMsgTag = errorMsgTag;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Date getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(Date expiredAt) {
        this.expiredAt = expiredAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getCancelledAt() {
        return cancelledAt;
    }

    public void setCancelledAt(Date cancelledAt) {
        this.cancelledAt = cancelledAt;
    }

    public Date getFailedAt() {
        return failedAt;
    }

    public void setFailedAt(Date failedAt) {
        this.failedAt = failedAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public Integer getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Integer completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Integer promptTokens) {
        this.promptTokens = promptTokens;
    }

    public String getToolIds() {
        return toolIds;
    }

    public void setToolIds(String toolIds) {
        this.toolIds = toolIds;
    }

    public String getPromptIds() {
        return promptIds;
    }

    public void setPromptIds(String promptIds) {
        this.promptIds = promptIds;
    }

    public String getProcessIds() {
        return processIds;
    }

    public void setProcessIds(String processIds) {
        this.processIds = processIds;
    }

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public String getMetadataTag() {
        return metadataTag;
    }

    public void setMetadataTag(String metadataTag) {
        this.metadataTag = metadataTag;
    }
}
