/*
 * Streams a model's answer to the chat client as thinking output while collecting the full text
 * into one state key. On execute, the node resolves a user prompt and finds a message pusher. It
 * then sends the system and user prompts through the chat client, using request options from
 * ChatConfig and a logging advisor. Each non-empty chunk of the reactive stream is appended to a
 * buffer and pushed with a rising index. When the stream ends, a stream-done signal is sent and
 * the joined text is returned under outputKey. The builder checks the required settings and fixes
 * the push options, so one instance always pushes with the same options.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

public class ThinkingStreamNode extends AbstractTemplateNode {

    private static final Log logger = LogFactory.getLog(ThinkingStreamNode.class);

    private final ChatClient chatClient;
    private final String systemPrompt;
    private final String userPromptKey;
    private final String userPrompt;
    /**
     * Third of the prompt sources; getUserPrompt sets the order in which they are tried.
     */
    private final Function<OverAllState, String> userPromptFunction;
    private final String outputKey;
    private final MessageOptions messageOptions;
    private final boolean concatLast;
    private final boolean replaceLast;

    private ThinkingStreamNode(Builder builder) {
        super(builder.nodeId);
        this.chatClient = builder.chatClient;
        this.systemPrompt = builder.systemPrompt;
        this.userPromptKey = builder.userPromptKey;
        this.userPrompt = builder.userPrompt;
        this.userPromptFunction = builder.userPromptFunction;
        this.outputKey = builder.outputKey;
        this.concatLast = builder.concatLast;
        this.replaceLast = builder.replaceLast;
        // Every chunk is pushed with these options: streaming on, action type "think_chat", and
        // the builder's concatLast and replaceLast flags passed through unchanged.
        this.messageOptions = MessageOptions.builder()
                .stream(true)
                .actionType("think_chat")
                .concatLast(concatLast)
                .replaceLast(replaceLast)
                .build();
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        logger.info("ThinkingStreamNode executing: nodeId={}", nodeId);

        String actualUserPrompt = getUserPrompt(state);
        // A missing or empty prompt skips the model call entirely and writes an empty string to
        // outputKey.
        if (actualUserPrompt == null || actualUserPrompt.isEmpty()) {
            logger.warn("ThinkingStreamNode: no user prompt, nodeId={}", nodeId);
            return Jdk8Compatible.Map.of(outputKey, "");
        }

        MessagePusher messagePusher = getMessagePusher(state);
        if (messagePusher == null) {
            logger.error("ThinkingStreamNode: messagePusher is null, cannot stream thinking");
            // Without a pusher the model is not called, so outputKey gets an empty string rather
            // than a result.
            return Jdk8Compatible.Map.of(outputKey, "");
        }

        // Both are used inside the stream callback, which can only capture effectively final
        // locals, so a StringBuilder and an AtomicInteger serve as the mutable text and counter.
        StringBuilder fullResponse = new StringBuilder();
        AtomicInteger index = new AtomicInteger(0);

        try {
            // blockLast at the end of this chain makes the call wait until the stream completes or
            // fails, so the code after it sees the full text.
            chatClient.request(ChatConfig.requestOptions())
                    .system(systemPrompt)
                    .user(actualUserPrompt)
                    .advisors(new LoggingAdvisor())
                    .stream()
                    .doOnNext(chatResponse -> {
                        String text = chatResponse.aiMessage().getText();
                        // Null and empty chunks are neither stored nor pushed and use no index:
                        // chunks "A", "", "B" are pushed as "A" at 0 and "B" at 1, and the result
                        // is "AB".
                        if (text != null && !text.isEmpty()) {
                            fullResponse.append(text);
                            messagePusher.pushThinkChat(text, index.getAndIncrement(), messageOptions);
                        }
                    })
                    .blockLast();

            // Sent once after all chunks, only on success; the catch block sends it on failure.
            messagePusher.pushStreamDone();

            String result = fullResponse.toString();
            logger.info("ThinkingStreamNode completed: nodeId={}, responseLength={}", nodeId, result.length());
            return Jdk8Compatible.Map.of(outputKey, result);

        } catch (Exception e) {
            logger.error("ThinkingStreamNode error: nodeId={}", nodeId, e);
            // The end signal is sent before rethrowing, so the client still gets it when the model
            // call fails.
            messagePusher.pushStreamDone();
            throw e;
        }
    }

    /**
     * Sources are tried in a fixed order: a non-empty fixed userPrompt, then userPromptFunction,
     * then the value under userPromptKey converted with toString. For example, with userPrompt ""
     * and userPromptKey "q" both set, the empty fixed prompt is skipped and the state value under
     * "q" is used. The function's result is returned as is, even when it is null or empty.
     */
    private String getUserPrompt(OverAllState state) {
        if (userPrompt != null && !userPrompt.isEmpty()) {
            return userPrompt;
        }
        if (userPromptFunction != null) {
            return userPromptFunction.apply(state);
        }
        if (userPromptKey != null && !userPromptKey.isEmpty()) {
            Object value = state.data().get(userPromptKey);
            return value != null ? value.toString() : null;
        }
        return null;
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
        private ChatClient chatClient;
        private String systemPrompt;
        private String userPromptKey;
        private String userPrompt;
        private Function<OverAllState, String> userPromptFunction;
        private String outputKey;
        /**
         * Both flags default to false and are only forwarded into MessageOptions.
         */
        private boolean concatLast = false;
        private boolean replaceLast = false;

        public Builder nodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder chatClient(ChatClient chatClient) {
            this.chatClient = chatClient;
            return this;
        }

        public Builder systemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        public Builder userPromptKey(String userPromptKey) {
            this.userPromptKey = userPromptKey;
            return this;
        }

        public Builder userPrompt(String userPrompt) {
            this.userPrompt = userPrompt;
            return this;
        }

        public Builder userPromptFunction(Function<OverAllState, String> userPromptFunction) {
            this.userPromptFunction = userPromptFunction;
            return this;
        }

        public Builder outputKey(String outputKey) {
            this.outputKey = outputKey;
            return this;
        }

        public Builder concatLast(boolean concatLast) {
            this.concatLast = concatLast;
            return this;
        }

        public Builder replaceLast(boolean replaceLast) {
            this.replaceLast = replaceLast;
            return this;
        }

        public ThinkingStreamNode build() {
            if (nodeId == null || nodeId.isEmpty()) {
                throw new IllegalArgumentException("nodeId must be set");
            }
            if (chatClient == null) {
                throw new IllegalArgumentException("chatClient must be set");
            }
            if (outputKey == null || outputKey.isEmpty()) {
                throw new IllegalArgumentException("outputKey must be set");
            }
            // Only checks that some source is set; an empty userPrompt passes here and is skipped
            // at execute time.
            if (userPrompt == null && userPromptKey == null && userPromptFunction == null) {
                throw new IllegalArgumentException("userPrompt, userPromptKey or userPromptFunction must be set");
            }
            return new ThinkingStreamNode(this);
        }
    }
}
