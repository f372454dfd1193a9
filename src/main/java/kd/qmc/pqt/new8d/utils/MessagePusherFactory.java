/*
 * Keeps a process-wide, thread-safe registry that maps a session id and trace id pair, joined as
 * "sessionId_chatTraceId", to the BlockingIterator an SSE stream reads from, and builds
 * SseMessagePusher instances for such pairs. Pushers hold no iterator themselves. Each push looks
 * the iterator up here by the same key, so register must run before anything is pushed, and remove
 * ends delivery for that pair. The factory methods only construct pushers and never read or change
 * the map.
 */
package kd.qmc.pqt.new8d.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 消息推送器工厂类
 * 
 * <p>维护 "sessionId_chatTraceId" 到 BlockingIterator 的映射，
 * 实现会话级别的消息推送器管理。
 * 
 * <p>使用示例：
 * <pre>{@code
 * // 注册
 * MessagePusherFactory.register(sessionId, chatTraceId, iterator);
 * 
 * // 获取
 * BlockingIterator<String> iter = MessagePusherFactory.getIterator(sessionId, chatTraceId);
 * 
 * // 创建推送器
 * MessagePusher pusher = MessagePusherFactory.createPusher(sessionId, chatTraceId, capabilityId);
 * 
 * // 移除
 * MessagePusherFactory.remove(sessionId, chatTraceId);
 * }</pre>
 *
 */

public class MessagePusherFactory {

    private static final Log logger = LogFactory.getLog(MessagePusherFactory.class);

    /** 存储 "sessionId_chatTraceId" -> BlockingIterator<String> 的映射 */
    private static final ConcurrentHashMap<String, BlockingIterator<String>> ITERATOR_MAP =
            new ConcurrentHashMap<>(16);

    /**
     * 注册消息迭代器
     *
     * @param sessionId   会话ID
     * @param chatTraceId 追踪ID
     * @param iterator    BlockingIterator<String> 实例
     */
    public static void register(String sessionId, String chatTraceId,
                                BlockingIterator<String> iterator) {
        String key = buildKey(sessionId, chatTraceId);
        // Registering a pair that is already present replaces its iterator. ConcurrentHashMap
        // rejects a null iterator with NullPointerException.
        ITERATOR_MAP.put(key, iterator);
        logger.info("MessagePusherFactory register: key={}", key);
    }

    /**
     * 获取消息迭代器
     *
     * @param sessionId   会话ID
     * @param chatTraceId 追踪ID
     * @return BlockingIterator，如不存在则返回 null
     */
    public static BlockingIterator<String> getIterator(String sessionId, String chatTraceId) {
        String key = buildKey(sessionId, chatTraceId);
        // Returns null for an unregistered pair or after remove. SseMessagePusher then drops the
        // event and logs a warning.
        return ITERATOR_MAP.get(key);
    }

    /**
     * 移除消息迭代器
     *
     * @param sessionId   会话ID
     * @param chatTraceId 追踪ID
     */
    public static void remove(String sessionId, String chatTraceId) {
        String key = buildKey(sessionId, chatTraceId);
        // Removing an absent key does nothing, but the removal is still logged.
        ITERATOR_MAP.remove(key);
        logger.info("MessagePusherFactory remove: key={}", key);
    }

    /**
     * 检查是否存在
     *
     * @param sessionId   会话ID
     * @param chatTraceId 追踪ID
     * @return 是否存在
     */
    public static boolean exists(String sessionId, String chatTraceId) {
        String key = buildKey(sessionId, chatTraceId);
        return ITERATOR_MAP.containsKey(key);
    }

    /**
     * 创建 SSE 消息推送器
     *
     * @param sessionId   会话ID
     * @param chatTraceId 追踪ID
     * @param capabilityId 能力ID
     * @return SSE 消息推送器实例
     */
    public static MessagePusher createPusher(String sessionId, String chatTraceId,
                                              String capabilityId) {
        // The pusher is created whether or not an iterator is registered for the pair. It resolves
        // the iterator only when it pushes.
        return new SseMessagePusher(sessionId, chatTraceId, capabilityId);
    }

    /**
     * 尝试从状态 Map 中创建/获取 SSE 消息推送器
     *
     * @param state 状态 Map（需要包含 chatSessionId 和 chatTraceId）
     * @return SSE 消息推送器实例，如果参数不足则返回 null
     */
    public static MessagePusher createMessagePusher(Map<String, Object> state) {
        // These values must be Strings or the casts throw ClassCastException. A missing
        // capabilityId is passed on as null.
        String chatSessionId = (String) state.get("chatSessionId");
        String chatTraceId = (String) state.get("chatTraceId");
        String capabilityId = (String) state.get("capabilityId");

        // Returns null instead of a pusher when either id is null or empty.
        if (StringUtils.isNotEmpty(chatSessionId) && StringUtils.isNotEmpty(chatTraceId)) {
            return new SseMessagePusher(chatSessionId, chatTraceId, capabilityId);
        }
        return null;
    }

    /**
     * 从 pusherId 恢复推送器
     *
     * <p>根据 pusherId 重新创建推送器实例。
     * pusherId 格式为 "sessionId_chatTraceId"。
     *
     * @param pusherId    推送器ID
     * @param capabilityId 能力ID
     * @return SSE 消息推送器实例
     */
    public static MessagePusher restorePusher(String pusherId, String capabilityId) {
        // This reverses buildKey and SseMessagePusher.getPusherId: "s1_t9" gives session "s1" and
        // trace "t9". With more separators only the first two pieces are used, so "a_b_c" gives
        // "a" and "b".
        String[] parts = pusherId.split("_");
        if (parts.length >= 2) {
            String sessionId = parts[0];
            String chatTraceId = parts[1];
            return new SseMessagePusher(sessionId, chatTraceId, capabilityId);
        }
        // A pusherId with no separator, such as "abc", splits into one piece and is rejected.
        throw new IllegalArgumentException("Invalid pusherId format: " + pusherId);
    }

    /**
     * 构建存储键
     */
    private static String buildKey(String sessionId, String chatTraceId) {
        // Must match SseMessagePusher.getPusherId so that a pusher finds the iterator registered
        // for it; for example, "s1" and "t9" give "s1_t9".
        return sessionId + "_" + chatTraceId;
    }

    /**
     * 获取存储的会话数量
     *
     * @return 会话数量
     */
    public static int size() {
        return ITERATOR_MAP.size();
    }
}
