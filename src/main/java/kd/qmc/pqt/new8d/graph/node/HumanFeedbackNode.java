/*
 * Extends a message node so that, after the parent logic has run with the given state, a list of
 * feedback options is sent as one JSON array string to the recommendQuestion area. The options
 * come either from a single feedbackOptionsFunction, which takes priority, or from static confirm
 * and question lists that fall back to their own state functions only when the list is null. Only
 * the first confirm option is sent, followed by all questions. The push goes through a new
 * SseMessagePusher built from chat identifiers in state. Push failures are only logged and never
 * change the result the parent produced.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.QuestionsGenerator;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 人机反馈节点
 * 在推送提示消息后，将反馈选项（确认类选项与建议提问）推送到 recommendQuestion 区域。
 */
public class HumanFeedbackNode extends MessageNode {

    private static final Log logger = LogFactory.getLog(HumanFeedbackNode.class);

    /**
     * 确认类选项
     */
    private List<String> confirmOptions;

    /**
     * 建议的提问
     */
    private List<String> questions;

    /**
     * Consulted only when the matching static list is null; an empty static list is not null, so
     * in that case the function is never called.
     */
    private final Function<OverAllState, List<String>> confirmOptionsFunction;
    private final Function<OverAllState, List<String>> questionsFunction;

    /**
     * When this is non-null it is the only source: the static lists and the two per-list functions
     * are ignored, even if it returns null, and a null return means nothing is pushed.
     */
    private final Function<OverAllState, QuestionsGenerator.FeedbackOptions> feedbackOptionsFunction;

    /**
     * Private, so instances come only from Builder.build(), which has already checked the message
     * settings and filled in default options.
     */
    private HumanFeedbackNode(String nodeId, String[] messages, MessageOptions messageOptions,
                              Function<OverAllState, String> messageFunction,
                              List<String> questions,
                              Function<OverAllState, List<String>> questionsFunction,
                              List<String> confirmOptions,
                              Function<OverAllState, List<String>> confirmOptionsFunction,
                              Function<OverAllState, QuestionsGenerator.FeedbackOptions> feedbackOptionsFunction) {
        super(nodeId, messages, messageOptions, messageFunction);
        this.questions=questions;
        this.questionsFunction=questionsFunction;
        this.confirmOptions=confirmOptions;
        this.confirmOptionsFunction=confirmOptionsFunction;
        this.feedbackOptionsFunction = feedbackOptionsFunction;
    }

    /**
     * The parent result is returned unchanged, and the feedback push runs only after
     * super.doExecute. The push is a side effect and adds nothing to the returned map.
     */
    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        // 1. 先执行父类逻辑
        Map<String, Object> result = super.doExecute(state);

        // 2. 提取并推送反馈选项
        pushFeedbackOptions(state);

