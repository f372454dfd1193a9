/*
 * Wraps a MessagePusher with a one-shot lifecycle for a streamed reply. start sends waiting once,
 * each text or think fragment is pushed with the next index from a shared counter, and complete
 * sends streamDone, endOutput and waitingDone once, in that order. Any push starts the stream
 * automatically. pushTextWithThink splits text at marker strings into chat and think pushes and
 * remembers across calls whether it is inside a think block. The atomic flags make start and
 * complete fire once even under concurrent calls, and reset clears them for reuse.
 */
package kd.qmc.pqt.new8d.utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流式消息推送助手
 * 
 * <p>提供流式输出的高级封装，简化消息推送流程：
 * <ul>
 *   <li>自动管理消息序号</li>
 *   <li>处理think标签内容</li>
 *   <li>支持流式文本分批推送</li>
 *   <li>自动处理 waiting/waitingDone/streamDone 事件</li>
 * </ul>
 * 
 * <p>使用示例：
 * <pre>{@code
 * MessagePusher pusher = MessagePusherFactory.createPusher(
 *     chatSessionId, chatTraceId, capabilityId);
 * 
 * StreamingMessageHelper helper = new StreamingMessageHelper(pusher);
 * helper.start();  // 自动推送 waiting
 * 
 * // 推送普通消息
 * helper.pushText("正在分析...");
 * 
 * // 推送思考过程
 * helper.pushThink("用户希望...");
 * 
 * // 推送 Markdown 内容
 * helper.pushText("根据分析，结果如下：\n\n| 项目 | 数量 |\n|---|---|\n| A | 100 |");
 * 
 * // 流式推送长文本
 * for (String chunk : longText.split("\n")) {
 *     helper.pushText(chunk + "\n");
 * }
 * 
 * helper.complete();  // 自动推送 streamDone, endOutput, waitingDone
 * }</pre>
 * 
 *
 */

public class StreamingMessageHelper {

    private static final Log logger = LogFactory.getLog(StreamingMessageHelper.class);

    /** think 标签开始标记 */
    public static final String THINK_START = "🤔";
    
    /** think 标签结束标记 */
    public static final String THINK_END = "🤔";

    /** 消息推送器 */
    private final MessagePusher pusher;

    /** 消息序号 */
    private final AtomicInteger messageIndex;

    /** 是否处于 think 模式 */
    private final AtomicBoolean inThinkMode;

    /** 是否已开始 */
    private final AtomicBoolean started;

    /** 是否已完成 */
    private final AtomicBoolean completed;

