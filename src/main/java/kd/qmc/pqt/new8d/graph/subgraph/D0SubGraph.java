/*
 * Builds the D0 stage of the 8D flow as a state graph. An LLM first judges whether the user's text
 * describes a quality problem, looping through a feedback prompt until it does. Licensed users
 * then go through a knowledge-base case search, case selection, optional case structuring and
 * method selection. Every other route ends at the LLM problem summary, which updates the session
 * title and then nulls the stage's working keys before __END__. Nodes share state only through
 * string keys, and the conditional edges route on values those nodes write, so a renamed key must
 * change in every place it appears.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.action.AsyncEdgeAction;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.JsonRetryAdvisor;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.FetchDocumentSegmentsNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.KbCaseCheckCacheNode;
import kd.qmc.pqt.new8d.graph.node.KnowledgePreSelectNode;
import kd.qmc.pqt.new8d.graph.node.KnowledgeSelectionParseNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.graph.node.MethodLoadNode;
import kd.qmc.pqt.new8d.graph.node.MethodMatchNode;
import kd.qmc.pqt.new8d.graph.node.MethodSelectionParseNode;
import kd.qmc.pqt.new8d.graph.node.ModeSelectionParseNode;
import kd.qmc.pqt.new8d.graph.node.ParallelStructuringNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.QuestionsGenerator;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * Subgraph whose nodes and edges are assembled in doBuild. The base class supplies promptService,
 * requestOptions(), chatClient() and the route and intent helpers used there, and the two
 * overrides below supply the interrupt node ids and the key strategies.
 */
public class D0SubGraph extends AbstractSubGraph {

    /**
     * Shared by the node lambdas below, which log routing and parsing outcomes instead of failing
     * the graph.
     */
    private static final Log LOGGER = LogFactory.getLog(D0SubGraph.class);

    /**
     * Passes the context through unchanged; all graph setup happens in doBuild.
     */
    public D0SubGraph(GraphContext context) {
        super(context);
    }

