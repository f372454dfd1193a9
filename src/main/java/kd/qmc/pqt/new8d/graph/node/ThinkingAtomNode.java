/*
 * Pushes one or more fixed or state-derived messages to the chat client as thinking output,
 * without calling a model. The builder requires a node id and either a message array or a function
 * of the graph state. On execute, the node resolves its messages, finds a message pusher, and
 * sends each message followed by a stream-done signal. The pusher is the state's "messagePusher"
 * entry when that entry holds one; otherwise a new SSE pusher is built from the session and trace
 * ids in the state. The messages are returned under "response".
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
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

public class ThinkingAtomNode extends AbstractTemplateNode {

    private static final Log logger = LogFactory.getLog(ThinkingAtomNode.class);

    /**
     * Null when the builder gave no array; doExecute then resolves the messages from
     * messageFunction on each run.
     */
    private String[] messages;
    private final Function<OverAllState, String> messageFunction;
    private final MessageOptions messageOptions;

    private ThinkingAtomNode(String nodeId, String[] messages, Function<OverAllState, String> messageFunction) {
        super(nodeId);
        this.messages = messages;
        this.messageFunction = messageFunction;
        // The options come from a preset in MessageOptions and are shared by every push this node
        // makes.
        this.messageOptions = MessageOptions.atomThinkOptions();
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        String[] messages = this.messages;
        // An explicit array takes precedence; the function is used only when no array was given,
        // and its single result is wrapped in a one-element array.
        if (messages == null && messageFunction != null) {
            messages = new String[]{messageFunction.apply(state)};
        }

        // An empty array from the builder, such as messages() called with no arguments, passes
        // build() and ends here with an empty response.
        if (messages == null || messages.length == 0) {
            logger.warn("ThinkingAtomNode: no messages to push, nodeId={}", nodeId);
            return Jdk8Compatible.Map.of("response", "");
        }

        logger.info("ThinkingAtomNode pushing {} messages", messages.length);
        
        MessagePusher messagePusher = getMessagePusher(state);
        if (messagePusher == null) {
            logger.error("ThinkingAtomNode: messagePusher is null, cannot push messages");
            // With no way to push, the messages are still returned so later nodes can read them.
            return Jdk8Compatible.Map.of("response", messages);
        }

        // The index counts messages in order, so three messages are pushed with indexes 0, 1 and
        // 2.
        int index = 0;
        for (String msg : messages) {
            messagePusher.pushThinkChat(msg, index++, messageOptions);
            // Stream-done is sent after every message, not once after the loop, so each message is
            // followed by its own end signal.
            messagePusher.pushStreamDone();
        }
        return Jdk8Compatible.Map.of("response", messages);
    }

    private MessagePusher getMessagePusher(OverAllState state) {
        Object pusherObj = state.data().get("messagePusher");
        if (pusherObj instanceof MessagePusher) {
            return (MessagePusher) pusherObj;
        }

        String chatSessionId = getStringFromState(state, "chatSessionId");
        String chatTraceId = getStringFromState(state, "chatTraceId");
        String capabilityId = getStringFromState(state, "capabilityId");
        
        // Capability id may be null; only the session and trace ids are required to build a
        // pusher.
        if (chatSessionId == null || chatTraceId == null) {
            return null;
        }
        
        logger.debug("Creating new SseMessagePusher for chatSessionId={}", chatSessionId);
        return new SseMessagePusher(chatSessionId, chatTraceId, capabilityId);
    }
    
    private String getStringFromState(OverAllState state, String key) {
        Object value = state.data().get(key);
        return value != null ? value.toString() : null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String nodeId;
        private String[] messages;
        private Function<OverAllState, String> messageFunction;

        public Builder nodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder messages(String... messages) {
            this.messages = messages;
            return this;
        }

        public Builder messageFunction(Function<OverAllState, String> messageFunction) {
            this.messageFunction = messageFunction;
            return this;
        }

        public ThinkingAtomNode build() {
            if (nodeId == null || nodeId.isEmpty()) {
                throw new IllegalArgumentException("nodeId must be set");
            }
            // At least one source must be set; if both are set, the array wins at execute time.
            if (messages == null && messageFunction == null) {
                throw new IllegalArgumentException("messages or messageFunction must be set");
            }
            return new ThinkingAtomNode(nodeId, messages, messageFunction);
        }
    }
}
