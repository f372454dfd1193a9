/*
 * Pushes a fixed or state-derived text message to the chat front end. The text comes from
 * messageFunction when it is set, otherwise from the fixed messages, each pushed with a rising
 * index. The push uses the node's MessageOptions (default: chat in the left area), and a
 * stream-done signal closes the message. The pusher is the one stored in state, else one rebuilt
 * from the chat ids in state. The node changes no state key. The self-typed Builder lets subclasses
 * such as HumanFeedbackNode extend the same fluent settings.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Map;
import java.util.function.Function;

import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 消息节点
 * 将固定消息或从状态中生成的消息推送到前端。
 */
public class MessageNode extends AbstractTemplateNode {

    private static final Log logger = LogFactory.getLog(MessageNode.class);

    private final String[] messages;
    private final MessageOptions messageOptions;
    private final Function<OverAllState, String> messageFunction;

    /**
     * 目标区域，默认取 messageOptions 中的目标区域
     */
    protected String targetArea;

    protected MessageNode(String nodeId, String[] messages, MessageOptions messageOptions,
                          Function<OverAllState, String> messageFunction) {
        super(nodeId);
        this.messages = messages;
        this.messageOptions = messageOptions;
        this.messageFunction = messageFunction;
        this.targetArea = messageOptions.getTargetArea();
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        // 优先使用 messageFunction，否则使用固定消息
        String[] texts = messageFunction != null ? new String[]{messageFunction.apply(state)} : messages;

        MessagePusher messagePusher = getMessagePusher(state);
        if (messagePusher == null) {
            logger.error("MessageNode: messagePusher is null, cannot push message, nodeId={}", nodeId);
            return Jdk8Compatible.Map.of();
        }
        if (messagePusher instanceof SseMessagePusher && targetArea != null) {
            ((SseMessagePusher) messagePusher).targetArea(targetArea);
        }

        int index = 0;
        for (String text : texts) {
            // 空消息不推送
            if (text != null && !text.isEmpty()) {
                messagePusher.pushChat(text, index++, messageOptions);
            }
        }
        messagePusher.pushStreamDone();
        return Jdk8Compatible.Map.of();
    }

    private MessagePusher getMessagePusher(OverAllState state) {
        Object pusherObj = state.data().get("messagePusher");
        if (pusherObj instanceof MessagePusher) {
            return (MessagePusher) pusherObj;
        }
        return MessagePusherFactory.createMessagePusher(state.data());
    }

    public static Builder<?> builder() {
        return new DefaultBuilder();
    }

    private static class DefaultBuilder extends Builder<DefaultBuilder> {
    }

    /**
     * 构建器类，T 为子类构建器类型
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {

        protected String nodeId;
        protected String[] messages;
        protected Function<OverAllState, String> messageFunction;
        protected MessageOptions messageOptions;
        protected String targetArea;

        public T nodeId(String nodeId) {
            this.nodeId = nodeId;
            return (T) this;
        }

        public T messages(String... messages) {
            this.messages = messages;
            return (T) this;
        }

        public T messageFunction(Function<OverAllState, String> messageFunction) {
            this.messageFunction = messageFunction;
            return (T) this;
        }

        public T messageOptions(MessageOptions messageOptions) {
            this.messageOptions = messageOptions;
            return (T) this;
        }

        public MessageNode build() {
            if (messages == null && messageFunction == null) {
                throw new IllegalArgumentException("messages or messageFunction must be set");
            }
            if (messageOptions == null) {
                messageOptions = MessageOptions.defaultOptions();
            }
            return new MessageNode(nodeId, messages, messageOptions, messageFunction);
        }
    }
}
