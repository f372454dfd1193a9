/*
 * Builds the D6 stage of the 8D flow as a state graph. A progress node and an entry message come
 * first. An init node then seeds d6_data with "{}" and sets a confirmation prompt, an LLM node
 * writes its JSON answer into d6_data, and a display node sends that text to the 8d_d6data area.
 * After display, one-step mode confirms automatically, while normal mode goes to the human
 * feedback node, where the graph pauses. Both paths then run intent recognition and parsing:
 * confirm leads to cleanup and the end, modify reruns the LLM node, and unknown or cancel return
 * to feedback.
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
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.MessageOptions;

/**
 * D6实施验证与纠正子图
 *
 * &#064;description D6阶段：验证实施效果，整理成用户可阅读的结构化信息
 */
public class D6SubGraph extends AbstractSubGraph {

    public D6SubGraph(GraphContext context) {
        super(context);
    }

    /**
     * D6子图在数据整理完成后中断，等待用户确认
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        // The returned ID names the node that createHumanFeedbackNode builds in doBuild, so
        // renaming one means renaming the other. The one-step branch never passes through
        // d6_human_feedback, so in that mode the subgraph does not stop for the user.
        return Collections.singletonList("d6_human_feedback");
    }

    /**
     * Every D6 key is registered with REPLACE so each write overwrites the previous value. This
     * lets a rerun after a modify intent supersede the earlier d6_data and the earlier intent
     * result.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        // Written first by the init node as "{}" and then by the LLM node; the display node also
        // falls back to "{}" when the key is absent.
        strategyMap.put("d6_data", KeyStrategy.REPLACE);
        strategyMap.put("d6_confirm_intent", KeyStrategy.REPLACE);
        // Seeded by the init node with the localized confirmation prompt, then handed by key name
        // to the feedback, parse-intent and cleanup nodes.
        strategyMap.put("d6_human_feedback_message", KeyStrategy.REPLACE);
        // In this subgraph the key is named only in the cleanup node's key list.
        strategyMap.put("d6_enhanced_query", KeyStrategy.REPLACE);
    }

    /**
     * Every node is created before any node or edge is added, because edges refer to nodes by the
     * IDs taken from the built objects. The two conditional edges are the only branch points. Each
     * maps router labels to node IDs; for intent these are confirm, modify, unknown and cancel.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 1. 进度节点
        CustomNode progressNode = createProgressNode("D6", "8d_d6data");

        // 2. D6进入提示消息
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d6_message_enter")
                .messages(ResManager.loadKDString("收到实施纠正措施后的反馈，"
                        + "我需要评估实施效果，自动整理成便于用户查看的结构化信息。", "D6SubGraph_0", "qmc-pqt-8dcore"))
                .build();

        // 3. 初始化节点
        CustomNode initNode = CustomNode.of("d6_init",
                Jdk8Compatible.Map.of(
                        "d6_data", "{}",
                        "d6_human_feedback_message",ResManager.loadKDString("整理完毕，请确认D6措施验证是否完成。"
                                + "如有更多验证数据，请继续输入。", "D6SubGraph_1", "qmc-pqt-8dcore")));

        // 4. 验证实施效果节点
        LlmNode validateEffectivenessNode = LlmNode.builder()
                .nodeId("d6_validate_effectiveness")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D6_VERIFICATION_OF_EFFECTIVENESS))
                .userPrompt(promptService.getUserPrompt(PromptCode.D6_VERIFICATION_OF_EFFECTIVENESS))
                .requestOptions(requestOptions())
                .outputKey("d6_data")
                .chatClient(chatClient())
                .build();

        // 5. 展示D6Data
        MessageNode displayNode = MessageNode.builder()
                .nodeId("d6_display")
                .messageOptions(MessageOptions.builder().targetArea("8d_d6data").build())
                .messageFunction(state -> state.value("d6_data", "{}"))
                .build();

        // 6. 一键检查插入自动确认
        CustomNode oneStepAutoConfirmNode = new CustomNode("d6_one_step_check", state -> {
            // Stands in for a user reply by writing the literal "confirm" under human_feedback,
            // which is the input key given to the confirm-intent node. One-step runs therefore
            // still go through intent recognition and parsing rather than straight to cleanup.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });

        // 7. 人工反馈节点
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode("d6_human_feedback", "d6_human_feedback_message", "D6");

        // 8. 确认意图识别节点
        LlmNode confirmIntentNode = createConfirmIntentNode("d6_confirm_intent", PromptCode.D6_INTENT_RECOGNITION, "human_feedback", "d6_confirm_intent");

        // 9. 解析意图节点
        CustomNode parseIntentNode = createParseIntentNode("d6_parse_intent", "d6_confirm_intent", "d6_human_feedback_message");

        // 10. 清理节点
        CustomNode cleanupNode = createCleanupNode("d6_cleanup", "d6_confirm_intent", "d6_enhanced_query", "d6_human_feedback_message", "modify_return");

        // 11. 添加节点到图中
        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(validateEffectivenessNode.getNodeId(), validateEffectivenessNode.async())
                .addNode(displayNode.getNodeId(), displayNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async());

        // 12. 添加边
        stateGraph
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                .addEdge(initNode.getNodeId(), validateEffectivenessNode.getNodeId())
                .addEdge(validateEffectivenessNode.getNodeId(), displayNode.getNodeId())
                // 显示后条件边：一键分析自动确认，正常分析走 human_feedback（中断）
                .addConditionalEdges(displayNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // The empty-string default sends a missing kb_analysis_mode down the
                            // normal branch, and calling equals on the literal also handles a null
                            // value. Example: "one_step" routes to d6_one_step_check, while
                            // "normal", "" or any other value routes to d6_human_feedback.
                            Object mode = state.value("kb_analysis_mode", "");
                            return "one_step".equals(mode) ? "one_step" : "normal";
                        }),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepAutoConfirmNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()
                        ))
                // 一键模式：跳过 interrupt，直接到 confirm_intent
                .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
                // 普通模式：human_feedback（中断）→ confirm_intent
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
                // 根据意图是否确认继续
                .addConditionalEdges(parseIntentNode.getNodeId(), createIntentRouter("d6_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", validateEffectivenessNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()))
                .addEdge(cleanupNode.getNodeId(), "__END__");
    }

}
