/*
 * Sends chat events for one session/trace pair as JSON strings into the BlockingIterator
 * registered in MessagePusherFactory. It also accumulates the chat and think text it sends, so
 * that text can be stored as one MessageRecord. Each push resolves the iterator anew by key, so
 * the pusher holds no stream reference and can be serialized; the persistence handle is transient
 * and is rebuilt when needed. Chat pushes append to contentBuilder or thoughtBuilder.
 * pushStreamDone, flush, or every push under saveImmediately(true) writes both builders into a
 * record and clears them only when the save succeeds. The fluent setters shape that record and
 * take effect at the next save.
 */
package kd.qmc.pqt.new8d.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.constant.MessagePersistenceConst;
import kd.qmc.pqt.new8d.model.MessageRecord;
import kd.qmc.pqt.new8d.persistence.MessagePersistence;
import kd.qmc.pqt.new8d.persistence.MessagePersistenceFactory;

/**
 * SSE 消息推送器
 * 
 * <p>基于 BlockingIterator 的消息推送器实现。
 * 支持消息累积和持久化，消息在 stream_done 时插入消息表。
 * 
 * <p>持久化逻辑：
 * <ul>
 *   <li>消息累积：pushChat 消息追加到 contentBuilder</li>
 *   <li>消息累积：pushThinkChat 消息追加到 thoughtBuilder</li>
 *   <li>持久化：pushStreamDone 时插入消息表并清空 StringBuilder</li>
 * </ul>
 * 
 *
 */

