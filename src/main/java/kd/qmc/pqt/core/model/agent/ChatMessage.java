/*
 * Serializable model of one chat message as exchanged with the client. It holds session, run and
 * step identifiers as strings, the text, streaming and cancellation flags, config and trace JSON,
 * the skill used, step messages and annotations. Most accessors are plain, but two getters derive
 * their result. getMessage turns escaped line breaks into real ones and writes them back into the
 * field. getCreateTimeV formats createTime for display whenever createTime is set. A new instance
 * starts non-streaming, not cancelled, at index 0, with run status IN_PROGRESS.
 */
package kd.qmc.pqt.core.model.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.enums.RunStepStatusEnum;
import kd.qmc.pqt.core.model.domain.AssistantSkill;
import kd.qmc.pqt.core.util.DateUtils;

public class ChatMessage implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = 2512796942174802908L;
    private String sessionId;
    private String id;
    private String message;
    /**
     * The boxed flags default to false rather than null, so callers that unbox them do not fail on
     * a fresh instance.
     */
    private Boolean stream = false;
    /**
     * createTime is a date-time string that getCreateTimeV parses; createTimeV is returned as
     * stored only when createTime is empty.
     */
    private String createTime;
    private String createTimeV;
    private String taskId;
    private String messageId;
    private String runId;
    /**
     * New messages start with the id string of the IN_PROGRESS step status.
     */
    private String runStatus = RunStepStatusEnum.IN_PROGRESS.getId();
    private String runStepId;
    private JSONObject config;
    /**
     * type is a Long here and in Message, whereas the other ids in this class are strings.
     */
    private Long type;
    private List<RunStepMessage> runStepMessageList;
    private String assistantId;
    private JSONArray trace;
    /**
     * Boxed and defaulted to 0, unlike seqNo, which is primitive and so is 0 without an
     * initializer.
     */
    private Integer index = 0;
    private AssistantSkill skill;
    private Boolean cancelled = false;
    private int seqNo;
    private String thought;
    private String chatTraceId;
    private List<BaseAnnotation> annotations;
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        // The regex matches a literal backslash followed by n and replaces it with a real newline
        // character. Example: the five characters a, backslash, n, b become a, newline, b. The
        // field itself is overwritten, so this getter changes state. A null or empty message is
        // returned untouched.
        if(StringUtils.isNotEmpty(this.message)) {
            this.message = this.message.replaceAll("\\\\n", "\n");
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getStream() {
        return stream;
    }

    public void setStream(Boolean stream) {
        this.stream = stream;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(String runStepId) {
        this.runStepId = runStepId;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getCreateTimeV() {
        // When createTime is non-empty, it is parsed with KDDateUtils and formatted by
        // DateUtils.formatShow, and any value given to setCreateTimeV is ignored. The stored value
        // is returned only when createTime is null or empty.
        if (StringUtils.isNotEmpty(this.getCreateTime())) {
            return DateUtils.formatShow(KDDateUtils.parseDateTime(this.getCreateTime()));
        }

        return createTimeV;
    }

    public void setCreateTimeV(String createTimeV) {
        this.createTimeV = createTimeV;
    }

    public List<RunStepMessage> getRunStepMessageList() {
        return runStepMessageList;
    }

    public void setRunStepMessageList(List<RunStepMessage> runStepMessageList) {
        this.runStepMessageList = runStepMessageList;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public JSONArray getTrace() {
        return trace;
    }

    public void setTrace(JSONArray trace) {
        this.trace = trace;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public AssistantSkill getSkill() {
        return skill;
    }

    public void setSkill(AssistantSkill skill) {
        this.skill = skill;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public List<BaseAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BaseAnnotation> annotations) {
        this.annotations = annotations;
    }
}
