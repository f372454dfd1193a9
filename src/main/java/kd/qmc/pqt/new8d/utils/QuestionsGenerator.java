/*
 * Produces the reply choices shown to a user at a stage of a staged workflow: confirm options plus
 * suggested follow-up prompts. generateFeedbackOptions skips the model for D0. Otherwise it builds
 * a text context from the stage's last human-feedback message and stage data in the OverAllState,
 * and sends it through an LlmNode with the RECOMMEND_QUESTIONS prompts. It then parses the reply
 * as a JSON object, then as a JSON array, then as plain lines. Any exception on that path, or an
 * empty reply, yields fixed per-stage defaults. Instances built with the no-argument constructor,
 * including those made by the static helpers, share one lazily created ChatClient.
 */
package kd.qmc.pqt.new8d.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.graph.OverAllState;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;

/**
 * 问题生成器
 * <p>
 * 根据当前阶段和上下文数据，结合最后一次发送给用户的消息，
 * 调用 LLM 生成确认选项和推荐问题，失败时使用默认选项。
 * </p>
 */
public class QuestionsGenerator {

    private static final Log logger = LogFactory.getLog(QuestionsGenerator.class);

    /**
     * Process-wide client, filled on first use by getDefaultChatClient and reused by every
     * no-argument construction afterwards; guarded only through that synchronized method.
     */
    private static ChatClient defaultChatClient;

    /**
     * Client handed to every LlmNode this instance builds; may be the shared default or one
     * injected by the caller.
     */
    private final ChatClient chatClient;
    private final PromptService promptService;

    /**
     * 反馈选项结果类
     */
    public static class FeedbackOptions {
        /**
         * Suggested follow-up prompts; never null after construction, but may be an immutable
         * empty list.
         */
        private final List<String> questions;
        /**
         * Options meant as direct confirm/reject answers; when parsed from an array or from lines
         * these are the first two items of the reply.
         */
        private final List<String> confirmOptions;

        /**
         * Null arguments become Collections.emptyList(), so getters never return null, but those
         * replacements are immutable. Non-null lists are stored as passed in, so later changes by
         * the caller show through.
         */
        public FeedbackOptions(List<String> questions, List<String> confirmOptions) {
            this.questions = questions != null ? questions : Collections.emptyList();
            this.confirmOptions = confirmOptions != null ? confirmOptions : Collections.emptyList();
        }

        public List<String> getQuestions() {
            return questions;
        }

        public List<String> getConfirmOptions() {
            return confirmOptions;
        }

        /**
         * True only when both lists are empty; a result with confirm options and no questions
         * counts as non-empty.
         */
        public boolean isEmpty() {
            return questions.isEmpty() && confirmOptions.isEmpty();
        }
    }

    /**
     * Uses the shared lazily created client, so the first call triggers ChatConfig.chatClient()
     * once for the whole process.
     */
    public QuestionsGenerator() {
        this(getDefaultChatClient());
    }

    /**
     * The prompt service comes from the PromptServiceImpl singleton even when a custom client is
     * injected, so only the model client can be swapped here.
     */
    public QuestionsGenerator(ChatClient chatClient) {
        this.chatClient = chatClient;
        this.promptService = PromptServiceImpl.getInstance();
    }

    /**
     * 生成推荐问题（静态便捷方法）
     *
     * @param state 工作流状态
     * @param stage 当前阶段
     * @return 推荐问题列表
     */
    public static List<String> generate(OverAllState state, String stage) {
        // A fresh generator per call is cheap because the ChatClient behind it is the shared
        // default.
        QuestionsGenerator generator = new QuestionsGenerator();
        return generator.generateQuestions(state, stage);
    }

    /**
     * 生成反馈选项：确认选项 + 推荐选项（静态便捷方法）
     *
     * @param state 工作流状态
     * @param stage 当前阶段
     * @return 包含确认选项和问题列表的 FeedbackOptions 对象，永不返回 null
     */
    public static FeedbackOptions generateFeedback(OverAllState state, String stage) {
        // Same pattern as generate, but keeps both lists instead of discarding the confirm
        // options.
        QuestionsGenerator generator = new QuestionsGenerator();
        return generator.generateFeedbackOptions(state, stage);
    }

