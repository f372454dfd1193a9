/*
 * Pushes a one-off guidance text to the user over the SSE stream of the current agent
 * conversation. stream reads the agent state from the tool context under "_AGENT_STATE_" and asks
 * MessagePusherFactory for a pusher built from that state map. It then writes the text as a single
 * chat message between two stream-done markers. Null or empty text, a missing context, state or
 * pusher, and any exception all end in a return or a logged warning, so callers never get an
 * exception back.
 */
package kd.qmc.pqt.new8d.utils;

import java.security.SecureRandom;
import java.util.Map;

import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 输出提示用户文本到SSE流
 *
 * <p><b>使用方式：</b>
 * <pre>
 * GuideTextHelper.stream("抱歉...", toolContext);
 * </pre>
 */
public class GuideTextHelper {

    private static final Log logger = LogFactory.getLog(GuideTextHelper.class);

    /** 打字机效果：每 chunk 字符数范围（3~10，强随机） */
    private static final int CHUNK_SIZE_MIN = 3;
    private static final int CHUNK_SIZE_MAX = 10;

    /** 打字机效果：每个 chunk 之间的延时（毫秒），快速播放 */
    private static final long CHUNK_DELAY_MS = 30L;

    /** 密码学安全随机数生成器 */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * The constructor throws, so even reflective instantiation fails and the class stays
     * static-only.
     */
    private GuideTextHelper() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * 将文本推送到SSE流
     *
     * @param guidanceMessage 要推送的文本
     * @param toolContext     工具上下文
     */
    public static void stream(String guidanceMessage, ToolContext toolContext) {
        // Null or empty text returns silently, with no warning, unlike the other early exits
        // below.
        if (guidanceMessage == null || guidanceMessage.isEmpty()) {
            return;
        }

        if (toolContext == null) {
            logger.warn("GuideTextHelper.stream: toolContext is null, skip streaming");
            return;
        }

        try {
            Map<String, Object> stateMap = extractStateMap(toolContext);

            // A null map comes from extractStateMap when the context has no OverAllState. A
            // sessionId entry that is not a Long makes the cast below throw, and the catch turns
            // that into a warning.
            if (stateMap == null) {
                logger.warn("GuideTextHelper.stream: state map is null, skip streaming");
                return;
            }

            // The cast assumes the factory returns an SseMessagePusher for this state. Any other
            // pusher type throws ClassCastException, which the catch below logs as a warning.
            SseMessagePusher sse = (SseMessagePusher) MessagePusherFactory.createMessagePusher(stateMap);

            if (sse == null) {
                logger.warn("GuideTextHelper.stream: message pusher is null, skip streaming");
                return;
            }

            // 设置用于持久化的会话ID
            sse.sessionIdForPersistence((Long)stateMap.get("sessionId"));
            // 先推送一次结束标记，切断之前的消息
            sse.pushStreamDone();
            sse.saveImmediately(false);
            // Chat index 0 is used because the text goes out as one whole message. The done marker
            // pushed before it and after it keeps the message apart from earlier and later output.
            sse.pushChat(guidanceMessage, 0);

            // 再次推送结束标记
            sse.pushStreamDone();

        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace, and the exception is not
            // rethrown.
            logger.warn("GuideTextHelper.stream: failed to stream guidance message: {}", e.getMessage());
        }
    }

    /**
     * 以打字机效果逐块推送文本到SSE
     *
     * <p>每块长度为 CHUNK_SIZE_MIN ~ CHUNK_SIZE_MAX 之间的随机值，
     * 块之间有 CHUNK_DELAY_MS 毫秒的延时，模拟真实输出效果。
     *
     * @param pusher SSE消息推送器
     * @param text   要推送的完整文本
     */
    private static void streamWithTypewriter(SseMessagePusher pusher, String text) {
        int len = text.length();
        int index = 0;
        int chunkIndex = 0;

        // 使用流式选项，确保打字机效果
        MessageOptions webchatStreamingOptions = MessageOptions.streamChatOptions();

        while (index < len) {
            // 强随机化：每次循环重新随机块大小
            int chunkSize = CHUNK_SIZE_MIN + SECURE_RANDOM.nextInt(CHUNK_SIZE_MAX - CHUNK_SIZE_MIN + 1);
            int end = Math.min(index + chunkSize, len);
            String chunk = text.substring(index, end);

            // 推送本块内容
            pusher.pushChat(chunk, chunkIndex, webchatStreamingOptions);

            // 非最后一块时延时，模拟打字机效果
            if (end < len) {
                try {
                    Thread.sleep(CHUNK_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.warn("GuideTextHelper.streamWithTypewriter: interrupted, breaking");
                    break;
                }
            }

            index = end;
            chunkIndex++;
        }
    }

    /**
     * 从ToolContext提取state map
     */
    private static Map<String, Object> extractStateMap(ToolContext toolContext) {
        // Returns null both when the key is absent and when it holds something other than an
        // OverAllState. stream treats both cases as "skip streaming".
        Object stateObj = toolContext.get("_AGENT_STATE_");
        if (stateObj instanceof OverAllState) {
            return ((OverAllState) stateObj).data();
        }
        return null;
    }
}