    /**
     * Returns exactly the ids of the four HumanFeedbackNode instances built in doBuild: the
     * request for details, intent feedback, case choice and mode choice. Each is a point where the
     * user must answer. An id changed in doBuild must be changed here too, or that step drops out
     * of this list.
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        return Arrays.asList(
            "d0_human_feedback", "d0_kb_feedback",
            "d0_mode_select_feedback",
            "d0_message_1"
        );
    }

    /**
     * Registers the D0 working keys as REPLACE, so each node write overwrites the previous value
     * instead of combining with it. This is what lets d0_kb_no_results blank the case keys with
     * empty strings, and lets the nulls from d0_cleanup replace values rather than merge with
     * them.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d0_intent", KeyStrategy.REPLACE);
        strategyMap.put("user_input", KeyStrategy.REPLACE);
        strategyMap.put("d0_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d0_problem_summary", KeyStrategy.REPLACE);
        strategyMap.put("d0_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("license_type", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_license_route_result", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_rewritten_query", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_query_result", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_cases_json", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d0_available_methods", KeyStrategy.REPLACE);
        strategyMap.put("d0_method_route", KeyStrategy.REPLACE);
        strategyMap.put("d0_method_match_route", KeyStrategy.REPLACE);
        strategyMap.put("d0_selected_method", KeyStrategy.REPLACE);
        strategyMap.put("selected_case_id", KeyStrategy.REPLACE);
        strategyMap.put("selected_knowledge_cases", KeyStrategy.REPLACE);
        strategyMap.put("selected_knowledge_case_ids", KeyStrategy.REPLACE);
        strategyMap.put("kb_analysis_mode", KeyStrategy.REPLACE);
        strategyMap.put("d0_mode_select_message", KeyStrategy.REPLACE);
        strategyMap.put("d0_case_method_display_message", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_feedback_options_json", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_selection_intent_json", KeyStrategy.REPLACE);
        strategyMap.put("d0_generated_full_report", KeyStrategy.REPLACE);
        strategyMap.put("d0_document_segments", KeyStrategy.REPLACE);
        strategyMap.put("d0_kb_cache_route", KeyStrategy.REPLACE);
        strategyMap.put("d0_structured_case_data", KeyStrategy.REPLACE);
        strategyMap.put("d0_raw_knowledge_cases", KeyStrategy.REPLACE);
        strategyMap.put("d0_user_skip_kb_cases", KeyStrategy.REPLACE);
    }

    /**
     * Creates every node first, then registers and wires them in one chained call. Node ids are
     * the only link between the builders and the edges, so every string id used in an edge must
     * match a registered node. Most LLM nodes take their prompts from promptService by PromptCode
     * and store the reply text under their outputKey.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // First node after __START__: a fixed progress message shown before the relevance check,
        // so the user sees a reply while the LLM call runs.
        MessageNode messageNode0 = MessageNode.builder()
            .nodeId("d0_message_0")
            .messages(ResManager.loadKDString("已接收您的问题，正在分析内容，请稍候...", "D0SubGraph_0", "qmc-pqt-8dcore", new Object[]{}))
            .build();
        // Sends the current human_feedback to the relevance prompt and stores the reply in
        // d0_intent. The edge on this node maps "0" to the request-for-details prompt and "1" to
        // d0_copy_input. Because it reads human_feedback and not user_input, a pass that comes
        // back from d0_message_1 judges whatever human_feedback holds at that point.
        LlmNode intentRecognitionNode = LlmNode.builder()
            .nodeId("d0_intent_recognition")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_PROBLEM_RELEVANCE_JUDGMENT))
            .requestOptions(requestOptions())
            .userPromptKey("human_feedback")
            .outputKey("d0_intent")
            .chatClient(chatClient())
            .build();

        // Summarises user_input, the copy taken by d0_copy_input, into d0_problem_summary. It
        // cannot rely on human_feedback, because by this point that key may hold the all-methods
        // answer written by d0_one_step_method_auto. Every non-cancel route converges here,
        // followed by d0_update_title and d0_cleanup.
        LlmNode summaryProblemDescNode = LlmNode.builder()
            .nodeId("d0_summary_problem_desc")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_EXTRACT_PROBLEM_SUMMARY))
            .requestOptions(requestOptions())
            .outputKey("d0_problem_summary")
            .userPromptKey("user_input")
            .chatClient(chatClient())
            .build();

        // Has a message-like id but is built as a HumanFeedbackNode, so it waits for the user. It
        // lists the details 8D needs (material number, batch, symptom, time and quantity, scope)
        // and offers a fill-in example question. Its only outgoing edge leads back to
        // d0_intent_recognition, so the loop exits only through route "1".
        HumanFeedbackNode detailsFeedbackNode = HumanFeedbackNode.builder()
            .nodeId("d0_message_1")
            .messageFunction(state -> ResManager.loadKDString("您提供的信息缺少 8D 分析所需的关键内容。我目前专门协助处理产品质量问题。如果您遇到了质量异常，请提供具体的缺陷问题的描述，以便为您启动 8D 分析流程。包括但不限于以下信息：", "D0SubGraph_3", "qmc-pqt-8dcore", new Object[]{})
                 + "\n" + ResManager.loadKDString("- 产品物料编号/型号", "D0SubGraph_4", "qmc-pqt-8dcore", new Object[]{}) + "\n" + ResManager.loadKDString("- 批次号/序列号", "D0SubGraph_5", "qmc-pqt-8dcore", new Object[]{}) + "\n" + ResManager.loadKDString("- 问题现象描述", "D0SubGraph_6", "qmc-pqt-8dcore", new Object[]{}) + "\n" + ResManager.loadKDString("- 发生时间及数量", "D0SubGraph_7", "qmc-pqt-8dcore", new Object[]{}) + "\n" + ResManager.loadKDString("- 影响范围", "D0SubGraph_8", "qmc-pqt-8dcore", new Object[]{}))
            .questions(ResManager.loadKDString("发现xx产品出现xx缺陷，产品型号xx、内部料号xx、缺陷件数量xx", "D0SubGraph_11", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        // Reached only from d0_parse_intent on "cancel". It tells the user the analysis stopped
        // and goes straight to __END__, skipping the summary and d0_cleanup, so the stage's keys
        // keep their values on this path.
        MessageNode cancelMessageNode = MessageNode.builder()
            .nodeId("d0_message_cancel")
            .messages(ResManager.loadKDString("当前分析终止。您可随时在聊天窗口输入质量问题，重新触发流程。", "D0SubGraph_9", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        // Copies the accepted input into user_input as soon as d0_intent routes "1", keeping the
        // problem text before later nodes reuse human_feedback. An absent human_feedback becomes
        // "".
        CustomNode copyInputNode = new CustomNode("d0_copy_input", state -> {
            Map<String, Object> result = new HashMap<>();
            result.put("user_input", state.value("human_feedback", ""));
            return result;
        });

        // Routes on license_type. Only an exact match with the AI_8D_PRO license code yields
        // kb_license_ok and the knowledge-base branch. Any other value, including the "" default
        // when the key is absent, yields kb_no_license and jumps to the summary. The result is
        // written to state so the route on the outgoing edge can read it.
        CustomNode kbLicenseRouteNode = new CustomNode("d0_kb_license_route", state -> {
            String licenseType = state.value("license_type", "");
            boolean isPro = LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseType);
            LOGGER.info("[D0SubGraph] KB许可路由: licenseType={}, isPro={}", licenseType, isPro);
            return Jdk8Compatible.Map.of("d0_kb_license_route_result",
                isPro ? "kb_license_ok" : "kb_no_license");
        });

        // Intent-confirmation feedback point. It shows d0_human_feedback_message, the key handed
        // to d0_parse_intent as its message key, with options from QuestionsGenerator for stage
        // D0. It then routes back to d0_intent_recognition, so the reply is judged for relevance
        // again.
        HumanFeedbackNode humanFeedbackNode = HumanFeedbackNode.builder()
            .nodeId("d0_human_feedback")
            .messageFunction(state -> state.value("d0_human_feedback_message", ""))
            .feedbackOptionsFunction(state -> QuestionsGenerator.generateFeedback(state, "D0"))
            .build();

        // Built by a base-class helper from the D0_INTENT_RECOGNITION prompt. It reads
        // human_feedback and writes d0_confirm_intent, which d0_parse_intent and
        // createIntentRouter then use to choose confirm, cancel, modify or unknown.
        LlmNode confirmIntentNode = createConfirmIntentNode("d0_confirm_intent", PromptCode.D0_INTENT_RECOGNITION, "human_feedback", "d0_confirm_intent");

        // Writes d0_problem_summary as the title of session sessionId, so it must run after
        // d0_summary_problem_desc and before d0_cleanup nulls the summary. When the keys are
        // missing, the defaults 0L and "" are passed on unchecked. It returns an empty map,
        // leaving state unchanged.
        CustomNode updateTitleNode = new CustomNode("d0_update_title", overAllState -> {
            SessionRepository sessionRepository = new SessionRepository();
            sessionRepository.updateTitle(
                overAllState.value("sessionId", 0L),
                overAllState.value("d0_problem_summary", ""));
            return Jdk8Compatible.Map.of();
        });

        // Parses d0_confirm_intent and uses d0_human_feedback_message as its message key. The
        // router on its outgoing edge maps confirm to the license check, modify to the summary,
        // cancel to the end message and unknown back to d0_human_feedback.
        CustomNode parseIntentNode = createParseIntentNode(
                "d0_parse_intent",
                "d0_confirm_intent",
                "d0_human_feedback_message"
        );

        // Searches the knowledge base and writes d0_kb_query_result. The outgoing edge's map sends
        // has_cases to the display step and no_cases to d0_kb_no_results.
        CustomNode kbQueryNode = KnowledgePreSelectNode.create(
            "d0_kb_query", "d0_kb_query_result");

        // Rewrites the user's human_feedback into a search query stored in d0_kb_rewritten_query.
        // On the licensed path it runs before the progress message and d0_kb_query.
        LlmNode kbQueryRewriteNode = LlmNode.builder()
            .nodeId("d0_kb_query_rewrite")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_KB_QUERY_REWRITE))
            .requestOptions(requestOptions())
            .userPromptKey("human_feedback")
            .outputKey("d0_kb_rewritten_query")
            .chatClient(chatClient())
            .build();

        // Case-choice feedback point. It shows the LLM-written d0_kb_feedback_message and offers
        // one option per case in d0_kb_cases_json plus a final skip option; the reply then goes to
        // d0_kb_selection_intent.
        HumanFeedbackNode kbFeedbackNode = HumanFeedbackNode.builder()
            .nodeId("d0_kb_feedback")
            .messageFunction(state -> state.value("d0_kb_feedback_message", ""))
            .feedbackOptionsFunction(state -> {
                // questions become the option labels in list order. confirmOptions stays an empty
                // list, whereas the mode-select node passes null.
                List<String> questions = new ArrayList<>();
                List<String> confirmOptions = new ArrayList<>();

                    // Any parse error is logged and swallowed, keeping the labels added before it,
                    // so the user always gets at least the skip option.
                    try {
                        String casesJson = state.value("d0_kb_cases_json", "");
                        // Blank or absent JSON skips parsing entirely, leaving only the skip
                        // option.
                        if (casesJson != null && !casesJson.trim().isEmpty()) {
                            JSONArray cases = JSON.parseArray(casesJson.trim());
                            if (cases != null) {
                                for (int i = 0; i < cases.size(); i++) {
                                    JSONObject caseObj = cases.getJSONObject(i);
                                    String title = caseObj.getString("title");
                                    // Labels are numbered from 1 by array position. For example,
                                    // cases [{"title":"Crack"},{"id":"x"}] give "案例1 Crack" and
                                    // then "案例2".
                                    String label = String.format(ResManager.loadKDString(
                                        "案例%1$s",
                                        "D0SubGraph_KBFeedback_Case",
                                        "qmc-pqt-8dcore",
                                        new Object[]{}), i + 1);
                                    // A missing or blank title leaves the bare numbered label.
                                    if (title != null && !title.trim().isEmpty()) {
                                        label = label + " " + title;
                                    }
                                    questions.add(label);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.warn("[D0SubGraph] 解析案例列表生成推荐问题失败",e);
                    }

                // Appended after the case labels, and even when parsing failed, so the skip choice
                // is always the last option.
                questions.add(ResManager.loadKDString("不使用案例", "D0SubGraph_KBFeedback_Skip", "qmc-pqt-8dcore", new Object[]{}));
                return new QuestionsGenerator.FeedbackOptions(questions, confirmOptions);
            })
            .build();

        // LLM pass that writes the case presentation into d0_kb_feedback_message, which
        // d0_kb_feedback then shows. It uses a system and a user prompt pair instead of taking its
        // user prompt from a state key.
        LlmNode kbDisplayNode = LlmNode.builder()
            .nodeId("d0_kb_display")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_KB_DISPLAY))
            .userPrompt(promptService.getUserPrompt(PromptCode.D0_KB_DISPLAY))
            .requestOptions(requestOptions())
            .outputKey("d0_kb_feedback_message")
            .chatClient(chatClient())
            .build();

        // Interprets the user's reply to the case list, with a JsonRetryAdvisor attached. It
        // stores the reply text in d0_kb_selection_intent_json, which d0_cleanup later nulls, and
        // d0_kb_parse runs directly after it.
        LlmNode kbSelectionIntentNode = LlmNode.builder()
            .nodeId("d0_kb_selection_intent")
            .advisors(Collections.singletonList(new JsonRetryAdvisor()))
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_KB_SELECTION_INTENT))
            .userPrompt(promptService.getUserPrompt(PromptCode.D0_KB_SELECTION_INTENT))
            .requestOptions(requestOptions())
            .outputKey("d0_kb_selection_intent_json")
            .chatClient(chatClient())
            .build();

        // Its outgoing edge only checks afterwards whether selected_knowledge_cases is non-empty,
        // choosing either the cache check or going straight to method loading.
        CustomNode kbParseNode = KnowledgeSelectionParseNode.create("d0_kb_parse");

        LlmNode kbCaseStructuringNode = LlmNode.builder()
            .nodeId("d0_kb_case_structuring")
            .advisors(Collections.singletonList(new JsonRetryAdvisor()))
            .systemPrompt(promptService.getSystemPrompt(PromptCode.KB_CASE_STRUCTURING))
            .userPrompt(promptService.getUserPrompt(PromptCode.KB_CASE_STRUCTURING))
            .requestOptions(requestOptions())
            .outputKey("selected_knowledge_cases")
            .chatClient(chatClient())
            .build();

        // Writes d0_kb_cache_route. cache_hit skips fetching and structuring and goes straight to
        // d0_store_case_id; cache_miss runs the fetch, progress and parallel structuring chain
        // first.
        CustomNode kbCaseCheckCacheNode = KbCaseCheckCacheNode.create(
            "d0_kb_case_check_cache", "d0_kb_cache_route");

        // Runs only on a cache miss, between the fetch and structuring progress messages.
        CustomNode fetchDocumentSegmentsNode = FetchDocumentSegmentsNode.create(
            "d0_fetch_document_segments");

        // Runs after d0_fetch_document_segments and before the completion message, then hands over
        // to d0_store_case_id.
        CustomNode parallelStructuringNode = ParallelStructuringNode.create(
            "d0_parallel_structuring");

        // The four progress nodes below only push fixed text with MessageOptions.defaultOptions().
        // They carry no state and let the user see progress around the slow search, fetch and
        // structuring steps.
        MessageNode kbProgressQueryNode = MessageNode.builder()
            .nodeId("d0_kb_progress_query")
            .messageOptions(MessageOptions.defaultOptions())
            .messages(ResManager.loadKDString("正在检索知识库案例，请稍候...", "D0SubGraph_Progress_1", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        MessageNode kbProgressFetchNode = MessageNode.builder()
            .nodeId("d0_kb_progress_fetch")
            .messageOptions(MessageOptions.defaultOptions())
            .messages(ResManager.loadKDString("正在加载案例详细内容...", "D0SubGraph_Progress_2", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        MessageNode kbProgressStructuringNode = MessageNode.builder()
            .nodeId("d0_kb_progress_structuring")
            .messageOptions(MessageOptions.defaultOptions())
            .messages(ResManager.loadKDString("正在分析案例结构化数据，请耐心等待...", "D0SubGraph_Progress_3", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        MessageNode kbProgressStructuringDoneNode = MessageNode.builder()
            .nodeId("d0_kb_progress_structuring_done")
            .messageOptions(MessageOptions.defaultOptions())
            .messages(ResManager.loadKDString("案例结构化分析完成", "D0SubGraph_StructuringDone", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        // Handles an empty search. It pushes a notice itself instead of going through a
        // MessageNode, then marks the user as skipping cases, so the d0_method_load router sends
        // the flow straight to the summary.
        CustomNode kbNoResultsNode = new CustomNode("d0_kb_no_results", state -> {
            String message = ResManager.loadKDString("未在知识库中找到相似案例，将直接为您进行问题分析。", "D0SubGraph_KBNoResults", "qmc-pqt-8dcore", new Object[]{});

            try {
                // Prefers the pusher already stored under messagePusher in the raw state data; an
                // object of any other type there is ignored.
                MessagePusher messagePusher = null;
                Object pusherObj = state.data().get("messagePusher");
                if (pusherObj instanceof MessagePusher) {
                    messagePusher = (MessagePusher) pusherObj;
                }

                // Fallback pusher built from the chat session, trace and capability ids; missing
                // ids become "" and are passed on as they are.
                if (messagePusher == null) {
                    String chatSessionId = state.value("chatSessionId", "");
                    String chatTraceId = state.value("chatTraceId", "");
                    String capabilityId = state.value("capabilityId", "");
                    LOGGER.warn("[D0SubGraph] kbNoResultsNode: messagePusher is null, creating new SseMessagePusher");
                    messagePusher = new SseMessagePusher(chatSessionId, chatTraceId, capabilityId);
                }

                // Only an SseMessagePusher is pointed at the left area and set to save
                // immediately; any other pusher is used with its own settings.
                if (messagePusher instanceof SseMessagePusher) {
                    ((SseMessagePusher) messagePusher).targetArea("left");
                    ((SseMessagePusher) messagePusher).saveImmediately(true);
                }

                // pushStreamDone follows the chat push to close this message's stream. A failure
                // in either call is logged and does not stop the node, so the state update below
                // always happens.
                MessageOptions chatOptions = MessageOptions.atomChatOptions();
                messagePusher.pushChat(message, 0, chatOptions);
                messagePusher.pushStreamDone();
            } catch (Exception e) {
                LOGGER.error("[D0SubGraph] kbNoResultsNode: 推送无结果通知消息失败", e);
            }

            // d0_user_skip_kb_cases "true" takes precedence in the d0_method_load router. The case
            // keys are set to "" so that the emptiness checks downstream see no cases, whatever
            // they held before.
            Map<String, Object> result = new HashMap<>();
            result.put("d0_user_skip_kb_cases", "true");
            result.put("selected_knowledge_cases", "");
            result.put("d0_raw_knowledge_cases", "");
            result.put("d0_structured_case_data", "");

            return result;
        });

        // Writes d0_method_route. Its router reads that key together with d0_user_skip_kb_cases
        // and selected_knowledge_cases.
        CustomNode methodLoadNode = MethodLoadNode.create(
            "d0_method_load", "d0_method_route");
        // Writes d0_method_match_route, but its outgoing edge is fixed and always leads to the
        // mode-selection message.
        CustomNode methodMatchNode = MethodMatchNode.create(
            "d0_method_match", "d0_method_match_route");

        // Supplies the method choice without asking. It writes the localized all-methods answer
        // into human_feedback, so d0_method_parse, which runs next, receives that answer. This
        // overwrite is why the summary reads user_input.
        CustomNode oneStepMethodAutoSelectNode = new CustomNode("d0_one_step_method_auto", state -> {
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", ResManager.loadKDString("全部", "MethodSelection_All", "qmc-pqt-8dcore", new Object[]{}));
            return result;
        });

        // Shown only on the one_step route, telling the user that all recommended methods were
        // chosen automatically. The reference route skips this message and goes straight to
        // d0_one_step_method_auto.
        MessageNode oneStepMethodDisplayNode = MessageNode.builder()
            .nodeId("d0_one_step_method_display")
            .messageFunction(state -> ResManager.loadKDString("系统已为您自动选择全部推荐方法，继续分析。", "D0SubGraph_OneStepMethodAuto", "qmc-pqt-8dcore", new Object[]{}))
            .build();

        CustomNode methodParseNode = MethodSelectionParseNode.create("d0_method_parse");

        // Derives one case id for the case-method link: the first element of
        // selected_knowledge_case_ids, or else the id of the first case in
        // selected_knowledge_cases. It writes selected_case_id only when the result is non-blank;
        // otherwise it returns an empty map, leaving any previous value in state.
        CustomNode storeCaseIdNode = new CustomNode("d0_store_case_id", state -> {
            String caseId = null;

            String caseIdsJson = state.value("selected_knowledge_case_ids", "");
            // For example, "["c7","c9"]" gives c7, while "[]" or invalid JSON leaves caseId null
            // so the fallback below runs.
            if (caseIdsJson != null && !caseIdsJson.isEmpty()) {
                try {
                    JSONArray idsArr = JSON.parseArray(caseIdsJson);
                    if (idsArr != null && !idsArr.isEmpty()) {
                        caseId = idsArr.getString(0);
                        LOGGER.info("[D0SubGraph] 从 SELECTED_KNOWLEDGE_CASE_IDS 获取案例ID: {}", caseId);
                    }
                } catch (Exception e) {
                    LOGGER.warn("[D0SubGraph] 解析 SELECTED_KNOWLEDGE_CASE_IDS 失败: {}", caseIdsJson, e);
                }
            }

            // The fallback runs only while caseId is null. A blank first id from the array is not
            // null, so it bypasses this block and is then dropped by the final check.
            if (caseId == null) {
                String casesJson = state.value("selected_knowledge_cases", "");
                if (casesJson != null && !casesJson.isEmpty()) {
                    // The first non-blank character picks the format: '[' means a list of cases
                    // (first element's id), '{' means a single case, and anything else is logged
                    // with at most its first 100 characters.
                    String trimmed = casesJson.trim();
                    try {
                        if (trimmed.startsWith("[")) {
                            JSONArray arr = JSON.parseArray(trimmed);
                            if (arr != null && !arr.isEmpty()) {
                                JSONObject firstCase = arr.getJSONObject(0);
                                if (firstCase != null) {
                                    caseId = firstCase.getString("id");
                                    if (caseId != null && !caseId.trim().isEmpty()) {
                                        LOGGER.info("[D0SubGraph] 从 SELECTED_KNOWLEDGE_CASES(数组格式) 兜底获取案例ID: {}", caseId);
                                    }
                                }
                            }
                        } else if (trimmed.startsWith("{")) {
                            JSONObject obj = JSON.parseObject(trimmed);
                            if (obj != null) {
                                caseId = obj.getString("id");
                                if (caseId != null && !caseId.trim().isEmpty()) {
                                    LOGGER.info("[D0SubGraph] 从 SELECTED_KNOWLEDGE_CASES(对象格式) 兜底获取案例ID: {}", caseId);
                                }
                            }
                        } else {
                            LOGGER.warn("[D0SubGraph] SELECTED_KNOWLEDGE_CASES 格式未知，无法解析: {}", trimmed.substring(0, Math.min(100, trimmed.length())));
                        }
                    } catch (Exception e) {
                        LOGGER.warn("[D0SubGraph] 解析 SELECTED_KNOWLEDGE_CASES 失败: {}", trimmed.substring(0, Math.min(100, trimmed.length())), e);
                    }
                }
            }

            Map<String, Object> result = new HashMap<>();
            if (caseId != null && !caseId.trim().isEmpty()) {
                result.put("selected_case_id", caseId);
                LOGGER.info("[D0SubGraph] 存储案例ID: {}", caseId);
            } else {
                LOGGER.warn("[D0SubGraph] 未获取到案例ID，案例-方法关联将无法建立");
            }
            return result;
        });

        // Describes the chosen case and its methods with the D0_CASE_METHOD_DISPLAY prompts; the
        // text goes to d0_case_method_display_message and the next node shows it.
        LlmNode caseMethodDisplayNode = LlmNode.builder()
            .nodeId("d0_case_method_display")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_CASE_METHOD_DISPLAY))
            .userPrompt(promptService.getUserPrompt(PromptCode.D0_CASE_METHOD_DISPLAY))
            .requestOptions(requestOptions())
            .outputKey("d0_case_method_display_message")
            .chatClient(chatClient())
            .build();

        // Pushes the text written by d0_case_method_display, after which the flow continues to
        // d0_method_load.
        MessageNode caseMethodDisplayMsgNode = MessageNode.builder()
            .nodeId("d0_case_method_display_msg")
            .messageFunction(state -> state.value("d0_case_method_display_message", ""))
            .build();

        // Writes the mode question into d0_mode_select_message. It is reached either after methods
        // were matched or when cases exist without methods.
        LlmNode modeSelectMessageNode = LlmNode.builder()
            .nodeId("d0_mode_select_message")
            .systemPrompt(promptService.getSystemPrompt(PromptCode.D0_MODE_SELECT))
            .userPrompt(promptService.getUserPrompt(PromptCode.D0_MODE_SELECT))
            .requestOptions(requestOptions())
            .outputKey("d0_mode_select_message")
            .chatClient(chatClient())
            .build();

        // Mode-choice feedback point with three fixed options: one-step analysis, reference
        // analysis, and no cases. Confirm options are null. The router after d0_mode_parse reads
        // kb_analysis_mode.
        HumanFeedbackNode modeSelectFeedbackNode = HumanFeedbackNode.builder()
            .nodeId("d0_mode_select_feedback")
            .messageFunction(state -> state.value("d0_mode_select_message", ""))
            .feedbackOptionsFunction(state -> {
                List<String> questions = Arrays.asList(
                    ResManager.loadKDString("一步到位分析", "D0SubGraph_ModeSelect_Option1", "qmc-pqt-8dcore", new Object[]{}),
                    ResManager.loadKDString("参考分析", "D0SubGraph_ModeSelect_Option2", "qmc-pqt-8dcore", new Object[]{}),
                    ResManager.loadKDString("不使用案例", "D0SubGraph_ModeSelect_Option3", "qmc-pqt-8dcore", new Object[]{})
                );
                return new QuestionsGenerator.FeedbackOptions(questions, null);
            })
            .build();

        CustomNode modeParseNode = ModeSelectionParseNode.create("d0_mode_parse");

        // Last step before __END__ on every path through the summary. It nulls the stage's scratch
        // keys, leaving d0_intent, user_input, license_type, selected_knowledge_case_ids and
        // kb_analysis_mode in place. It must stay after d0_update_title, which still reads
        // d0_problem_summary.
        CustomNode d0CleanupNode = new CustomNode("d0_cleanup", state -> {
            java.util.Map<String, Object> cleanup = new java.util.HashMap<>(16);
            cleanup.put("d0_kb_query_result", null);
            cleanup.put("d0_kb_cases_json", null);
            cleanup.put("d0_kb_feedback_message", null);
            cleanup.put("d0_available_methods", null);
            cleanup.put("d0_case_method_display_message", null);
            cleanup.put("d0_mode_select_message", null);
            cleanup.put("d0_kb_feedback_options_json", null);
            cleanup.put("d0_kb_selection_intent_json", null);
            cleanup.put("d0_method_route", null);
            cleanup.put("d0_generated_full_report", null);
            cleanup.put("d0_selected_method", null);
            cleanup.put("selected_knowledge_cases", null);
            cleanup.put("d0_structured_case_data", null);
            cleanup.put("d0_confirm_intent", null);
            cleanup.put("d0_human_feedback_message", null);
            cleanup.put("d0_kb_license_route_result", null);
            cleanup.put("d0_kb_rewritten_query", null);
            cleanup.put("d0_method_match_route", null);
            cleanup.put("d0_document_segments", null);
            cleanup.put("d0_kb_cache_route", null);
            cleanup.put("d0_user_skip_kb_cases", null);
            cleanup.put("d0_problem_summary", null);
            cleanup.put("selected_case_id", null);
            cleanup.put("d0_raw_knowledge_cases", null);
            return cleanup;
        });

	        // Registers each node under its own id in async form, then wires the edges. The flow
	        // starts with __START__, the progress message and the relevance check, then either the
	        // d0_message_1 loop or d0_copy_input and the license route. Licensed users continue
	        // through rewrite, search, case display and choice, parse, cache check or fetch and
	        // structuring, case id and display, then d0_method_load. Every other exit except
	        // cancel, including the unlicensed route, reaches d0_summary_problem_desc,
	        // d0_update_title, d0_cleanup and __END__.
	        stateGraph.addNode(messageNode0.getNodeId(), messageNode0.async())
	                  .addNode(intentRecognitionNode.getNodeId(), intentRecognitionNode.async())
	                  .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
	                  .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
	                  .addNode(detailsFeedbackNode.getNodeId(), detailsFeedbackNode.async())
	                  .addNode(cancelMessageNode.getNodeId(), cancelMessageNode.async())
	                  .addNode(summaryProblemDescNode.getNodeId(), summaryProblemDescNode.async())
	                  .addNode(updateTitleNode.getNodeId(), updateTitleNode.async())
	                  .addNode(kbLicenseRouteNode.getNodeId(), kbLicenseRouteNode.async())
	                  .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
	                  .addNode(kbQueryRewriteNode.getNodeId(), kbQueryRewriteNode.async())
	                  .addNode(kbQueryNode.getNodeId(), kbQueryNode.async())
	                  .addNode(kbDisplayNode.getNodeId(), kbDisplayNode.async())
	                  .addNode(kbSelectionIntentNode.getNodeId(), kbSelectionIntentNode.async())
	                  .addNode(kbFeedbackNode.getNodeId(), kbFeedbackNode.async())
	                  .addNode(kbParseNode.getNodeId(), kbParseNode.async())
	                  .addNode(kbCaseStructuringNode.getNodeId(), kbCaseStructuringNode.async())
	                  .addNode(kbCaseCheckCacheNode.getNodeId(), kbCaseCheckCacheNode.async())
	                  .addNode(fetchDocumentSegmentsNode.getNodeId(), fetchDocumentSegmentsNode.async())
	                  .addNode(parallelStructuringNode.getNodeId(), parallelStructuringNode.async())
	                  .addNode(kbProgressQueryNode.getNodeId(), kbProgressQueryNode.async())
	                  .addNode(kbProgressFetchNode.getNodeId(), kbProgressFetchNode.async())
	                  .addNode(kbProgressStructuringNode.getNodeId(), kbProgressStructuringNode.async())
	                  .addNode(kbProgressStructuringDoneNode.getNodeId(), kbProgressStructuringDoneNode.async())
	                  .addNode(kbNoResultsNode.getNodeId(), kbNoResultsNode.async())
	                  .addNode(methodLoadNode.getNodeId(), methodLoadNode.async())
	                  .addNode(methodMatchNode.getNodeId(), methodMatchNode.async())
	                  .addNode(oneStepMethodAutoSelectNode.getNodeId(), oneStepMethodAutoSelectNode.async())
	                  .addNode(oneStepMethodDisplayNode.getNodeId(), oneStepMethodDisplayNode.async())
	                  .addNode(methodParseNode.getNodeId(), methodParseNode.async())
	                  .addNode(storeCaseIdNode.getNodeId(), storeCaseIdNode.async())
	                  .addNode(caseMethodDisplayNode.getNodeId(), caseMethodDisplayNode.async())
	                  .addNode(caseMethodDisplayMsgNode.getNodeId(), caseMethodDisplayMsgNode.async())
	                  .addNode(modeSelectMessageNode.getNodeId(), modeSelectMessageNode.async())
	                  .addNode(modeSelectFeedbackNode.getNodeId(), modeSelectFeedbackNode.async())
	                  .addNode(modeParseNode.getNodeId(), modeParseNode.async())
	                  .addNode(copyInputNode.getNodeId(), copyInputNode.async())
	                  .addNode(d0CleanupNode.getNodeId(), d0CleanupNode.async())

            .addEdge("__START__", messageNode0.getNodeId())
            .addEdge(messageNode0.getNodeId(), intentRecognitionNode.getNodeId())
            .addEdge(detailsFeedbackNode.getNodeId(), intentRecognitionNode.getNodeId())
            .addEdge(cancelMessageNode.getNodeId(), "__END__")
            .addConditionalEdges(
                intentRecognitionNode.getNodeId(),
                safeStateRoute("d0_intent", "0", "0", "1"),
                Jdk8Compatible.Map.of("0", detailsFeedbackNode.getNodeId(), "1", copyInputNode.getNodeId())
            )
            .addEdge(copyInputNode.getNodeId(), kbLicenseRouteNode.getNodeId())

            .addEdge(humanFeedbackNode.getNodeId(), intentRecognitionNode.getNodeId())
            .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
            .addConditionalEdges(
                parseIntentNode.getNodeId(),
                createIntentRouter("d0_confirm_intent"),
                Jdk8Compatible.Map.of(
                    "confirm", kbLicenseRouteNode.getNodeId(),
                    "cancel", cancelMessageNode.getNodeId(),
                    "modify", summaryProblemDescNode.getNodeId(),
                    "unknown", humanFeedbackNode.getNodeId()))
            .addEdge(summaryProblemDescNode.getNodeId(), updateTitleNode.getNodeId())
            .addEdge(updateTitleNode.getNodeId(), d0CleanupNode.getNodeId())
            .addEdge(d0CleanupNode.getNodeId(), "__END__")

            .addConditionalEdges(
                kbLicenseRouteNode.getNodeId(),
                safeStateRoute("d0_kb_license_route_result", "kb_no_license", "kb_license_ok", "kb_no_license"),
                Jdk8Compatible.Map.of(
                    "kb_license_ok", kbQueryRewriteNode.getNodeId(),
                    "kb_no_license", summaryProblemDescNode.getNodeId()
                )
            )

            .addEdge(kbQueryRewriteNode.getNodeId(), kbProgressQueryNode.getNodeId())
            .addEdge(kbProgressQueryNode.getNodeId(), kbQueryNode.getNodeId())
            .addConditionalEdges(
                kbQueryNode.getNodeId(),
                safeStateRoute("d0_kb_query_result", "no_cases", "has_cases", "no_cases"),
                Jdk8Compatible.Map.of("has_cases", kbDisplayNode.getNodeId(),
                       "no_cases", kbNoResultsNode.getNodeId())
            )
            .addEdge(kbNoResultsNode.getNodeId(), methodLoadNode.getNodeId())
            .addEdge(kbDisplayNode.getNodeId(), kbFeedbackNode.getNodeId())
            .addEdge(kbFeedbackNode.getNodeId(), kbSelectionIntentNode.getNodeId())
            .addEdge(kbSelectionIntentNode.getNodeId(), kbParseNode.getNodeId())

            .addConditionalEdges(
                kbParseNode.getNodeId(),
                AsyncEdgeAction.edge_async(state -> {
                    // Checks emptiness without trimming, so a whitespace-only value counts as a
                    // selection here, while the d0_method_load router, which trims, treats it as
                    // none. no_selection goes straight to method loading.
                    String cases = state.value("selected_knowledge_cases", "");
                    return (cases != null && !cases.isEmpty()) ? "has_selection" : "no_selection";
                }),
                Jdk8Compatible.Map.of("has_selection", kbCaseCheckCacheNode.getNodeId(),
                       "no_selection", methodLoadNode.getNodeId())
            )

            .addConditionalEdges(
                kbCaseCheckCacheNode.getNodeId(),
                safeStateRoute("d0_kb_cache_route", "cache_miss", "cache_hit", "cache_miss"),
                Jdk8Compatible.Map.of("cache_hit", storeCaseIdNode.getNodeId(),
                       "cache_miss", kbProgressFetchNode.getNodeId())
            )

            .addEdge(kbProgressFetchNode.getNodeId(), fetchDocumentSegmentsNode.getNodeId())
            .addEdge(fetchDocumentSegmentsNode.getNodeId(), kbProgressStructuringNode.getNodeId())
            .addEdge(kbProgressStructuringNode.getNodeId(), parallelStructuringNode.getNodeId())
            .addEdge(parallelStructuringNode.getNodeId(), kbProgressStructuringDoneNode.getNodeId())
            .addEdge(kbProgressStructuringDoneNode.getNodeId(), storeCaseIdNode.getNodeId())
            .addEdge(kbCaseStructuringNode.getNodeId(), storeCaseIdNode.getNodeId())

            .addEdge(storeCaseIdNode.getNodeId(), caseMethodDisplayNode.getNodeId())
            .addEdge(caseMethodDisplayNode.getNodeId(), caseMethodDisplayMsgNode.getNodeId())
            .addEdge(caseMethodDisplayMsgNode.getNodeId(), methodLoadNode.getNodeId())

            .addEdge(modeSelectMessageNode.getNodeId(), modeSelectFeedbackNode.getNodeId())
            .addEdge(modeSelectFeedbackNode.getNodeId(), modeParseNode.getNodeId())

            .addConditionalEdges(
                modeParseNode.getNodeId(),
                AsyncEdgeAction.edge_async(state -> {
                    // Maps the parsed mode. one_step shows the auto-select message first,
                    // reference goes directly to auto-selecting all methods, and any other value,
                    // including "" when the key is absent, skips methods and goes to the summary.
                    String mode = state.value("kb_analysis_mode", "");
                    if ("one_step".equals(mode)) return "one_step";
                    if ("reference".equals(mode)) return "with_method";
                    return "no_method";
                }),
                Jdk8Compatible.Map.of(
                    "one_step", oneStepMethodDisplayNode.getNodeId(),
                    "with_method", oneStepMethodAutoSelectNode.getNodeId(),
                    "no_method", summaryProblemDescNode.getNodeId()
                )
            )

            .addConditionalEdges(
                methodLoadNode.getNodeId(),
                AsyncEdgeAction.edge_async(state -> {
                    // Checked first, so a skip flag set by d0_kb_no_results wins over any method
                    // route. For example, skip "true" with d0_method_route "has_methods" still
                    // goes to the summary.
                    String skipAll = state.value("d0_user_skip_kb_cases", "");
                    if ("true".equals(skipAll)) {
                        LOGGER.info("[D0SubGraph] 用户已选择不使用案例，跳过方法匹配，直接进入摘要提取");
                        return "no_methods";
                    }
                    // Both has_methods and one_step_has_methods lead to d0_method_match, which
                    // then always goes to mode selection; an absent key defaults to no_methods.
                    String route = state.value("d0_method_route", "no_methods");
                    if ("has_methods".equals(route) || "one_step_has_methods".equals(route)) {
                        return "has_methods";
                    }
                    // Without methods, non-blank cases after trimming still lead to mode
                    // selection, so the user can choose how to use them; otherwise the summary
                    // follows.
                    String cases = state.value("selected_knowledge_cases", "");
                    if (cases != null && !cases.trim().isEmpty()) {
                        LOGGER.info("[D0SubGraph] 无可用方法但有案例，进入模式选择");
                        return "no_methods_with_cases";
                    }
                    LOGGER.info("[D0SubGraph] 无可用方法无案例，直接进入摘要提取");
                    return "no_methods";
                }),
                Jdk8Compatible.Map.of("has_methods", methodMatchNode.getNodeId(),
                        "no_methods_with_cases", modeSelectMessageNode.getNodeId(),
                        "no_methods", summaryProblemDescNode.getNodeId())
            )
            .addEdge(methodMatchNode.getNodeId(), modeSelectMessageNode.getNodeId())

            .addEdge(oneStepMethodDisplayNode.getNodeId(), oneStepMethodAutoSelectNode.getNodeId())
            .addEdge(oneStepMethodAutoSelectNode.getNodeId(), methodParseNode.getNodeId())
            .addEdge(methodParseNode.getNodeId(), summaryProblemDescNode.getNodeId());
    }

}