    /**
     * 生成推荐问题
     *
     * @param state 工作流状态
     * @param stage 当前阶段（如 D0, D1, D2 等）
     * @return 推荐问题列表（永不返回 null）
     */
    public List<String> generateQuestions(OverAllState state, String stage) {
        // Goes through the full feedback path, including the model call, and drops the confirm
        // options; the defaults or parsed questions are returned as-is.
        FeedbackOptions options = generateFeedbackOptions(state, stage);
        return options.getQuestions();
    }

    /**
     * 生成反馈选项：确认选项 + 推荐选项
     *
     * @param state 工作流状态
     * @param stage 当前阶段（如 D0, D1, D2 等）
     * @return 包含确认选项和问题列表的 FeedbackOptions 对象，永不返回 null
     */
    public FeedbackOptions generateFeedbackOptions(OverAllState state, String stage) {
        // D0 阶段不调用 LLM，直接返回默认反馈选项
        if ("D0".equalsIgnoreCase(stage)) {
            // The comparison ignores case, so "d0" also returns defaults without any model call or
            // state access.
            return getDefaultFeedbackOptions(stage);
        }

        // Everything that can fail is inside this try: a null stage in buildContext, a non-String
        // state value failing its cast, a prompt lookup, the model call, or parsing. Each of these
        // ends in the stage defaults rather than an exception to the caller.
        try {
            // 1. 构建上下文数据
            String context = buildContext(state, stage);

            // 2. 调用 LLM 生成推荐问题
            String response = callLlm(context, state);

            // 3. 解析返回的问题
            return parseFeedbackOptions(response, stage);

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace. After this the default
            // lookup runs again on the same stage, so a null stage would throw from
            // getDefaultFeedbackOptions, outside this try.
            logger.error("Failed to generate feedback options for stage {}: {}", stage, e.getMessage());
            return getDefaultFeedbackOptions(stage);
        }
    }

