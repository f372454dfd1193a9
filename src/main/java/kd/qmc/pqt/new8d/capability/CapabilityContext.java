/*
 * Carries everything a capability handler needs for one request in a single mutable object. That
 * covers the database session key, the client chat session and trace ids, the capability id and
 * type used to choose the handler, the query and raw JSON parameters, attachment and message ids,
 * a license type, and the MessagePusher and StreamingMessageHelper used to send output. It is
 * filled through plain setters or through the nested Builder, whose build returns the one instance
 * it has been writing into, and is then passed to CapabilityHandler.execute. No field is validated
 * or defaulted, so every getter can return null.
 */
package kd.qmc.pqt.new8d.capability;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.StreamingMessageHelper;

/**
 * 能力执行上下文
 * 封装处理器执行所需的所有上下文信息
 * 包括会话信息、用户信息、请求参数等
 *
 */
public class CapabilityContext {

    /**
     * 会话ID(后端数据库主键，用于关联附件)
     */
    private Long sessionId;

    /**
     * 会话ID字符串(前端传入的UUID，用于工具交互)
     */
    private String chatSessionId;

    /**
     * 追踪ID
     */
    private String chatTraceId;

    /**
     * 能力标识
     */
    private String capabilityId;

    /**
     * 能力类型
     */
    private String capabilityType;

    /**
     * 查询内容
     */
    private String query;

    /**
     * 原始参数
     */
    private JSONObject rawParams;

    /**
     * 消息推送器
     */
    private MessagePusher messagePusher;

    /**
     * 流式消息助手
     */
    private StreamingMessageHelper messageHelper;

    /**
     * 附件IDs
     */
    private List<Long> attachmentIds;

    /**
     * 用户消息ID
     */
    private Long userMessageId;

    /**
     * 数字员工业务流授权类型
     */
    private String licenseType;

    // ========== Getters and Setters ==========

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 获取会话ID(数据库主键)的字符串形式，为空时返回 null
     */
    public String getSessionIdStr() {
        // Derives the text from the numeric key, so 1024L gives "1024". A null key gives null
        // rather than the text "null" that String.valueOf would produce for a null object. The
        // result is unrelated to chatSessionId.
        return sessionId != null ? String.valueOf(sessionId) : null;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public String getCapabilityId() {
        return capabilityId;
    }

    public void setCapabilityId(String capabilityId) {
        this.capabilityId = capabilityId;
    }

    public String getCapabilityType() {
        return capabilityType;
    }

    public void setCapabilityType(String capabilityType) {
        this.capabilityType = capabilityType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public JSONObject getRawParams() {
        return rawParams;
    }

    /**
     * Stores the given object itself, so later changes the caller makes to that JSONObject are
     * visible through getRawParams.
     */
    public void setRawParams(JSONObject rawParams) {
        this.rawParams = rawParams;
    }

    public MessagePusher getMessagePusher() {
        return messagePusher;
    }

    public void setMessagePusher(MessagePusher messagePusher) {
        this.messagePusher = messagePusher;
    }

    public StreamingMessageHelper getMessageHelper() {
        return messageHelper;
    }

    public void setMessageHelper(StreamingMessageHelper messageHelper) {
        this.messageHelper = messageHelper;
    }

    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }

    /**
     * Keeps the list reference as passed, with no copy and no null check, so a caller that changes
     * the list afterwards changes what readers of this context see.
     */
    public void setAttachmentIds(List<Long> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public Long getUserMessageId() {
        return userMessageId;
    }

    public void setUserMessageId(Long userMessageId) {
        this.userMessageId = userMessageId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    // ========== Builder Pattern ==========

    /**
     * 创建Builder
     */
    public static Builder builder() {
        // Each call returns a new Builder wrapping a fresh, empty context.
        return new Builder();
    }

    /**
     * Every builder method delegates to the matching setter on one CapabilityContext and returns
     * the builder for chaining; fields never set stay null.
     */
    public static class Builder {
        /**
         * Created once per Builder, and all chained calls write into this instance.
         */
        private final CapabilityContext context = new CapabilityContext();

        public Builder sessionId(Long sessionId) {
            context.setSessionId(sessionId);
            return this;
        }

        public Builder chatSessionId(String chatSessionId) {
            context.setChatSessionId(chatSessionId);
            return this;
        }

        public Builder chatTraceId(String chatTraceId) {
            context.setChatTraceId(chatTraceId);
            return this;
        }

        public Builder capabilityId(String capabilityId) {
            context.setCapabilityId(capabilityId);
            return this;
        }

        public Builder capabilityType(String capabilityType) {
            context.setCapabilityType(capabilityType);
            return this;
        }

        public Builder query(String query) {
            context.setQuery(query);
            return this;
        }

        public Builder rawParams(JSONObject rawParams) {
            context.setRawParams(rawParams);
            return this;
        }

        public Builder messagePusher(MessagePusher messagePusher) {
            context.setMessagePusher(messagePusher);
            return this;
        }

        public Builder messageHelper(StreamingMessageHelper messageHelper) {
            context.setMessageHelper(messageHelper);
            return this;
        }

        public Builder attachmentIds(List<Long> attachmentIds) {
            context.setAttachmentIds(attachmentIds);
            return this;
        }

        public Builder userMessageId(Long userMessageId) {
            context.setUserMessageId(userMessageId);
            return this;
        }

        public Builder licenseType(String licenseType) {
            context.setLicenseType(licenseType);
            return this;
        }

        public CapabilityContext build() {
            // Returns the same instance every time, not a copy, so calling build twice yields one
            // shared object, and any builder call made after build still changes the context
            // already handed out.
            return context;
        }
    }
}
