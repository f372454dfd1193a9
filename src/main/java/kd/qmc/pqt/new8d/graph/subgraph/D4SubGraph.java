/*
 * Builds the D4 root cause analysis stage as a state graph. A progress node, an intro message and
 * an init step run first. The graph then branches on license to either a knowledge-base case query
 * or a default-value step, and both branches feed one LLM call that writes JSON into d4_data. The
 * result is shown in area 8d_d4data, and then a one-step auto-confirm or a human feedback step
 * supplies human_feedback for intent recognition and parsing. The parsed intent ends the stage
 * through cleanup on confirm, reruns the LLM on modify, and returns to human feedback on unknown
 * or cancel; stage keys use REPLACE, so each pass overwrites the last.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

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
import kd.qmc.pqt.new8d.advisor.JsonRetryAdvisor;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.KbCaseQueryNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.QuestionsGenerator;

/**
 * D4 Root Cause Analysis SubGraph - Develop data-driven root cause analysis.
 *
 * <p>This is an LLM-based subgraph that analyzes multi-source data
 * (MES, PLM, ERP) to identify root causes for quality problems.
 */
public class D4SubGraph extends AbstractSubGraph {

    /**
     * Only forwards the context to AbstractSubGraph; promptService, requestOptions(), chatClient()
     * and the create helpers used in doBuild are inherited from that base class and not set here.
     */
    public D4SubGraph(GraphContext graphContext) {
        super(graphContext);
    }