    /**
     * 构建 LLM 上下文数据
     * <p>
     * 先加入最后一次发送给用户的消息（如有），再追加当前阶段对应的上下文数据。
     * </p>
     */
    private String buildContext(OverAllState state, String stage) {
        // Order matters: the last message sent to the user comes first as primary context, and the
        // stage data follows as supplementary material.
        StringBuilder context = new StringBuilder();

        // 先加入最后一次发送给用户的消息
        String lastMessage = getLastMessageToUser(state, stage);
        // getLastMessageToUser returns null for unknown stages and an empty string when nothing is
        // stored; both skip the header and the blank-line separator.
        if (lastMessage != null && !lastMessage.isEmpty()) {
            context.append(ResManager.loadKDString("【上一次发送给用户的消息】",
                    "QuestionsGenerator_0", "qmc-pqt-8dcore", new Object[0])).append(lastMessage).append("\n\n");
        }

        // 然后根据阶段获取对应的上下文数据（作为补充）
        switch (stage.toUpperCase()) {
            case "D0":
                // The "" default means a missing user_input still adds the header, followed by
                // nothing.
                String userInput = state.value("user_input", "");
                context.append(ResManager.loadKDString("【用户输入】",
                        "QuestionsGenerator_1", "qmc-pqt-8dcore", new Object[0])).append(userInput).append("\n");
                String enhancedQuery = state.value("d0_enhanced_query", "");
                // The enhanced query is added only when it is non-empty and differs from the raw
                // input, so the model never sees the same text twice. For example, input "screw
                // loose" and enhanced "screw loose" give one line, not two.
                if (enhancedQuery != null && !enhancedQuery.isEmpty() && !enhancedQuery.equals(userInput)) {
                    context.append(ResManager.loadKDString("【增强查询】",
                            "QuestionsGenerator_2", "qmc-pqt-8dcore", new Object[0]))
                            .append(enhancedQuery).append("\n");
                }
                break;

            case "D1":
                // Stage data is read as a String; a missing key falls back to "{}", so the model
                // always gets a header and a JSON-looking body. A value stored as a Map or other
                // non-String object fails the cast, and the caller catches it.
                String d1Data = state.value("d1_data", "{}");
                context.append(ResManager.loadKDString("【团队推荐数据】",
                        "QuestionsGenerator_3", "qmc-pqt-8dcore", new Object[0])).append(d1Data).append("\n");
                break;

            case "D2":
                String d2Data = state.value("d2_data", "{}");
                context.append(ResManager.loadKDString("【问题描述数据】",
                        "QuestionsGenerator_4", "qmc-pqt-8dcore", new Object[0])).append(d2Data).append("\n");
                break;

            case "D3":
                String d3Data = state.value("d3_data", "{}");
                context.append(ResManager.loadKDString("【临时措施数据】",
                        "QuestionsGenerator_5", "qmc-pqt-8dcore", new Object[0])).append(d3Data).append("\n");
                break;

            case "D4":
                String d4Data = state.value("d4_data", "{}");
                context.append(ResManager.loadKDString("【根因分析数据】",
                        "QuestionsGenerator_6", "qmc-pqt-8dcore", new Object[0])).append(d4Data).append("\n");
                break;

            case "D5":
                String d5Data = state.value("d5_data", "{}");
                context.append(ResManager.loadKDString("【纠正措施数据】",
                        "QuestionsGenerator_7", "qmc-pqt-8dcore", new Object[0])).append(d5Data).append("\n");
                break;

            case "D6":
                String d6Data = state.value("d6_data", "{}");
                context.append(ResManager.loadKDString("【验证数据】",
                        "QuestionsGenerator_8", "qmc-pqt-8dcore", new Object[0]))
                        .append(d6Data).append("\n");
                break;

            case "D7":
                String d7Data = state.value("d7_data", "{}");
                context.append(ResManager.loadKDString("【预防方案数据】",
                        "QuestionsGenerator_9", "qmc-pqt-8dcore", new Object[0]))
                        .append(d7Data).append("\n");
                break;

            case "D8":
                String d8Data = state.value("d8_data", "{}");
                context.append(ResManager.loadKDString("【报告数据】",
                        "QuestionsGenerator_10", "qmc-pqt-8dcore", new Object[0]))
                        .append(d8Data).append("\n");
                break;

            // Any stage outside D0 to D8 (after upper-casing) adds only the stage name, so the
            // model still gets some context.
            default:
                context.append(ResManager.loadKDString("【当前阶段】",
                        "QuestionsGenerator_11", "qmc-pqt-8dcore", new Object[0])).append(stage).append("\n");
                break;
        }

        // Returned text replaces every {context} occurrence in the user prompt inside callLlm.
        return context.toString();
    }

    /**
     * 获取最后一次发送给用户的消息
     * <p>
     * 根据阶段获取对应阶段的 humanFeedbackMessage。
     * </p>
     *
     * @param state 工作流状态
     * @param stage 当前阶段（如 D0, D1, D2 等）
     * @return 最后一次发送给用户的消息，没有时返回空字符串，未知阶段返回 null
     */
    private String getLastMessageToUser(OverAllState state, String stage) {
        // 1. 获取阶段对应的 humanFeedbackMessage
        // Builds the key from the stage itself: "D3" → "d" + "3" → "d3_human_feedback_message",
        // and "d12" would give "d12_human_feedback_message". An empty stage makes substring(1)
        // throw; generateFeedbackOptions catches that and answers with the default-branch options.
        String feedbackMessage = state.value("d" + stage.toLowerCase().substring(1) + "_human_feedback_message", "");
        // A non-empty stored message is returned at once. Otherwise the switch below decides
        // between "" for D0 to D8 and null for anything else.
        if (feedbackMessage != null && !feedbackMessage.isEmpty()) {
            return feedbackMessage;
        }

        // 2. 如果没有，尝试直接从 state 中获取常见字段
        switch (stage.toUpperCase()) {
            // For D0 to D8 these keys are the same ones the derived-key read already tried, so in
            // practice they return the same stored value or "".
            case "D0":
                return state.value("d0_human_feedback_message", "");
            case "D1":
                return state.value("d1_human_feedback_message", "");
            case "D2":
                return state.value("d2_human_feedback_message", "");
            case "D3":
                return state.value("d3_human_feedback_message", "");
            case "D4":
                return state.value("d4_human_feedback_message", "");
            case "D5":
                return state.value("d5_human_feedback_message", "");
            case "D6":
                return state.value("d6_human_feedback_message", "");
            case "D7":
                return state.value("d7_human_feedback_message", "");
            case "D8":
                return state.value("d8_human_feedback_message", "");
            // Null here, not "", is what lets buildContext tell an unknown stage apart; both are
            // skipped there.
            default:
                return null;
        }
    }

