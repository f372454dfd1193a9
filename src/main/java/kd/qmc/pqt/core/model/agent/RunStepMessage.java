/*
 * Serializable model of one run-step entry shown under a chat message: the step text with its
 * message, run, task and step ids, the step's status, type and display names, a creation time
 * and a streaming flag. Ids and times are strings as in ChatMessage, while type is a Long. Plain
 * accessors only; every field stays null until set.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.Serializable;

/**
 * @Description 运行步骤消息
 */
public class RunStepMessage implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -7555403839033379969L;
    private String messageId;//消息id
    private String message;//消息内容
    /**
     * Step entries are grouped by this text, so it must match ChatMessage.runId exactly.
     */
    private String runId;//运行id
    private String taskId;//任务id
    private String runStepId;//运行步骤id
    private String stepStatus;//步骤状态
    private String stepType;//步骤类型
    private String stepTypeName;//步骤类型名称
    private String stepDetailName;//步骤明细名称
    private String createTime;//创建时间
    private Boolean stream;//是否流式输出
    private Long type;//消息类型

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(String runStepId) {
        this.runStepId = runStepId;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getStepTypeName() {
        return stepTypeName;
    }

    public void setStepTypeName(String stepTypeName) {
        this.stepTypeName = stepTypeName;
    }

    public String getStepDetailName() {
        return stepDetailName;
    }

    public void setStepDetailName(String stepDetailName) {
        this.stepDetailName = stepDetailName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Boolean getStream() {
        return stream;
    }

    public void setStream(Boolean stream) {
        this.stream = stream;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }
}