public class SseMessagePusher implements MessagePusher, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(SseMessagePusher.class);

    /** 会话ID，用于推送区分 */
    private final String chatSessionId;

    /** 会话ID，用于持久化（数据库） */
    private Long sessionIdForPersistence;

    /** 追踪ID */
    private final String chatTraceId;

    /** 能力ID */
    private final String capabilityId;
    
    /** 消息持久化接口（不序列化） */
    private transient MessagePersistence persistence;

    /** 内容累积 */
    private final StringBuilder contentBuilder = new StringBuilder();
    
    /** 思考链累积 */
    private final StringBuilder thoughtBuilder = new StringBuilder();
    
    /** 消息类型（默认为1） */
    private long messageType = MessagePersistenceConst.TYPE_ASSISTANT;
    
    /** 目标区域（默认为left） */
    private String targetArea = "left";
    
    /** 是否立即保存 message 表，该字段需要在使用的时候明确的设置 使用 saveImmediately(true)/saveImmediately(false) */
    private boolean saveImmediately = false;
    
    /** 创建人ID（可选） */
    private Long creatorId;
    
    /** 运行记录ID（可选） */
    private Long runId;

    /**
     * 创建消息推送器
     *
     * @param chatSessionId 会话ID（用于推送区分）
     * @param chatTraceId 追踪ID
     * @param capabilityId 能力ID
     */
    public SseMessagePusher(String chatSessionId, String chatTraceId, String capabilityId) {
        this.chatSessionId = chatSessionId;
        this.chatTraceId = chatTraceId;
        this.capabilityId = capabilityId;
        // This constructor takes the shared persistence from MessagePersistenceFactory. The other
        // constructor uses the caller's instance, and if that is null, persistMessage fills it in
        // at the first save.
        this.persistence = MessagePersistenceFactory.getInstance();
    }

    /**
     * 创建消息推送器（带自定义持久化实现）
     *
     * @param chatSessionId 会话ID（用于推送区分）
     * @param chatTraceId 追踪ID
     * @param capabilityId 能力ID
     * @param persistence 消息持久化接口
     */
    public SseMessagePusher(String chatSessionId, String chatTraceId, String capabilityId,
                           MessagePersistence persistence) {
        this.chatSessionId = chatSessionId;
        this.chatTraceId = chatTraceId;
        this.capabilityId = capabilityId;
        this.persistence = persistence;
    }

    /**
     * 设置数据库会话ID（用于持久化）
     *
     * @param sessionId 数据库会话ID
     * @return this
     */
    public SseMessagePusher sessionIdForPersistence(Long sessionId) {
        // Copied as-is into the record's session id at save time. If this setter is never called,
        // the record is saved with a null session id.
        this.sessionIdForPersistence = sessionId;
        return this;
    }

    /**
     * 设置消息类型
     *
     * @param messageType 消息类型
     * @return this
     */
    public SseMessagePusher messageType(long messageType) {
        // Written to the record's type at save time; the default is 1.
        this.messageType = messageType;
        return this;
    }

    /**
     * 设置目标区域
     *
     * @param targetArea 目标区域
     * @return this
     */
    public SseMessagePusher targetArea(String targetArea) {
        // The default is "left". Any later chat push whose options carry a non-null target area
        // overwrites it, so the last such value is the one saved.
        this.targetArea = targetArea;
        return this;
    }
    
    /**
     * 设置是否立即保存到数据库
     *
     * @param saveImmediately true=每条消息立即保存，false=等待pushStreamDone时批量保存
     * @return this
     */
    public SseMessagePusher saveImmediately(boolean saveImmediately) {
        // With true, every chat push is followed by a save that clears the builders, so each
        // record holds one pushed fragment rather than the whole reply.
        this.saveImmediately = saveImmediately;
        return this;
    }
    
    /**
     * 设置创建人ID
     *
     * @param creatorId 创建人ID
     * @return this
     */
    public SseMessagePusher creatorId(Long creatorId) {
        // When this stays null, persistMessage falls back to the current user from RequestContext.
        this.creatorId = creatorId;
        return this;
    }
    
    /**
     * 设置运行记录ID
     *
     * @param runId 运行记录ID
     * @return this
     */
    public SseMessagePusher runId(Long runId) {
        // Copied to the record only when non-null.
        this.runId = runId;
        return this;
    }

    @Override
    public void pushChat(String message, int index) {
        // The plain overloads push as type "chat" with default options. Only the options overload
        // of pushChat lets the options choose the action type.
        pushChatMessage(message, index, "chat", MessageOptions.defaultOptions());
    }

    @Override
    public void pushChat(String message, int index, MessageOptions options) {
        // The action type comes from the options. Anything other than "think_chat" is accumulated
        // as normal content.
        pushChatMessage(message, index, options.getActionType(), options);
    }

    @Override
    public void pushThinkChat(String message, int index) {
        pushChatMessage(message, index, "think_chat", MessageOptions.defaultOptions());
    }

    @Override
    public void pushThinkChat(String message, int index, MessageOptions options) {
        // Think pushes always use type "think_chat", even when the options carry another action
        // type, so their text always goes to thoughtBuilder.
        pushChatMessage(message, index, "think_chat", options);
    }

    @Override
    public void pushWaiting() {
        // With no registered iterator the event is dropped with a warning. Nothing is retried
        // later.
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushWaiting: iterator is null, pusherId={}", getPusherId());
            return;
        }

        Map<String, Object> actionData = new HashMap<>();
        // In the waiting payload, the chat session id travels as userInputMessageId and the
        // capability id as flowId.
        actionData.put("userInputMessageId", chatSessionId);
        actionData.put("id", chatTraceId);
        actionData.put("flowId", capabilityId);
        actionData.put("chatTraceId", chatTraceId);

        Map<String, Object> actionItem = new HashMap<>();
        actionItem.put("data", actionData);
        actionItem.put("type", "waiting");

        List<Map<String, Object>> actionList = new ArrayList<>();
        actionList.add(actionItem);

        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("actionList", actionList);
        // Every envelope carries the send time as a string of epoch milliseconds, plus both ids,
        // beside the actionList.
        returnMap.put("time", String.valueOf(System.currentTimeMillis()));
        returnMap.put("chatSessionId", chatSessionId);
        returnMap.put("chatTraceId", chatTraceId);

        // fastjson turns the nested maps into one JSON string, and one string is queued per event.
        iterator.put(JSON.toJSONString(returnMap));
    }

    @Override
    public void pushStreamDone() {
        // The iterator is checked first, so when none is registered the accumulated text is
        // neither sent nor saved; it stays in the builders for a later call.
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushStreamDone: iterator is null, pusherId={}", getPusherId());
            return;
        }

        // 检查 StringBuilder 是否为空（都为空则不推送 streamDone，也不持久化）
        if (contentBuilder.length() == 0 && thoughtBuilder.length() == 0) {
            // With saveImmediately(true), each successful save has already emptied both builders,
            // so this early return usually skips the streamDone event as well as the save.
            logger.debug("No content to persist, pusherId={}", getPusherId());
            return;
        }

        // 推送 streamDone 消息
        Map<String, Object> actionData = new HashMap<>(16);
        actionData.put("messageId", chatSessionId);
        actionData.put("id", chatTraceId);
        // runId is always sent as the fixed string "0" here, independent of the runId field that
        // goes into the record.
        actionData.put("runId", "0");
        actionData.put("flowId", capabilityId);
        // taskId and messageId both carry the chat session id.
        actionData.put("taskId", chatSessionId);
        actionData.put("chatTraceId", chatTraceId);

        Map<String, Object> actionItem = new HashMap<>(16);
        actionItem.put("data", actionData);
        actionItem.put("type", "streamDone");

        List<Map<String, Object>> actionList = new ArrayList<>(16);
        actionList.add(actionItem);

        Map<String, Object> returnMap = new HashMap<>(16);
        returnMap.put("actionList", actionList);
        returnMap.put("time", String.valueOf(System.currentTimeMillis()));
        returnMap.put("chatSessionId", chatSessionId);
        returnMap.put("chatTraceId", chatTraceId);

        // The event is queued before saving, so a failed save still leaves the stream with its
        // streamDone event; the failure is only logged inside persistMessage.
        iterator.put(JSON.toJSONString(returnMap));

        // 持久化消息到数据库
        persistMessage();
    }

    @Override
    public void pushEndOutput() {
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushEndOutput: iterator is null, pusherId={}", getPusherId());
            return;
        }

        Map<String, Object> actionData = new HashMap<>();
        Map<String, Object> output = new HashMap<>();
        // The endOutput event carries an empty output map.
        actionData.put("output", output);
        actionData.put("id", chatTraceId);
        actionData.put("flowId", capabilityId);
        actionData.put("chatTraceId", chatTraceId);

        Map<String, Object> actionItem = new HashMap<>();
        actionItem.put("data", actionData);
        actionItem.put("type", "endOutput");

        List<Map<String, Object>> actionList = new ArrayList<>();
        actionList.add(actionItem);

        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("actionList", actionList);
        returnMap.put("time", String.valueOf(System.currentTimeMillis()));
        returnMap.put("chatSessionId", chatSessionId);
        returnMap.put("chatTraceId", chatTraceId);

        iterator.put(JSON.toJSONString(returnMap));
    }

    @Override
    public void pushWaitingDone() {
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushWaitingDone: iterator is null, pusherId={}", getPusherId());
            return;
        }

        Map<String, Object> actionData = new HashMap<>();
        // The waitingDone event carries only the trace id, under both id and chatTraceId.
        actionData.put("id", chatTraceId);
        actionData.put("chatTraceId", chatTraceId);

        Map<String, Object> actionItem = new HashMap<>();
        actionItem.put("data", actionData);
        actionItem.put("type", "waitingDone");

        List<Map<String, Object>> actionList = new ArrayList<>();
        actionList.add(actionItem);

        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("actionList", actionList);
        returnMap.put("time", String.valueOf(System.currentTimeMillis()));
        returnMap.put("chatSessionId", chatSessionId);
        returnMap.put("chatTraceId", chatTraceId);

        iterator.put(JSON.toJSONString(returnMap));
    }

    @Override
    public void pushError(String errorMsg) {
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushError: iterator is null, pusherId={}", getPusherId());
            return;
        }

        // Error and completed events use a flat {event, message} object instead of the actionList
        // envelope, and neither one touches the accumulated text.
        Map<String, Object> errMap = new HashMap<>(16);
        errMap.put("event", "error");
        errMap.put("message", errorMsg);

        iterator.put(JSON.toJSONString(errMap));
    }

    @Override
    public void pushCompleted(String message) {
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushCompleted: iterator is null, pusherId={}", getPusherId());
            return;
        }

        Map<String, Object> completedMap = new HashMap<>(16);
        completedMap.put("event", "completed");
        completedMap.put("message", message);

        iterator.put(JSON.toJSONString(completedMap));
    }

    @Override
    public String getPusherId() {
        // Uses the same "sessionId_chatTraceId" form as MessagePusherFactory.buildKey, so
        // restorePusher can rebuild this pusher from it.
        return chatSessionId + "_" + chatTraceId;
    }

    /**
     * 获取会话ID（用于推送区分）
     *
     * @return 会话ID
     */
    @Override
    public String getSessionId() {
        // This is the string chat session id used for routing, not the Long set through
        // sessionIdForPersistence.
        return chatSessionId;
    }

    /**
     * 获取数据库会话ID（用于持久化）
     *
     * @return 数据库会话ID
     */
    public Long getSessionIdForPersistence() {
        return sessionIdForPersistence;
    }

    @Override
    public String getChatTraceId() {
        return chatTraceId;
    }

    @Override
    public String getCapabilityId() {
        return capabilityId;
    }

    /**
     * 推送聊天消息
     */
    private void pushChatMessage(String message, int index, String actionType, MessageOptions options) {
        BlockingIterator<String> iterator = getIterator();
        if (iterator == null) {
            logger.warn("pushChatMessage: iterator is null, pusherId={}, actionType={}",
                    getPusherId(), actionType);
            return;
        }

        // 构建实际使用的 ID（支持自定义或使用默认值）
        String flowId = options.getFlowId() != null ? options.getFlowId() : capabilityId;
        // Each id falls back when the options leave it null: flowId to capabilityId, taskId to
        // chatSessionId, and id to chatTraceId. The chatTraceId entry is always the pusher's own.
        String taskId = options.getTaskId() != null ? options.getTaskId() : chatSessionId;
        String id = options.getId() != null ? options.getId() : chatTraceId;

        Map<String, Object> actionData = new HashMap<>();
        actionData.put("chatTraceId", chatTraceId);
        actionData.put("concatLast", options.isConcatLast());
        actionData.put("flowId", flowId);
        actionData.put("id", id);
        actionData.put("index", index);
        actionData.put("message", message);
        actionData.put("replaceLast", options.isReplaceLast());
        actionData.put("stream", options.isStream());
        actionData.put("taskId", taskId);
        // The target area sent here comes straight from the options, even when it is null. The
        // targetArea field changes only in accumulateMessage.
        actionData.put("targetArea", options.getTargetArea());

        Map<String, Object> actionItem = new HashMap<>();
        actionItem.put("data", actionData);
        actionItem.put("type", actionType);

        List<Map<String, Object>> actionList = new ArrayList<>();
        actionList.add(actionItem);

        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("actionList", actionList);
        returnMap.put("time", String.valueOf(System.currentTimeMillis()));
        returnMap.put("chatSessionId", chatSessionId);
        returnMap.put("chatTraceId", chatTraceId);

        // The event is queued before accumulating. Because text is accumulated only after an
        // iterator was found, dropped pushes never reach the saved record.
        iterator.put(JSON.toJSONString(returnMap));

        // 累积消息内容用于持久化
        accumulateMessage(message, actionType, options);
        
        // 如果设置了立即保存，每次推送都保存到数据库
        if (saveImmediately) {
            // saveCurrentMessage only delegates to persistMessage, which saves both builders and
            // clears them.
            saveCurrentMessage();
        }
    }
    
    /**
     * 累积消息内容用于持久化
     */
    private void accumulateMessage(String message, String actionType, MessageOptions options) {
        // Only the exact type "think_chat" goes to the thought text; "chat" and any custom action
        // type join the content text. Example: chat "A", then think "x", then chat "B" leave
        // content "AB" and thought "x".
        if ("think_chat".equals(actionType)) {
            // 思考链消息累积到 thoughtBuilder
            thoughtBuilder.append(message);
        } else {
            // 普通聊天消息累积到 contentBuilder
            contentBuilder.append(message);
        }
        
        // 更新目标区域
        if (options.getTargetArea() != null) {
            this.targetArea = options.getTargetArea();
        }
    }

    /**
     * 获取 BlockingIterator
     *
     * @return BlockingIterator，如不存在则返回 null
     */
    @JsonIgnore
    private BlockingIterator<String> getIterator() {
        // The iterator is looked up on every call rather than cached. A pusher created before
        // register, or rebuilt by restorePusher, therefore still finds the current iterator, and
        // after remove every push is dropped.
        return MessagePusherFactory.getIterator(chatSessionId, chatTraceId);
    }
    
    /**
     * 持久化消息到数据库
     * 
     * <p>在 pushStreamDone、flush 或立即保存时调用，将累积的 contentBuilder 和 thoughtBuilder
     * 插入到消息表，然后清空 StringBuilder。
     */
    private void persistMessage() {
        // 检查是否有内容需要保存
        if (contentBuilder.length() == 0 && thoughtBuilder.length() == 0) {
            // flush and the saveImmediately path call this method directly, so this check also
            // keeps them from saving empty records.
            logger.debug("No content to persist, pusherId={}", getPusherId());
            return;
        }
        
        // 延迟初始化持久化接口（用于处理反序列化后的情况）
        if (persistence == null) {
            persistence = MessagePersistenceFactory.getInstance();
        }
        
        try {
            // 创建消息记录
            MessageRecord record = new MessageRecord();
            // sessionIdForPersistence may still be null here if its setter was never called.
            record.setSessionId(sessionIdForPersistence);
            record.setChatTraceId(chatTraceId);
            record.setType(messageType);
            // Everything accumulated since the last successful save becomes a single record, with
            // content and thought stored side by side.
            record.setContentTag(contentBuilder.toString());
            record.setThoughtTag(thoughtBuilder.toString());
            record.setMsgStatus("sent");
            record.setEnable("1");
            record.setTargetArea(targetArea);
            
            // 设置系统字段（Java Model）
            record.setCreateTime(new Date());
            record.setModifyTime(new Date());
            
            // 设置创建人ID（可选）- 优先使用设置的值，否则从 RequestContext 获取当前登录用户
            Long finalCreatorId = this.creatorId;
            if (finalCreatorId == null) {
                try {
                    // Any exception from the request context is logged and swallowed. The creator
                    // is then left unset, and the save goes ahead.
                    finalCreatorId = RequestContext.get().getCurrUserId();
                } catch (Exception e) {
                    logger.warn("Failed to get current user id from RequestContext: {}", e.getMessage());
                }
            }
            if (finalCreatorId != null) {
                record.setCreatorId(finalCreatorId);
            }
            
            // 设置运行记录ID（可选）
            if (this.runId != null) {
                record.setRunId(this.runId);
            }
            
            // 保存到数据库
            persistence.save(record);
            
            // Lengths are logged before the builders are cleared, so they reflect what was saved.
            logger.info("Message persisted: sessionId={}, chatSessionId={}, chatTraceId={}, contentLen={}, thoughtLen={}",
                    sessionIdForPersistence, chatSessionId, chatTraceId,
                    contentBuilder.length(), thoughtBuilder.length());
            
            // 清空累积内容
            clearAccumulators();
            
        } catch (Exception e) {
            // On failure the builders are not cleared, so the text is kept and goes into the next
            // save attempt together with anything pushed in the meantime.
            logger.error("Failed to persist message: pusherId={}", getPusherId(), e);
        }
    }
    
    /**
     * 清空累积的内容
     */
    private void clearAccumulators() {
        // setLength(0) empties the final builders in place so that they can be reused.
        contentBuilder.setLength(0);
        thoughtBuilder.setLength(0);
    }
    
    /**
     * 保存当前累积的内容到数据库
     * 
     * <p>用于 saveImmediately=true 时每次推送后立即保存消息
     */
    private void saveCurrentMessage() {
        persistMessage();
    }
    
    /**
     * 手动触发保存
     */
    public void flush() {
        // Saves whatever has accumulated without sending streamDone. It does nothing when both
        // builders are empty.
        persistMessage();
    }
    
    /**
     * 获取当前累积的内容
     */
    public String getAccumulatedContent() {
        // Returns a String copy of the current builder; after a successful save it is empty.
        return contentBuilder.toString();
    }
    
    /**
     * 获取当前累积的思考链
     */
    public String getAccumulatedThought() {
        return thoughtBuilder.toString();
    }
}