    /**
     * 调用 LLM 生成推荐问题
     */
    private String callLlm(String context, OverAllState state) {
        // 获取提示词
        String systemPrompt = promptService.getSystemPrompt(PromptCode.RECOMMEND_QUESTIONS);
        // Both prompts come from the same PromptCode. A null user prompt would fail at the replace
        // call below, and the caller turns that into defaults.
        String userPrompt = promptService.getUserPrompt(PromptCode.RECOMMEND_QUESTIONS);

        // 从 ChatConfig 获取请求选项
        RequestOptions noThinkingOptions = ChatConfig.requestOptions();

        // The same key tells LlmNode where to write its output and is used below to read it back;
        // the two must stay identical.
        String outputKey = "recommend_questions";

        // 使用 LlmNode 调用 LLM，上下文数据替换用户提示词中的 {context}
        LlmNode llmNode = LlmNode.builder()
                .systemPrompt(systemPrompt)
                .userPrompt(userPrompt.replace("{context}", context))
                .requestOptions(noThinkingOptions)
                .outputKey(outputKey)
                .chatClient(chatClient)
                .build();

        // 调用节点并获取结果
        Map<String, Object> result = null;
        // A new LlmNode is built per call and applied to the live workflow state, so the node sees
        // the same OverAllState the context was taken from.
        try {
            result = llmNode.apply(state);
        } catch (Exception e) {
            // Wrapped so callLlm needs no checked throws clause; generateFeedbackOptions still
            // catches it and falls back to defaults.
            throw new RuntimeException(e);
        }

        // A missing result or missing key yields "", which parseFeedbackOptions treats as "no
        // reply" and answers with the stage defaults.
        if (result != null && result.containsKey(outputKey)) {
            Object output = result.get(outputKey);
            // Chat replies arrive as AiMessage, and only their text is wanted. Any other non-null
            // value is turned into text with toString().
            if (output instanceof AiMessage) {
                return ((AiMessage) output).getText();
            }
            // An explicit null under the output key also becomes "", leading to the same default
            // path.
            return output != null ? output.toString() : "";
        }

        // Reached only when the node produced no entry under outputKey.
        return "";
    }

