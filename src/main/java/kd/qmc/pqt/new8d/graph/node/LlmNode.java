/*
 * Makes one non-streaming chat-model call and stores the reply text under one state key. The user
 * prompt is a fixed template, whose {name} placeholders are filled from the graph state, or else
 * the text held under userPromptKey. The system prompt, request options and advisors are passed to
 * the chat client as given. Nothing is pushed to the front end; display nodes read the stored text.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.input.PromptTemplate;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 大模型调用节点（非流式）
 * 调用一次大模型，将回复文本写入 outputKey。
 */
public class LlmNode extends AbstractTemplateNode {

    private static final Log logger = LogFactory.getLog(LlmNode.class);

    /**
     * Required: build() rejects a null client, so doExecute can call it without a check.
     */
    private final ChatClient chatClient;
    private final String systemPrompt;
    private final String userPrompt;
    /**
     * Read only when userPrompt is null or empty; its state value is converted with toString().
     */
    private final String userPromptKey;
    private final RequestOptions requestOptions;
    /**
     * Must not be null at run time, since doExecute turns it into an array on every call; the
     * builder starts it as an empty list, which sends no advisors.
     */
    private final List<? extends Advisor> advisors;
    /**
     * The single key this node returns, on success and on the empty-prompt path alike; build()
     * rejects null or empty.
     */
    private final String outputKey;

    private LlmNode(Builder builder) {
        super(builder.nodeId);
        this.chatClient = builder.chatClient;
        this.systemPrompt = builder.systemPrompt;
        this.userPrompt = builder.userPrompt;
        this.userPromptKey = builder.userPromptKey;
        this.requestOptions = builder.requestOptions;
        this.advisors = builder.advisors;
        this.outputKey = builder.outputKey;
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        logger.info("LlmNode executing: nodeId={}", nodeId);

        // For example, a userPrompt of "Summarize {problem}" with problem="seal leak" in state
        // renders to "Summarize seal leak".
        String actualUserPrompt = getUserPrompt(state);
        // 无用户提示词时不调用模型，输出空串
        if (actualUserPrompt == null || actualUserPrompt.isEmpty()) {
            logger.warn("LlmNode: no user prompt, nodeId={}", nodeId);
            // Returning the key with an empty string keeps it present for downstream readers even
            // though the model was never called.
            return Jdk8Compatible.Map.of(outputKey, "");
        }

        try {
            // One blocking call; the system prompt, rendered user prompt and advisors are attached
            // to the same request before call() sends it.
            ChatResponse response = chatClient.request(requestOptions)
                    .system(systemPrompt)
                    .user(actualUserPrompt)
                    .advisors(advisors.toArray(new Advisor[0]))
                    .call();

            // Any missing link (null response, message or text) yields an empty string, so
            // result.length() below and the returned value never see null.
            String result = response != null && response.aiMessage() != null
                    && response.aiMessage().getText() != null ? response.aiMessage().getText() : "";
            logger.info("LlmNode completed: nodeId={}, responseLength={}", nodeId, result.length());
            return Jdk8Compatible.Map.of(outputKey, result);
        } catch (Exception e) {
            logger.error("LlmNode error: nodeId={}", nodeId, e);
            // The same exception is rethrown after logging, so no output key is written; this
            // compiles without a throws clause because the try block throws only unchecked
            // exceptions.
            throw e;
        }
    }

    /**
     * 用户提示词来源顺序：非空的 userPrompt（用 state 渲染 {变量}），其次 userPromptKey 对应的 state 值
     */
    private String getUserPrompt(OverAllState state) {
        if (userPrompt != null && !userPrompt.isEmpty()) {
            // A non-empty template wins even when userPromptKey is also set; placeholders are
            // filled from the whole state data map.
            return new PromptTemplate(userPrompt).render(state.data());
        }
        if (userPromptKey != null && !userPromptKey.isEmpty()) {
            Object value = state.data().get(userPromptKey);
            // A missing key returns null, which doExecute handles as no prompt; a non-string value
            // such as Integer 42 becomes "42".
            return value != null ? value.toString() : null;
        }
        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * QuestionsGenerator 构建时不设置 nodeId，此时使用默认值
         */
        private String nodeId = "llm_node";
        private ChatClient chatClient;
        private String systemPrompt;
        private String userPrompt;
        private String userPromptKey;
        private RequestOptions requestOptions;
        private List<? extends Advisor> advisors = Collections.emptyList();
        private String outputKey;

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

        public Builder userPrompt(String userPrompt) {
            this.userPrompt = userPrompt;
            return this;
        }

        public Builder userPromptKey(String userPromptKey) {
            this.userPromptKey = userPromptKey;
            return this;
        }

        public Builder requestOptions(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
            return this;
        }

        public Builder advisors(List<? extends Advisor> advisors) {
            this.advisors = advisors;
            return this;
        }

        public Builder outputKey(String outputKey) {
            this.outputKey = outputKey;
            return this;
        }

        public LlmNode build() {
            if (chatClient == null) {
                throw new IllegalArgumentException("chatClient must be set");
            }
            if (outputKey == null || outputKey.isEmpty()) {
                throw new IllegalArgumentException("outputKey must be set");
            }
            // Only null is checked here, so userPrompt("") with no key builds fine but at run time
            // yields an empty output without a model call.
            if (userPrompt == null && userPromptKey == null) {
                throw new IllegalArgumentException("userPrompt or userPromptKey must be set");
            }
            // Builder values are copied into final fields, so later setter calls do not alter this
            // node, though the advisors list object itself is shared.
            return new LlmNode(this);
        }
    }
}
