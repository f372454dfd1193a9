/*
 * Builds the D5 corrective actions stage as a state graph: a progress node, an intro message and
 * init, then a license branch to a knowledge-base case query or a default-value step. Both
 * branches lead to one LLM call that writes JSON actions into d5_data, which is then displayed in
 * area 8d_d5data. In one-step mode a second LLM call produces human_feedback; otherwise a human
 * feedback node collects it. Either way the text goes through intent recognition and parsing, and
 * the parsed intent ends the stage through cleanup, reruns the actions LLM, or returns to human
 * feedback.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import java.util.Collections;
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

/**
 * D5 SubGraph - Corrective Actions.
 */
public class D5SubGraph extends AbstractSubGraph {

    /**
     * Forwards the context to AbstractSubGraph, which supplies promptService, requestOptions(),
     * chatClient() and the create helpers called in doBuild.
     */
    public D5SubGraph(GraphContext graphContext) {
        super(graphContext);
    }

    /**
     * The returned id must equal the one passed to createHumanFeedbackNode in doBuild; it is the
     * only node this stage reports to the base class through this method.
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        return Collections.singletonList("d5_human_feedback");
    }

    /**
     * Each listed key is overwritten on a new write rather than merged, which keeps d5_data
     * holding only the latest LLM answer after a modify loop. human_feedback, written here by the
     * one-step LLM node, is not registered by this method.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        // Init resets this to "{}" and the display falls back to "{}", so the display node gets an
        // empty object rather than a missing value.
        strategyMap.put("d5_data", KeyStrategy.REPLACE);
        // Holds the prompt that init builds from two resource strings joined with a newline and
        // that the human feedback node reads; the parse step is also given this key.
        strategyMap.put("d5_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d5_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d5_enhanced_query", KeyStrategy.REPLACE);
        // Target of both the pro KB query and the basic default-value node, so the actions LLM
        // runs after whichever branch was taken has written to this same key.
        strategyMap.put("d5_kb_case_reference", KeyStrategy.REPLACE);
    }

    /**
     * Unlike D4, the one-step path calls an LLM with its own D5_ONE_STEP_AUTO_FEEDBACK prompts and
     * stores the answer in human_feedback. Intent recognition can therefore classify it as modify,
     * unknown or cancel as well as confirm, and unknown or cancel lead to humanFeedbackNode even
     * in one-step mode. The one-step node has no JsonRetryAdvisor, while correctiveActionsNode
     * does. The modify route re-enters correctiveActionsNode directly and skips init and the KB
     * branch, so the previous d5_data and d5_kb_case_reference remain in state for the rerun;
     * d5_data is not in the list given to cleanup.
     */
    @Override
    protected void doBuild(StateGraph subgraph) throws GraphStateException {
        // Progress node
        CustomNode progressNode = createProgressNode("D5", "8d_d5data");

        // Fixed top message node: Enter D5 phase
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d5_message_enter")
                .messages(ResManager.loadKDString(
                        "开始制定永久纠正措施，为确保从源头杜绝问题复发，我将依次执行下面 3 个任务：",
                        "D5SubGraph_0", "qmc-pqt-8dcore", new Object[0])
                        + "\n"
                        + ResManager.loadKDString(
                        "1. 检索知识库相似根因的历史案例，找到历史实施的有效纠正措施",
                        "D5SubGraph_1", "qmc-pqt-8dcore", new Object[0])
                        + "\n"
                        + ResManager.loadKDString(
                        "2. 结合本次缺陷发生的根因、流出根因和系统根因分别推荐纠正措施，三层防控",
                        "D5SubGraph_2", "qmc-pqt-8dcore", new Object[0])
                        + "\n"
                        + ResManager.loadKDString(
                        "3. 自动校验措施所需的资源、权限及周期，确保推荐措施可行度高",
                        "D5SubGraph_3", "qmc-pqt-8dcore", new Object[0])
                        + "\n"
                        + ResManager.loadKDString(
                        "> 请稍候，正在生成推荐的纠正措施...", "D5SubGraph_4", "qmc-pqt-8dcore", new Object[0])
                )
                .build();

        // Init node: reset data and set the feedback prompt message
        CustomNode initNode = CustomNode.of("d5_init", Jdk8Compatible.Map.of(
                "d5_data", "{}",
                "d5_human_feedback_message",
                ResManager.loadKDString(
                        "永久纠正措施已拟定，请筛选有效措施去线下执行。执行后的实际效果请反馈给我，我会为您整理实施过程和验证结论。如您对现有措施不满意，也可提出修改意见。",
                        "D5SubGraph_5", "qmc-pqt-8dcore", new Object[0])
                        + "\n"
                        + ResManager.loadKDString(
                        "> 提示：纠正措施可能涉及跨部门协作，需要专人跟进协调，避免延期影响闭环。",
                        "D5SubGraph_6", "qmc-pqt-8dcore", new Object[0])
        ));

        // KB Case Query Node (Pro users only) - search for similar Cases before analysis
        KbCaseQueryNode kbCaseQueryNode = KbCaseQueryNode.create("d5_kb_query", "D5", "d5_kb_case_reference");

        // Corrective actions node
        LlmNode correctiveActionsNode = LlmNode.builder()
                .nodeId("d5_corrective_actions")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D5_PERMANENT_CORRECTIVE_ACTIONS))
                .userPrompt(promptService.getUserPrompt(PromptCode.D5_PERMANENT_CORRECTIVE_ACTIONS))
                .requestOptions(requestOptions())
                .outputKey("d5_data")
                .chatClient(chatClient())
                .build();

        // Message node to display formatted output (D5 is JSON output)
        MessageNode displayNode = MessageNode.builder()
                .nodeId("d5_display")
                .messageOptions(MessageOptions.builder()
                        .targetArea("8d_d5data")
                        .build())
                .messageFunction(state -> state.value("d5_data", "{}"))
                .build();

        // One-step mode: auto-generate human feedback using LLM
        LlmNode oneStepFeedbackNode = LlmNode.builder()
                .nodeId("d5_one_step_feedback")
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D5_ONE_STEP_AUTO_FEEDBACK))
                .userPrompt(promptService.getUserPrompt(PromptCode.D5_ONE_STEP_AUTO_FEEDBACK))
                .requestOptions(requestOptions())
                .outputKey("human_feedback")
                .chatClient(chatClient())
                .build();

        // Human feedback node - wait for user input
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode("d5_human_feedback", "d5_human_feedback_message", "D5");

        // Confirm intent node (LLM)
        LlmNode confirmIntentNode = createConfirmIntentNode("d5_confirm_intent",
                PromptCode.D5_INTENT_RECOGNITION, "human_feedback", "d5_confirm_intent");

        // Parse intent node
        CustomNode parseIntentNode = createParseIntentNode("d5_parse_intent", "d5_confirm_intent", "d5_human_feedback_message");

        // Cleanup node
        CustomNode cleanupNode = createCleanupNode("d5_cleanup",
                "d5_confirm_intent",
                "d5_enhanced_query",
                "d5_human_feedback_message",
                "d5_implementation_plan",
                "d5_kb_case_reference",
                "modify_return");

        // D5 default value node (for Basic users without KB query)
        CustomNode kbDefaultValueNode = createKbDefaultValueNode("d5_kb_default_value", "d5_kb_case_reference");

        // Add nodes
        subgraph.addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(kbCaseQueryNode.getNodeId(), kbCaseQueryNode.async())
                .addNode(correctiveActionsNode.getNodeId(), correctiveActionsNode.async())
                .addNode(displayNode.getNodeId(), displayNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(oneStepFeedbackNode.getNodeId(), oneStepFeedbackNode.async())
                .addNode(kbDefaultValueNode.getNodeId(), kbDefaultValueNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async());

        // Edges
        subgraph.addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                // Conditional edge to branch based on license: Pro users go to KB query, Basic users skip to default value setting
                .addConditionalEdges(initNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // Only a license_type equal to the AI_8D_PRO code returns "pro" and
                            // runs kbCaseQueryNode; every other value returns "basic" and runs
                            // kbDefaultValueNode, so a non-pro license never reaches the KB search
                            // in this stage.
                            String licenseType = state.value("license_type", "");
                            // These labels must match the map keys below, which send "pro" to
                            // d5_kb_query and "basic" to d5_kb_default_value.
                            return LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseType) ? "pro" : "basic";
                        }),
                        Jdk8Compatible.Map.of(
                                "pro", kbCaseQueryNode.getNodeId(),
                                "basic", kbDefaultValueNode.getNodeId()))
                // Pro path: kb_query → D5_corrective_actions
                .addEdge(kbCaseQueryNode.getNodeId(), correctiveActionsNode.getNodeId())
                // Basic path: kb_default_value → D5_corrective_actions
                .addEdge(kbDefaultValueNode.getNodeId(), correctiveActionsNode.getNodeId())
                .addEdge(correctiveActionsNode.getNodeId(), displayNode.getNodeId())
                // In one-step mode, skip human feedback; an LLM writes the feedback before confirm_intent
                .addConditionalEdges(displayNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // Exact match only: kb_analysis_mode "one_step" sends the run to
                            // oneStepFeedbackNode, and any other or missing value sends it to
                            // humanFeedbackNode.
                            String mode = state.value("kb_analysis_mode", "");
                            return "one_step".equals(mode) ? "one_step" : "normal";
                        }),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepFeedbackNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()))
                .addEdge(oneStepFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
                .addConditionalEdges(parseIntentNode.getNodeId(),
                        createIntentRouter("d5_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", correctiveActionsNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()))
                .addEdge(cleanupNode.getNodeId(), "__END__");
    }
}