    /**
     * 解析 LLM 返回的推荐问题
     */
    private List<String> parseQuestions(String response) {
        // Parses a reply into a single flat list of prompts, with no split into confirm options.
        List<String> questions = new ArrayList<>();

        if (response != null && !response.isEmpty()) {
            // 先过滤思考内容
            String cleanResponse = filterThinkingContent(response);

            // 尝试解析 JSON 数组
            try {
                // 提取 JSON 数组部分
                int startIdx = cleanResponse.indexOf('[');
                // Takes the first '[' and the last ']' so prose or code fences around the array
                // are ignored. For "Here: [\"a\",\"b\"] done" the substring is ["a","b"].
                int endIdx = cleanResponse.lastIndexOf(']');
                // Needs both brackets with the opening one first; otherwise the JSON attempt is
                // skipped and line parsing runs.
                if (startIdx >= 0 && endIdx > startIdx) {
                    String jsonArray = cleanResponse.substring(startIdx, endIdx + 1);
                    // Non-string elements come back from getString as their text form, and each
                    // one is cleaned of thinking tags separately.
                    JSONArray array = JSON.parseArray(jsonArray);
                    for (int i = 0; i < array.size(); i++) {
                        String question = array.getString(i);
                        // 过滤每个问题中的思考内容
                        question = filterThinkingContent(question);
                        if (question != null && !question.isEmpty()) {
                            questions.add(question);
                        }
                    }
                    // Returns even when every element was filtered out, so a valid but empty array
                    // gives an empty list, not a line-by-line retry.
                    return questions;
                }
            } catch (Exception e) {
                // Logged at debug only, because line parsing is the expected recovery path.
                logger.debug("Failed to parse as JSON array, trying line by line: {}", e.getMessage());
            }

            // 如果 JSON 解析失败，尝试按行解析
            String[] lines = response.split("\n");
            // Splits the raw response, not the tag-stripped one, so thinking text can survive into
            // these lines.
            for (String line : lines) {
                // 移除序号、破折号等前缀
                String question = line.replaceAll("^\\d+[.、]\\s*", "")
                        .replaceAll("^[-*]\\s*", "")
                        .trim();
                // Keeps only lines longer than five characters after prefix removal. For example,
                // "1. Check batch" becomes "Check batch" (11 characters, kept), while "- ok"
                // becomes "ok" (dropped).
                if (!question.isEmpty() && question.length() > 5) {
                    // 避免太短的无效行
                    questions.add(question);
                }
            }
        }

        return questions;
    }

