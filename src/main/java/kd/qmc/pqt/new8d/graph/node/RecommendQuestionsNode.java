/*
 * Pushes a list of suggested follow-up questions to the chat client and also returns them as JSON
 * under response. The list comes either from a fixed list set on the builder or from a function
 * evaluated against the graph state at run time. The fixed list wins when both are set. Delivery
 * uses a MessagePusher taken from state or rebuilt from session ids; an SSE pusher is pointed at
 * the recommendQuestion area, and a stream-done signal follows the push.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 推荐问题节点
 */
public class RecommendQuestionsNode extends AbstractTemplateNode {

    private static final Log logger = LogFactory.getLog(RecommendQuestionsNode.class);

    /**
     * Holds the fixed list from the builder; when it is null, questionsFunction supplies the list
     * on each run instead.
     */
    private List<String> questions;
    private final Function<OverAllState, List<String>> questionsFunction;
    private final MessageOptions messageOptions;

    private RecommendQuestionsNode(String nodeId, List<String> questions,
                                    Function<OverAllState, List<String>> questionsFunction) {
        super(nodeId);
        this.questions = questions;
        this.questionsFunction = questionsFunction;
        // The options are built once per node instance and reused for every push.
        this.messageOptions = MessageOptions.recommendQuestionsOptions();
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState overAllState) {
        List<String> questionList = questions;
        // The function is consulted only when no fixed list was given, so a non-null but empty
        // fixed list skips the function and yields "[]".
        if (questionList == null && questionsFunction != null) {
            questionList = questionsFunction.apply(overAllState);
        }

        if (questionList != null && !questionList.isEmpty()) {
            String questionsJson = JSON.toJSONString(questionList);

            logger.info("RecommendQuestionsNode pushing {} questions: {}", questionList.size(), questionsJson);

            MessagePusher messagePusher = getMessagePusher(overAllState);
            // Without a pusher the questions are not delivered, but the same JSON is still
            // returned under response, as on the success path.
            if (messagePusher == null) {
                logger.error("RecommendQuestionsNode: messagePusher is null, cannot push questions");
                return Jdk8Compatible.Map.of("response", questionsJson);
            }

            if (messagePusher instanceof SseMessagePusher) {
                ((SseMessagePusher) messagePusher).targetArea("recommendQuestion");
            }
            // The done signal is sent only after the questions are pushed, and only on this
            // branch; the empty-list branch pushes nothing.
            messagePusher.pushChat(questionsJson, 0, messageOptions);
            messagePusher.pushStreamDone();

            return Jdk8Compatible.Map.of("response", questionsJson);
        } else {
            logger.warn("RecommendQuestionsNode: no questions to push, nodeId={}", nodeId);
            return Jdk8Compatible.Map.of("response", "[]");
        }
    }


    /**
     * 从 OverAllState 获取 MessagePusher 实例
     *
     * <p>先尝试从 state 获取已创建的 messagePusher。
     * 如果没有，则尝试从 chatSessionId 等参数重建。</p>
     *
     * @param overAllState 图状态
     * @return MessagePusher 实例，获取失败返回 null
     */
    private MessagePusher getMessagePusher(OverAllState overAllState) {
        // 优先从 state 中获取已创建的 messagePusher
        Object pusherObj = overAllState.data().get("messagePusher");
        // A pusher already stored in state takes priority, so rebuilding happens only when none is
        // stored or the stored value is of another type.
        if (pusherObj instanceof MessagePusher) {
            return (MessagePusher) pusherObj;
        }

        // 尝试从参数重建
        String chatSessionId = getStringFromState(overAllState, "chatSessionId");
        String chatTraceId = getStringFromState(overAllState, "chatTraceId");
        String capabilityId = getStringFromState(overAllState, "capabilityId");

        // Both the session and trace ids are required, while capabilityId may be null and is
        // passed as is. A rebuilt pusher is not stored back into state, so each run without a
        // stored pusher creates a new one.
        if (chatSessionId != null && chatTraceId != null) {
            logger.debug("Creating new SseMessagePusher for chatSessionId={}", chatSessionId);
            return new SseMessagePusher(chatSessionId, chatTraceId, capabilityId);
        }

        return null;
    }

    /**
     * 从 OverAllState 获取字符串值
     */
    private String getStringFromState(OverAllState overAllState, String key) {
        Object value = overAllState.data().get(key);
        return value != null ? value.toString() : null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String nodeId;
        private List<String> questions;
        private Function<OverAllState, List<String>> questionsFunction;

        public Builder nodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder questions(String... questions) {
            // Arrays.asList gives a fixed-size list backed by the argument array.
            this.questions = Arrays.asList(questions);
            return this;
        }

        public Builder questions(List<String> questions) {
            this.questions = questions;
            return this;
        }

        public Builder questionsFunction(Function<OverAllState, List<String>> questionsFunction) {
            this.questionsFunction = questionsFunction;
            return this;
        }

        /**
         * Requires a non-empty nodeId and at least one question source; an empty list passes the
         * check because only null is rejected.
         */
        public RecommendQuestionsNode build() {
            if (nodeId == null || nodeId.isEmpty()) {
                throw new IllegalArgumentException("nodeId must be set");
            }
            if (questions == null && questionsFunction == null) {
                throw new IllegalArgumentException("questions or questionsFunction must be set");
            }
            return new RecommendQuestionsNode(nodeId, questions, questionsFunction);
        }
    }
}