    /**
     * 创建流式消息助手
     *
     * @param pusher 消息推送器
     */
    public StreamingMessageHelper(MessagePusher pusher) {
        this.pusher = pusher;
        // Indices start at 0 and advance only when a fragment is actually pushed.
        this.messageIndex = new AtomicInteger(0);
        this.inThinkMode = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);
        this.completed = new AtomicBoolean(false);
    }

    /**
     * 开始流式输出
     * 
     * <p>自动推送 waiting 事件
     *
     * @return this，支持链式调用
     */
    public StreamingMessageHelper start() {
        // compareAndSet lets only the first caller push waiting; repeated or concurrent calls
        // return without sending another event.
        if (started.compareAndSet(false, true)) {
            pusher.pushWaiting();
            logger.debug("StreamingMessageHelper started: pusherId={}", pusher.getPusherId());
        }
        return this;
    }

    /**
     * 完成流式输出
     * 
     * <p>自动推送 streamDone, endOutput, waitingDone 事件
     */
    public void complete() {
        // complete does not check started, so calling it first sends the three closing events
        // without any waiting event. A second call sends nothing.
        if (completed.compareAndSet(false, true)) {
            pusher.pushStreamDone();
            pusher.pushEndOutput();
            pusher.pushWaitingDone();
            logger.debug("StreamingMessageHelper completed: pusherId={}", pusher.getPusherId());
        }
    }

    /**
     * 推送错误消息
     *
     * @param errorMsg 错误消息
     */
    public void error(String errorMsg) {
        // error neither starts nor completes the helper, so complete can still be called
        // afterwards and sends the closing events.
        pusher.pushError(errorMsg);
        logger.error("StreamingMessageHelper error: pusherId={}, error={}", 
                pusher.getPusherId(), errorMsg);
    }

    /**
     * 推送普通文本消息
     * 
     * <p>消息会自动添加到聊天流中
     *
     * @param text 文本内容
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushText(String text) {
        // The helper is started even when the text is null or empty and nothing gets pushed.
        ensureStarted();
        if (text != null && !text.isEmpty()) {
            // getAndIncrement hands out 0, 1, 2 and so on, so each fragment gets a distinct index
            // even across threads.
            pusher.pushChat(text, messageIndex.getAndIncrement());
        }
        return this;
    }

    /**
     * 推送普通文本消息（带选项）
     *
     * @param text    文本内容
     * @param options 消息选项
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushText(String text, MessageOptions options) {
        ensureStarted();
        if (text != null && !text.isEmpty()) {
            pusher.pushChat(text, messageIndex.getAndIncrement(), options);
        }
        return this;
    }

    /**
     * 推送思考过程
     * 
     * <p>思考内容以 think_chat 类型推送，与正常聊天区分
     *
     * @param text 思考内容
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushThink(String text) {
        ensureStarted();
        if (text != null && !text.isEmpty()) {
            pusher.pushThinkChat(text, messageIndex.getAndIncrement());
        }
        return this;
    }

    /**
     * 推送思考过程（带选项）
     *
     * @param text    思考内容
     * @param options 消息选项
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushThink(String text, MessageOptions options) {
        ensureStarted();
        if (text != null && !text.isEmpty()) {
            pusher.pushThinkChat(text, messageIndex.getAndIncrement(), options);
        }
        return this;
    }

    /**
     * 推送带 think 标签的完整文本
     * 
     * <p>自动解析 think 标签，将内容分类推送
     * <p>支持多个分散的 think 标签，think 模式状态跨调用保留
     *
     * @param text 包含 think 标签的完整文本
     * @param thinkStart 思考开始标记
     * @param thinkEnd 思考结束标记
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushTextWithThink(String text, String thinkStart, String thinkEnd) {
        ensureStarted();
        if (text == null || text.isEmpty()) {
            return this;
        }

        // Example with markers "[" and "]" and text "a[b]c", starting outside think mode: "a" is
        // pushed as chat and the start marker switches think mode on. "b" then goes out as think
        // content and the end marker switches it off. Finally "c" is pushed as chat by the last
        // branch.
        int pos = 0;
        int len = text.length();
        int thinkStartLen = thinkStart.length();
        int thinkEndLen = thinkEnd.length();

        while (pos < len) {
            // 查找最近的 think start 或 end 标签
            int thinkStartIdx = text.indexOf(thinkStart, pos);
            // Both searches start at pos, but only the marker that matches the current mode is
            // acted on. The other marker is passed through as ordinary text.
            int thinkEndIdx = text.indexOf(thinkEnd, pos);

            // 不在 think 模式且找到 think start
            if (!inThinkMode.get() && thinkStartIdx >= pos) {
                // 推送 think start 之前的普通文本
                if (thinkStartIdx > pos) {
                    String beforeThink = text.substring(pos, thinkStartIdx);
                    pusher.pushChat(beforeThink, messageIndex.getAndIncrement());
                }
                // 进入 think 模式
                inThinkMode.set(true);
                // Markers themselves are never pushed; pos simply moves past them.
                pos = thinkStartIdx + thinkStartLen;
            } else if (inThinkMode.get() && thinkEndIdx >= pos) {
                // 推送 think end 之前的 think 内容
                String thinkContent = text.substring(pos, thinkEndIdx);
                // An empty block such as "[]" pushes nothing but still leaves think mode.
                if (thinkContent.length() > 0) {
                    pusher.pushThinkChat(thinkContent, messageIndex.getAndIncrement());
                }
                // 退出 think 模式
                inThinkMode.set(false);
                pos = thinkEndIdx + thinkEndLen;
            } else {
                // 处理剩余的文本
                if (pos < len) {
                    String remaining = text.substring(pos);
                    // Text after the last relevant marker keeps the current mode. An unclosed
                    // block therefore ends this call in think mode, and the next call's text
                    // starts as think content.
                    if (inThinkMode.get()) {
                        pusher.pushThinkChat(remaining, messageIndex.getAndIncrement());
                    } else {
                        pusher.pushChat(remaining, messageIndex.getAndIncrement());
                    }
                }
                break;
            }
        }
        return this;
    }

    /**
     * 推送带 think 标签的完整文本（使用默认标记）
     *
     * @param text 包含 think 标签的完整文本
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushTextWithThink(String text) {
        // The default start and end markers are the same string, so successive occurrences
        // alternate between entering and leaving think mode.
        return pushTextWithThink(text, THINK_START, THINK_END);
    }

    /**
     * 推送多行文本
     * 
     * <p>逐行作为普通文本推送，空行跳过
     *
     * @param lines 文本行数组
     * @return this，支持链式调用
     */
    public StreamingMessageHelper pushMessages(String... lines) {
        ensureStarted();
        if (lines != null) {
            for (String line : lines) {
                // pushText skips null and empty lines, so they consume no index.
                pushText(line);
            }
        }
        return this;
    }

    /**
     * 检查是否已开始
     *
     * @return 是否已开始
     */
    public boolean isStarted() {
        return started.get();
    }

    /**
     * 检查是否已完成
     *
     * @return 是否已完成
     */
    public boolean isCompleted() {
        return completed.get();
    }

    /**
     * 获取当前消息序号
     *
     * @return 消息序号
     */
    public int getCurrentIndex() {
        return messageIndex.get();
    }

    /**
     * 重置状态（允许复用）
     */
    public void reset() {
        // Only the helper's flags and counter are reset. The next push or start sends waiting
        // again, and indices restart at 0.
        this.messageIndex.set(0);
        this.inThinkMode.set(false);
        this.started.set(false);
        this.completed.set(false);
        logger.debug("StreamingMessageHelper reset: pusherId={}", pusher.getPusherId());
    }

    /**
     * 确保已启动
     */
    private void ensureStarted() {
        if (!started.get()) {
            logger.warn("StreamingMessageHelper not started, auto starting: pusherId={}", pusher.getPusherId());
            // start checks again with compareAndSet, so two threads that pass this test together
            // still send waiting only once.
            start();
        }
    }
}