    /**
     * 根据阶段获取默认推荐问题
     */
    private List<String> getDefaultQuestions(String stage) {
        // Per-stage fallback as one flat list, mixing confirm-style and follow-up labels. Each
        // label is looked up by resource key, with the inline text as the default.
        List<String> defaults = new ArrayList<>(10);

        // Upper-casing makes the match case-insensitive. A null stage throws here because there is
        // no guard.
        switch (stage.toUpperCase()) {
            case "D0":
                defaults.add(ResManager.loadKDString("确认启动", "QuestionsGenerator_12", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("取消", "QuestionsGenerator_13", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("补充产品信息", "QuestionsGenerator_14", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D1":
                defaults.add(ResManager.loadKDString("确认团队", "QuestionsGenerator_15", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("更换成员", "QuestionsGenerator_16", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("补充说明", "QuestionsGenerator_17", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D2":
                defaults.add(ResManager.loadKDString("确认", "QuestionsGenerator_18", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("进入D3", "QuestionsGenerator_19", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("修改问题描述", "QuestionsGenerator_20", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D3":
                defaults.add(ResManager.loadKDString("确认措施", "QuestionsGenerator_21", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("调整措施", "QuestionsGenerator_22", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("扩大范围", "QuestionsGenerator_23", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D4":
                defaults.add(ResManager.loadKDString("确认", "QuestionsGenerator_18", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("补充分析", "QuestionsGenerator_24", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("使用鱼骨图", "QuestionsGenerator_25", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D5":
                defaults.add(ResManager.loadKDString("确认措施", "QuestionsGenerator_21", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("调整措施", "QuestionsGenerator_22", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("补充措施", "QuestionsGenerator_26", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D6":
                defaults.add(ResManager.loadKDString("确认有效", "QuestionsGenerator_27", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("重新推导", "QuestionsGenerator_28", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("补充数据", "QuestionsGenerator_29", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D7":
                defaults.add(ResManager.loadKDString("确认方案", "QuestionsGenerator_30", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("调整方案", "QuestionsGenerator_31", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("横向展开", "QuestionsGenerator_32", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D8":
                defaults.add(ResManager.loadKDString("确认报告", "QuestionsGenerator_33", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("补充内容", "QuestionsGenerator_34", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("导出报告", "QuestionsGenerator_35", "qmc-pqt-8dcore", new Object[0]));
                break;
            default:
                // Unknown stages get generic confirm, cancel and modify labels, reusing existing
                // resource keys.
                defaults.add(ResManager.loadKDString("确认", "QuestionsGenerator_18", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("取消", "QuestionsGenerator_13", "qmc-pqt-8dcore", new Object[0]));
                defaults.add(ResManager.loadKDString("修改", "QuestionsGenerator_36", "qmc-pqt-8dcore", new Object[0]));
                break;
        }

        return defaults;
    }

    /**
     * 解析 LLM 返回的反馈选项（确认选项 + 问题）
     */
    private FeedbackOptions parseFeedbackOptions(String response, String stage) {
        // A null or empty reply skips all parsing and falls to the stage defaults at the end of
        // the method.
        if (response != null && !response.isEmpty()) {
            // 先过滤思考内容
            String cleanResponse = filterThinkingContent(response);
            if (cleanResponse.isEmpty()) {
                return getDefaultFeedbackOptions(stage);
            }

            // Both lists are shared by every strategy below. Items added before a JSON exception
            // stay in them, and line parsing then appends to them.
            List<String> questions = new ArrayList<>();
            List<String> confirmOptions = new ArrayList<>();

            // 尝试解析 JSON 对象（包含 questions 和 confirmOptions）
            try {
                // Looks for an object such as {"questions":[...],"confirmOptions":[...]}, taking
                // the outermost braces so surrounding prose is ignored.
                int startIdx = cleanResponse.indexOf('{');
                int endIdx = cleanResponse.lastIndexOf('}');
                // Requires both braces with the opening one first; otherwise the array attempt
                // below runs.
                if (startIdx >= 0 && endIdx > startIdx) {
                    String jsonStr = cleanResponse.substring(startIdx, endIdx + 1);
                    JSONObject json = JSON.parseObject(jsonStr);

                    // 解析 questions
                    JSONArray questionsArray = json.getJSONArray("questions");
                    // Either key may be absent; a missing array just leaves that list empty.
                    if (questionsArray != null) {
                        for (int i = 0; i < questionsArray.size(); i++) {
                            String q = questionsArray.getString(i);
                            q = filterThinkingContent(q);
                            if (q != null && !q.isEmpty()) {
                                questions.add(q);
                            }
                        }
                    }

                    // 解析 confirmOptions
                    JSONArray optionsArray = json.getJSONArray("confirmOptions");
                    if (optionsArray != null) {
                        for (int i = 0; i < optionsArray.size(); i++) {
                            String opt = optionsArray.getString(i);
                            opt = filterThinkingContent(opt);
                            if (opt != null && !opt.isEmpty()) {
                                confirmOptions.add(opt);
                            }
                        }
                    }

                    // 成功解析，直接返回
                    if (!questions.isEmpty() || !confirmOptions.isEmpty()) {
                        // Success needs at least one non-empty list. An object with both arrays
                        // empty or missing goes on to the array attempt instead of returning
                        // nothing.
                        return new FeedbackOptions(questions, confirmOptions);
                    }
                }

                // 如果未从 JSON 对象中解析出内容，尝试解析为数组
                startIdx = cleanResponse.indexOf('[');
                // Reuses the index variables for the bracketed array form, again from the first
                // '[' to the last ']'.
                endIdx = cleanResponse.lastIndexOf(']');
                // Without a bracket pair, control leaves the try and the reply is parsed line by
                // line.
                if (startIdx >= 0 && endIdx > startIdx) {
                    String jsonArray = cleanResponse.substring(startIdx, endIdx + 1);
                    JSONArray array = JSON.parseArray(jsonArray);
                    for (int i = 0; i < array.size(); i++) {
                        String item = array.getString(i);
                        item = filterThinkingContent(item);
                        if (item != null && !item.isEmpty()) {
                            questions.add(item);
                        }
                    }
                    // 如果是数组，将前2个作为确认选项，其余作为推荐问题
                    if (questions.size() >= 2) {
                        // An array carries no labels, so position decides the role. For
                        // ["Confirm","Adjust","Add data","Set cycle"], the confirm options are the
                        // first two and the questions are the last two.
                        confirmOptions.add(questions.get(0));
                        confirmOptions.add(questions.get(1));
                        // subList is a view backed by the parsed list; FeedbackOptions keeps that
                        // view rather than a copy.
                        questions = questions.subList(2, questions.size());
                    }
                    // With fewer than two items everything stays in questions and the confirm
                    // options are empty. A valid empty array also returns here, with no defaults.
                    return new FeedbackOptions(questions, confirmOptions);
                }
            } catch (Exception e) {
                // Any JSON failure, including malformed text between the chosen brackets, is
                // swallowed here so that line parsing can still produce something.
                logger.debug("Failed to parse as JSON: {}", e.getMessage());
            }

            // JSON 解析失败，降级为按行解析
            String[] lines = cleanResponse.split("\n");
            // Uses the tag-stripped reply, unlike parseQuestions, so thinking text has already
            // been removed.
            for (String line : lines) {
                // The number prefix is removed first, then a bullet, so "1. - Adjust plan" becomes
                // "Adjust plan". Only one leading number and one leading bullet are removed.
                String item = line.replaceAll("^\\d+[.、]\\s*", "")
                        .replaceAll("^[-*]\\s*", "")
                        .trim();
                // The minimum length is lower here than in parseQuestions: more than two
                // characters is enough. So "- ok" is dropped but "- yes" is kept.
                if (!item.isEmpty() && item.length() > 2) {
                    questions.add(item);
                }
            }

            // 按行解析的前2个作为确认选项，其余作为推荐问题
            if (questions.size() >= 2) {
                // The same position rule as for arrays: the first two surviving lines become
                // confirm options and the rest become questions.
                confirmOptions.add(questions.get(0));
                confirmOptions.add(questions.get(1));
                questions = questions.subList(2, questions.size());
            }

            // A reply with text left after filtering always returns from here, even when no line
            // survived. That case gives empty lists rather than the stage defaults.
            return new FeedbackOptions(questions, confirmOptions);
        }

        // 响应为空，返回默认反馈选项
        return getDefaultFeedbackOptions(stage);
    }

    /**
     * 获取默认反馈选项
     */
    private FeedbackOptions getDefaultFeedbackOptions(String stage) {
        // Fixed fallback used for D0, for empty replies and after failures. Each stage gets
        // exactly two confirm options and three questions.
        List<String> questions = new ArrayList<>(10);
        List<String> confirmOptions = new ArrayList<>(10);

        // Upper-casing gives the same case-insensitive matching as the D0 check. A null stage
        // throws here, and nothing catches it on the failure path.
        switch (stage.toUpperCase()) {
            case "D0":
                confirmOptions.add(ResManager.loadKDString("确认启动", "QuestionsGenerator_12", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("取消", "QuestionsGenerator_13", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充产品批号", "QuestionsGenerator_37", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充缺陷数量", "QuestionsGenerator_38", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充发生时间", "QuestionsGenerator_39", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D1":
                confirmOptions.add(ResManager.loadKDString("确认团队", "QuestionsGenerator_15", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("修改团队", "QuestionsGenerator_40", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("更换团队成员", "QuestionsGenerator_41", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充成员职责", "QuestionsGenerator_42", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("增加其他成员", "QuestionsGenerator_43", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D2":
                confirmOptions.add(ResManager.loadKDString("确认", "QuestionsGenerator_18", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("进入D3", "QuestionsGenerator_19", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("修改问题描述", "QuestionsGenerator_20", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充现象描述", "QuestionsGenerator_44", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("添加影响范围", "QuestionsGenerator_45", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D3":
                confirmOptions.add(ResManager.loadKDString("确认措施", "QuestionsGenerator_21", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("调整措施", "QuestionsGenerator_22", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("扩大隔离范围", "QuestionsGenerator_46", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充临时措施", "QuestionsGenerator_47", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("修改措辞", "QuestionsGenerator_48", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D4":
                confirmOptions.add(ResManager.loadKDString("确认", "QuestionsGenerator_18", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("补充分析", "QuestionsGenerator_24", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("使用鱼骨图分析", "QuestionsGenerator_49", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("深入追问原因", "QuestionsGenerator_50", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("验证根因", "QuestionsGenerator_51", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D5":
                confirmOptions.add(ResManager.loadKDString("确认措施", "QuestionsGenerator_21", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("调整措施", "QuestionsGenerator_22", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充纠正措施", "QuestionsGenerator_52", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("设置优先级", "QuestionsGenerator_53", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("修改措施描述", "QuestionsGenerator_54", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D6":
                confirmOptions.add(ResManager.loadKDString("确认有效", "QuestionsGenerator_27", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("重新推导", "QuestionsGenerator_28", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充验证数据", "QuestionsGenerator_55", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("设置监测周期", "QuestionsGenerator_56", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("添加验证方法", "QuestionsGenerator_57", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D7":
                confirmOptions.add(ResManager.loadKDString("确认方案", "QuestionsGenerator_30", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("调整方案", "QuestionsGenerator_31", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("横向展开范围", "QuestionsGenerator_58", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充预防措施", "QuestionsGenerator_59", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("修改方案描述", "QuestionsGenerator_60", "qmc-pqt-8dcore", new Object[0]));
                break;
            case "D8":
                confirmOptions.add(ResManager.loadKDString("确认报告", "QuestionsGenerator_33", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("补充内容", "QuestionsGenerator_34", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("修改报告措辞", "QuestionsGenerator_61", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("添加经验总结", "QuestionsGenerator_62", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("导出报告", "QuestionsGenerator_35", "qmc-pqt-8dcore", new Object[0]));
                break;
            default:
                confirmOptions.add(ResManager.loadKDString("确认", "QuestionsGenerator_18", "qmc-pqt-8dcore", new Object[0]));
                confirmOptions.add(ResManager.loadKDString("取消", "QuestionsGenerator_13", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("修改内容", "QuestionsGenerator_63", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("补充说明", "QuestionsGenerator_17", "qmc-pqt-8dcore", new Object[0]));
                questions.add(ResManager.loadKDString("重新生成", "QuestionsGenerator_64", "qmc-pqt-8dcore", new Object[0]));
                break;
        }

        // Both lists are fresh and mutable, so a caller may change the returned defaults without
        // affecting later calls.
        return new FeedbackOptions(questions, confirmOptions);
    }

    /**
     * 过滤思考内容
     * 移除 <think>...</think> 和 <thinking>...</thinking> 标签及其内容
     *
     * @param content 原始内容
     * @return 过滤后的内容
     */
    private String filterThinkingContent(String content) {
        // Null and empty input are passed back unchanged; callers treat both as "skip this item".
        if (content == null || content.isEmpty()) {
            return content;
        }

        // The (?s) flag lets a block span lines, and the lazy .*? removes each block separately.
        // For example, "a<think>x</think>b<think>y</think>c" becomes "abc" rather than "ac".
        // Unpaired tags are then removed while their text is kept, so "<think>Confirm" becomes
        // "Confirm".
        String result = content;

        // 移除 <think>...</think> 标签及其内容（支持换行）
        result = result.replaceAll("(?s)<think>.*?</think>", "");

        // 移除 <thinking>...</thinking> 标签及其内容（支持换行）
        result = result.replaceAll("(?s)<thinking>.*?</thinking>", "");

        // 移除单独的 <think> 或 </think> 标签（不成对的情况）
        result = result.replaceAll("</?think>", "");

        // 移除单独的 <thinking> 或 </thinking> 标签（不成对的情况）
        result = result.replaceAll("</?thinking>", "");

        // 清理可能残留的多余空白
        result = result.trim();

        // Trimmed, so text that was only a thinking block becomes "" and is dropped by the
        // callers' emptiness checks.
        return result;
    }

    /**
     * 获取默认的 ChatClient
     */
    private static synchronized ChatClient getDefaultChatClient() {
        // Lazy creation under the class lock means concurrent first calls still create a single
        // client; it is never reset afterwards.
        if (defaultChatClient == null) {
            // If this returns null, the field stays null and creation is tried again on the next
            // call.
            defaultChatClient = ChatConfig.chatClient();
        }
        return defaultChatClient;
    }
}