        return result;
    }

    /**
     * 提取反馈选项并推送到 recommendQuestion 区域
     * <p>
     * 选项来源：
     * 1. 若设置了 feedbackOptionsFunction，则从状态中动态获取
     * 2. 否则使用静态的 confirmOptions 和 questions 列表，为空时再调用对应函数
     * <p>
     * 推送的 message 为 JSON 数组格式的字符串，元数据通过 MessageOptions 设置。
     */
    private void pushFeedbackOptions(OverAllState state) {
        List<String> confirmOpts = null;
        List<String> questionsList = null;

        // 优先使用 feedbackOptionsFunction
        if (feedbackOptionsFunction != null) {
            // The function gets the same state the node executes with. A FeedbackOptions whose
            // getters return null behaves like a missing source.
            QuestionsGenerator.FeedbackOptions feedbackOptions = feedbackOptionsFunction.apply(state);
            if (feedbackOptions != null) {
                // 提取确认类选项和提问列表
                confirmOpts = feedbackOptions.getConfirmOptions();
                questionsList = feedbackOptions.getQuestions();
            }
        } else {
            // 使用静态列表
            confirmOpts = this.confirmOptions;
            // Only null triggers the fallback. A list built with confirmOptions() and no arguments
            // is empty but not null, so confirmOptionsFunction is skipped.
            if (confirmOpts == null && confirmOptionsFunction != null) {
                // 如果静态列表为空但提供了函数，从状态中获取
                confirmOpts = confirmOptionsFunction.apply(state);
            }

            // The same null-only fallback rule applies to questions and questionsFunction,
            // independently of how confirm options were resolved.
            questionsList = this.questions;
            if (questionsList == null && questionsFunction != null) {
                // 如果静态列表为空但提供了函数，从状态中获取
                questionsList = questionsFunction.apply(state);
            }
        }

        // 构建推送列表：只取第一个确认选项，后接全部提问
        List<String> feedbackOptionsList = new ArrayList<>();
        // Example: confirm ["Yes","No"] and questions ["Q1","Q2"] give ["Yes","Q1","Q2"]. "No" is
        // dropped because only index 0 is used.
        if (confirmOpts != null && !confirmOpts.isEmpty()) {
            feedbackOptionsList.add(confirmOpts.get(0));
        }
        if (questionsList != null) {
            // Questions are appended in order without any de-duplication, so a question equal to
            // the confirm option appears twice.
            feedbackOptionsList.addAll(questionsList);
        }

        // With no confirm option and no questions, the method returns before any pusher is
        // created, so nothing is sent.
        if (feedbackOptionsList.isEmpty()) {
            logger.debug("HumanFeedbackNode: no feedback options to push, nodeId={}", nodeId);
            return;
        }

        // 推送到 recommendQuestion 区域
        MessagePusher messagePusher = getMessagePusherForFeedback(state);
        // Null when chatSessionId or chatTraceId is missing from state. The feedback is skipped,
        // but the parent's message has already been handled by this point.
        if (messagePusher == null) {
            logger.warn("HumanFeedbackNode: messagePusher is null, cannot push feedback options, nodeId={}", nodeId);
            return;
        }

        // Serialization, pushChat and pushStreamDone all share this guard. A failure at any step
        // only logs a warning and leaves the node result intact.
        try {
            // 将 feedbackOptionsList 序列化为 JSON 数组字符串作为 message
            String optionsJson = JSON.toJSONString(feedbackOptionsList);
            
            // Logs the full JSON at info level on every execution that has options to send.
            logger.info("HumanFeedbackNode pushing {} feedback options: {}", feedbackOptionsList.size(), optionsJson);
            
            // 使用 recommendQuestionsOptions() 作为元数据配置，state 参数为 0
            MessageOptions options = MessageOptions.recommendQuestionsOptions();
            // Options are sent as one chat message, for example the string ["Yes","Q1","Q2"], and
            // not as one message per option.
            messagePusher.pushChat(optionsJson, 0, options);
            
            logger.info("HumanFeedbackNode pushChat completed successfully, nodeId={}", nodeId);
            
            // Called after pushChat, so the single options message is followed by the stream-done
            // signal on the same pusher.
            messagePusher.pushStreamDone();
            
            logger.info("HumanFeedbackNode pushStreamDone completed successfully, nodeId={}", nodeId);
        } catch (Exception e) {
            // 反馈选项推送失败只记录日志，不影响节点执行
            logger.warn("HumanFeedbackNode: failed to push feedback options, nodeId={}, error={}, errorType={}", 
                    nodeId, e.getMessage(), e.getClass().getSimpleName());
        }
    }

    /**
     * 根据状态中的参数创建用于推送反馈选项的 SseMessagePusher
     * <p>
     * 如果状态中没有必要的参数，返回 null，调用者需要处理这种情况。
     *
     * @param state 状态对象
     * @return MessagePusher 实例，如果无法创建则返回 null
     */
    private MessagePusher getMessagePusherForFeedback(OverAllState state) {
        // 从状态中获取推送所需的参数
        String chatSessionId = getStringFromState(state, "chatSessionId");
        // Values are read through toString, so any type stored under these keys is accepted. Only
        // chatSessionId and chatTraceId are required.
        String chatTraceId = getStringFromState(state, "chatTraceId");
        String capabilityId = getStringFromState(state, "capabilityId");
        Long sessionId = getLongFromState(state, "sessionId");
        
        // 如果必要的参数都存在，创建新的 SseMessagePusher
        if (chatSessionId != null && chatTraceId != null) {
            logger.debug("Creating new SseMessagePusher for feedback options, chatSessionId={}", chatSessionId);
            // A new pusher is built on every call, and the state is not checked for an existing
            // one. capabilityId is passed through even when it is null.
            SseMessagePusher pusher = new SseMessagePusher(chatSessionId, chatTraceId, capabilityId);
            // sessionId is optional. If it is absent or cannot be parsed as a number, persistence
            // setup is skipped and the pusher is still returned.
            if (sessionId != null) {
                pusher.sessionIdForPersistence(sessionId);
            }
            // 设置目标区域为 recommendQuestion
            pusher.targetArea("recommendQuestion");
            // The pusher always targets recommendQuestion, whatever targetArea the node itself was
            // built with.
            return pusher;
        }

        return null;
    }

    /**
     * 从状态中获取字符串值
     */
    private String getStringFromState(OverAllState state, String key) {
        // A missing key and a key stored with a null value both yield null.
        Object value = state.data().get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * 从状态中获取 Long 值
     * 如果值无法解析，返回 null 而不是抛出异常
     */
    private Long getLongFromState(OverAllState state, String key) {
        Object value = state.data().get(key);
        if (value == null) {
            return null;
        }
        // A Long is returned as is. Any other type is parsed from its text: Integer 42 becomes
        // "42" and then 42L, while "abc" or "4.2" log a warning and return null.
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse Long from state key={}, value={}", key, value);
            return null;
        }
    }

    /**
     * 创建构建器
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 构建器类
     */
    public static class Builder extends MessageNode.Builder<Builder> {

        private List<String> confirmOptions;

        private List<String> questions;

        private Function<OverAllState, List<String>> confirmOptionsFunction;

        private Function<OverAllState, List<String>> questionsFunction;

        private Function<OverAllState, QuestionsGenerator.FeedbackOptions> feedbackOptionsFunction;


        /**
         * 设置提问（静态列表）
         */
        public Builder questions(String... questions) {
            // Arrays.asList gives a fixed-size list backed by the varargs array. Calling with no
            // arguments stores an empty, non-null list, which disables questionsFunction.
            this.questions = Arrays.asList(questions);
            return this;
        }

        /**
         * 设置提问（静态列表）
         */
        public Builder questions(List<String> questions) {
            // The caller's list is stored by reference. Later changes the caller makes to it are
            // seen when the node executes, and null leaves the function fallback active.
            this.questions = questions;
            return this;
        }

        /**
         * 从状态中动态获取提问
         *
         * @param questionsFunction 函数，返回动态提问建议
         * @return this
         */
        public Builder questionsFunction(Function<OverAllState, List<String>> questionsFunction) {
            this.questionsFunction = questionsFunction;
            return this;
        }

        /**
         * 设置确认类选项（静态列表）
         *
         * @param options 选项列表
         * @return this
         */
        public Builder confirmOptions(String... options) {
            // Same behaviour as questions(String...): a fixed-size view, where an empty argument
            // list blocks confirmOptionsFunction.
            this.confirmOptions = Arrays.asList(options);
            return this;
        }

        /**
         * 设置确认类选项（静态列表）
         *
         * @param options 选项列表
         * @return this
         */
        public Builder confirmOptions(List<String> options) {
            // Stored by reference. Passing null keeps confirmOptionsFunction as the source.
            this.confirmOptions = options;
            return this;
        }

        /**
         * 从状态中动态获取确认类选项
         *
         * @param confirmOptionsFunction 函数，返回动态确认类选项
         * @return this
         */
        public Builder confirmOptionsFunction(Function<OverAllState, List<String>> confirmOptionsFunction) {
            this.confirmOptionsFunction = confirmOptionsFunction;
            return this;
        }

        /**
         * 从状态中动态获取完整的反馈选项
         * <p>
         * 设置后优先于静态列表和单独的选项函数。
         *
         * @param feedbackOptionsFunction 函数，从状态中提取反馈选项
         * @return this
         */
        public Builder feedbackOptionsFunction(Function<OverAllState, QuestionsGenerator.FeedbackOptions> feedbackOptionsFunction) {
            // Once set, the four list settings above no longer affect which options are pushed.
            this.feedbackOptionsFunction = feedbackOptionsFunction;
            return this;
        }

        @Override
        public HumanFeedbackNode build() {
            // At least one message source is required. The feedback options settings are not
            // validated, because an empty result simply skips the push.
            if (messages == null && messageFunction == null) {
                throw new IllegalArgumentException("messages or messageFunction must be set");
            }
            // Filled in on the builder itself, so a later build() from the same builder reuses
            // this default.
            if (messageOptions == null) {
                messageOptions = MessageOptions.defaultOptions();
            }
            HumanFeedbackNode node = new HumanFeedbackNode(nodeId, messages, messageOptions, messageFunction,
                    questions, questionsFunction, confirmOptions, confirmOptionsFunction, feedbackOptionsFunction);
            if (targetArea != null) {
                // Applied after construction because the constructor takes no target area. When
                // the builder value is null, the node keeps whatever the parent constructor set.
                node.targetArea = targetArea;
            }
            return node;
        }
    }
}