    /**
     * Gives the base class the single id d4_human_feedback, which must stay equal to the nodeId
     * given to humanFeedbackNode in doBuild, or the listed id matches no node in this graph.
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        return Collections.singletonList("d4_human_feedback");
    }

    /**
     * Every D4 key listed here is registered with REPLACE, so a later write overwrites the earlier
     * value instead of merging with it. This matters on the modify loop, where the same LLM node
     * writes d4_data again. Keys that are read but not listed, such as human_feedback,
     * license_type and kb_analysis_mode, get no strategy from this method.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        // Holds the LLM's JSON answer; init resets it to "{}" and the display node falls back to
        // "{}" when the key is absent, so an empty object is shown rather than nothing.
        strategyMap.put("d4_data", KeyStrategy.REPLACE);
        strategyMap.put("d4_root_cause_analysis", KeyStrategy.REPLACE);
        strategyMap.put("d4_human_feedback_message", KeyStrategy.REPLACE);
        // Written by the confirm intent LLM node, then handed to the parse step and to the intent
        // router, and listed again for cleanup.
        strategyMap.put("d4_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d4_enhanced_query", KeyStrategy.REPLACE);
        // Target key for both the KB query node and the default-value node, the two branches that
        // lead into the analysis node, so the analysis always runs after one of them.
        strategyMap.put("d4_kb_case_reference", KeyStrategy.REPLACE);
    }

    /**
     * Node order in the addNode chain has no effect; only the edges define the run. The modify
     * route goes straight back to rootCauseAnalysisNode and skips init and the KB branch, so
     * d4_data and d4_kb_case_reference from the previous pass are still in state when the LLM runs
     * again. The parse node is handed d4_human_feedback_message, the key the feedback node shows,
     * before unknown or cancel loops back there. The cleanup list names the intent, query,
     * message, analysis and KB keys plus modify_return, but not d4_data.
     */
    @Override
    protected void doBuild(StateGraph subgraph) throws GraphStateException {
        // Progress node
        CustomNode progressNode = createProgressNode("D4", "8d_d4data");

        // Fixed top message node: Enter D4 phase
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d4_message_enter")
                .messages(ResManager.loadKDString(
                        "进入根本原因分析，我需要完成下列任务：", "D4SubGraph_0", "qmc-pqt-8dcore", new Object[0])
                        + "\n"
                        + ResManager.loadKDString(
                        "1. 多维排查：交叉比对生产 (MES)、设计 (PLM) 及物料 (ERP) 全链路数据；",
                        "D4SubGraph_1", "qmc-pqt-8dcore", new Object[0]) + "\n"
                        + ResManager.loadKDString(
                        "2. 案例对标：检索知识库中同类缺陷的根因模式；",
                        "D4SubGraph_2", "qmc-pqt-8dcore", new Object[0]) + "\n"
                        + ResManager.loadKDString(
                        "> 汇总根因，请稍候...", "D4SubGraph_3", "qmc-pqt-8dcore", new Object[0])
                )
                .build();

        // Init node: reset data and set the feedback prompt message
        CustomNode initNode = CustomNode.of("d4_init", Jdk8Compatible.Map.of(
                "d4_data", "{}",
                "d4_human_feedback_message",
                ResManager.loadKDString(
                        "已完成根因分析，请确认系统识别的风险点和追问路径是否正确，或者补充更多验证数据，我将重新分析根因。",
                        "D4SubGraph_4", "qmc-pqt-8dcore", new Object[0])
        ));

        // KB Case Query Node (Pro users only) - search for similar Cases before analysis
        KbCaseQueryNode kbCaseQueryNode = KbCaseQueryNode.create("d4_kb_query", "D4", "d4_kb_case_reference");

        // Root cause analysis node
        LlmNode rootCauseAnalysisNode = LlmNode.builder()
                .nodeId("d4_root_cause_analysis")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D4_ROOT_CAUSE_ANALYSIS))
                .userPrompt(promptService.getUserPrompt(PromptCode.D4_ROOT_CAUSE_ANALYSIS))
                .requestOptions(requestOptions())
                .outputKey("d4_data")
                .chatClient(chatClient())
                .build();

        // Message node to display formatted output (D4 is JSON output)
        MessageNode displayNode = MessageNode.builder()
                .nodeId("d4_display")
                .messageOptions(MessageOptions.builder()
                        .targetArea("8d_d4data")
                        .build())
                .messageFunction(state -> state.value("d4_data", "{}"))
                .build();

        // One-step mode auto-confirm node (skip human feedback)
        CustomNode oneStepAutoConfirmNode = new CustomNode("d4_one_step_check", state -> {
            // One-step mode writes the literal "confirm" into human_feedback, the key
            // confirmIntentNode reads, in place of user input; the intent LLM and router still run
            // on it, so the route is chosen the same way as for a typed reply.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });

        // Human feedback node - wait for user input
        HumanFeedbackNode humanFeedbackNode = HumanFeedbackNode.builder()
                .nodeId("d4_human_feedback")
                .messageFunction(state -> state.value("d4_human_feedback_message", ""))
                .feedbackOptionsFunction(state -> QuestionsGenerator.generateFeedback(state, "D4"))
                .build();

        // Confirm intent node (LLM)
        LlmNode confirmIntentNode = createConfirmIntentNode("d4_confirm_intent",
                PromptCode.D4_INTENT_RECOGNITION, "human_feedback", "d4_confirm_intent");

        // Parse intent node
        CustomNode parseIntentNode = createParseIntentNode("d4_parse_intent", "d4_confirm_intent", "d4_human_feedback_message");

        // Cleanup node
        CustomNode cleanupNode = createCleanupNode("d4_cleanup",
                "d4_confirm_intent",
                "d4_enhanced_query",
                "d4_human_feedback_message",
                "d4_root_cause_analysis",
                "d4_kb_case_reference",
                "modify_return");

        // D4 default value node (for Basic users without KB query)
        CustomNode kbDefaultValueNode = createKbDefaultValueNode("d4_kb_default_value", "d4_kb_case_reference");

        // Add nodes
        subgraph.addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(rootCauseAnalysisNode.getNodeId(), rootCauseAnalysisNode.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(kbCaseQueryNode.getNodeId(), kbCaseQueryNode.async())
                .addNode(displayNode.getNodeId(), displayNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
                .addNode(kbDefaultValueNode.getNodeId(), kbDefaultValueNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async());

        // Edges
        subgraph.addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                // Conditional edge to branch based on license: Pro users go to KB query, Basic users skip to default value setting
                .addConditionalEdges(initNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // Only a license_type equal to the AI_8D_PRO code yields "pro" and
                            // runs kbCaseQueryNode; every other value, including the fallback used
                            // when the key is missing, yields "basic" unless it equals that code,
                            // and runs kbDefaultValueNode.
                            String licenseType = state.value("license_type", "");
                            // The returned labels must match the keys of the map below exactly,
                            // since that map turns a label into the next node id.
                            return LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseType) ? "pro" : "basic";
                        }),
                        Jdk8Compatible.Map.of(
                                "pro", kbCaseQueryNode.getNodeId(),
                                "basic", kbDefaultValueNode.getNodeId()))
                // Pro path: kb_query → root_cause_analysis
                .addEdge(kbCaseQueryNode.getNodeId(), rootCauseAnalysisNode.getNodeId())
                // Basic path: kb_default_value → root_cause_analysis
                .addEdge(kbDefaultValueNode.getNodeId(), rootCauseAnalysisNode.getNodeId())
                .addEdge(rootCauseAnalysisNode.getNodeId(), displayNode.getNodeId())
                // If it's one step mode, skip human feedback and go directly to confirm_intent
                .addConditionalEdges(displayNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // The check is exact and case-sensitive. "one_step" goes to
                            // oneStepAutoConfirmNode, while "One_Step", a missing key read as ""
                            // or any other mode goes to humanFeedbackNode.
                            String mode = state.value("kb_analysis_mode", "");
                            return "one_step".equals(mode) ? "one_step" : "normal";
                        }),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepAutoConfirmNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()))
                .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
                .addConditionalEdges(parseIntentNode.getNodeId(),
                        createIntentRouter("d4_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", rootCauseAnalysisNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()))
                .addEdge(cleanupNode.getNodeId(), "__END__");
    }
}
