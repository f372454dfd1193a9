/*
 * Builds the D2 problem-description subgraph, the same review loop as D1 but without a data-fetch
 * step. After progress and an opening message, an LLM takes the user_input state value as its user
 * prompt and writes a JSON problem description to d2_data, shown in the 8d_d2data area. The user's
 * reply, or a fixed "confirm" in one-step mode, is classified by an intent LLM. Confirm runs
 * cleanup and ends; modify sends the reply to a second LLM whose JSON reply either replaces
 * d2_data and returns to the display or becomes the next feedback prompt. Unknown and cancel both
 * go back to the feedback node.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.advisor.JsonRetryAdvisor;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.MessageOptions;

public class D2SubGraph extends AbstractSubGraph {

    /**
     * The context goes to the parent class, which supplies promptService, chatClient() and
     * requestOptions() used while building.
     */
    public D2SubGraph(GraphContext context) {
        super(context);
    }

    @Override
    protected List<String> getAfterInterruptNodes() {
        // Must match the HumanFeedbackNode id created in doBuild; it is the only node where D2
        // stops for the user.
        return Collections.singletonList("d2_human_feedback");
    }

    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        // REPLACE lets each modify round overwrite d2_data and the feedback prompt rather than
        // merging with the earlier values.
        strategyMap.put("d2_data", KeyStrategy.REPLACE);
        strategyMap.put("d2_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d2_human_feedback_message", KeyStrategy.REPLACE);
    }

    /**
     * The intent node's id is d2_intent_recognition, but its result is stored under
     * d2_confirm_intent; parse_intent and the router read that key, not the node id, so the two
     * names can change independently. The display node's id "d2_display" also appears as a literal
     * in the modify route and must change with it. A kb_analysis_mode other than "one_step",
     * including an absent key read as "", routes to human feedback. Cleanup does not clear
     * d2_data, so the final description remains in state after __END__.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // === 定义所有节点 ===

        // 进度节点
        CustomNode progressNode = createProgressNode("D2", "8d_d2data");

        // 开场消息节点
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d2_message_enter")
                .messages(ResManager.loadKDString("已进入问题描述环节，正在进行问题核心要素识别，同步解析D0输入内容及附件信息，请稍候...",
                        "D2SubGraph_0", "qmc-pqt-8dcore"))
                .build();

        // 初始化节点：写入初始反馈消息，供 HumanFeedbackNode 转换为中断消息使用
        CustomNode initNode = CustomNode.of("d2_init", Jdk8Compatible.Map.of(
                "d2_human_feedback_message", ResManager.loadKDString("已经完成问题的标准化描述，请核对关键信息是否准确。",
                        "D2SubGraph_1", "qmc-pqt-8dcore")
        ));

        // 清理节点
        CustomNode cleanupNode = createCleanupNode(
                "d2_cleanup",
                "d2_confirm_intent", "d2_human_feedback_message", "modify_return",
                "next_node_id");

        // LLM节点：问题描述生成
        LlmNode extractProblemNode = LlmNode.builder()
                .nodeId("d2_problem_extract")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D2_STANDARDIZE_PROBLEM_DESC))
                .requestOptions(requestOptions())
                .userPromptKey("user_input")
                .outputKey("d2_data")
                .chatClient(chatClient())
                .build();

        // 展示问题描述节点
        MessageNode showProblemNode = MessageNode.builder()
                .nodeId("d2_display")
                .messageOptions(MessageOptions.builder().targetArea("8d_d2data").build())
                .messageFunction(state -> state.value("d2_data", "{}"))
                .build();

        // 一步模式自动确认节点：跳过用户审核，直接写入 human_feedback = "confirm"
        CustomNode oneStepAutoConfirmNode = new CustomNode("d2_one_step_check", state -> {
            // Puts the fixed text "confirm" under human_feedback, the key the intent node reads,
            // so in one-step mode the intent LLM classifies this text instead of a user reply.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });

        // 人工反馈节点
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode(
                "d2_human_feedback",
                "d2_human_feedback_message", "D2");

        // 意图识别节点 - 使用公共方法
        LlmNode confirmIntentNode = createConfirmIntentNode(
                "d2_intent_recognition",
                PromptCode.D2_INTENT_RECOGNITION,
                "human_feedback",
                "d2_confirm_intent");

        // 修改问题描述LLM节点
        LlmNode updateProblemNode = LlmNode.builder()
                .nodeId("d2_update_problem")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D2_PROBLEM_MODIFICATION))
                .userPrompt(promptService.getUserPrompt(PromptCode.D2_PROBLEM_MODIFICATION))
                .requestOptions(requestOptions())
                .outputKey("modify_return")
                .chatClient(chatClient())
                .build();

        // 解析修改返回 CustomNode：解析 modify_return，成功则更新 d2_data 并展示，失败则回到 human_feedback
        CustomNode parseModifyReturnNode = new CustomNode("d2_parse_modify_return", state -> {
            // Reads the raw JSON written by d2_update_problem; a missing key becomes "{}", which
            // parses to an empty object.
            String modifyReturnJson = state.value("modify_return", "{}");
            Map<String, Object> modifyReturnData;
            try {
                // Invalid JSON is rethrown as AIDataParseException with the raw text and the label
                // "modifyReturn", instead of being sent back to the user.
                modifyReturnData = (Map<String, Object>) SerializationUtils.fromJsonString(
                        modifyReturnJson, Map.class);
            } catch (Exception e) {
                throw new AIDataParseException("Failed to parse modify return JSON", e,
                        modifyReturnJson, "modifyReturn");
            }
            // status is converted by ConvertUtils.toBoolean. For example,
            // {"status":true,"data":{...}} re-serialises data into d2_data and routes to
            // d2_display, while {"status":false,"message":"..."} makes that message the next
            // prompt and routes to d2_human_feedback.
            Boolean status = ConvertUtils.toBoolean(modifyReturnData.get("status"));
            // Unlike D1, the success branch leaves d2_human_feedback_message as it was, so the
            // next prompt repeats the text from d2_init or from an earlier failed modify.
            if (status) {
                // 成功：更新问题描述数据，进入展示节点
                return Jdk8Compatible.Map.of(
                        "d2_data", SerializationUtils.toJsonString(modifyReturnData.get("data")),
                        "next_node_id", "d2_display"
                );
            } else {
                // 失败：重新向用户发起反馈请求
                return Jdk8Compatible.Map.of(
                        "d2_human_feedback_message", modifyReturnData.get("message"),
                        "next_node_id", "d2_human_feedback"
                );
            }
        });

        // 解析意图节点 - 使用公共方法
        CustomNode parseIntentNode = createParseIntentNode(
                "d2_parse_intent", "d2_confirm_intent", "d2_human_feedback_message");

        // === 构建图结构 ===

        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(extractProblemNode.getNodeId(), extractProblemNode.async())
                .addNode(showProblemNode.getNodeId(), showProblemNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(updateProblemNode.getNodeId(), updateProblemNode.async())
                .addNode(parseModifyReturnNode.getNodeId(), parseModifyReturnNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async())

                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                .addEdge(initNode.getNodeId(), extractProblemNode.getNodeId())
                .addEdge(extractProblemNode.getNodeId(), showProblemNode.getNodeId())

                // showProblemNode 出口：根据 kb_analysis_mode 路由
                .addConditionalEdges(
                        showProblemNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> "one_step".equals(state.value("kb_analysis_mode", ""))
                                ? "one_step" : "normal"),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepAutoConfirmNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()
                        ))
                // one_step 自动确认节点直接进入意图识别
                .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())

                .addEdge(updateProblemNode.getNodeId(), parseModifyReturnNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())

                .addConditionalEdges(
                        parseModifyReturnNode.getNodeId(),
                        safeStateRoute("next_node_id",
                                "d2_display", "d2_human_feedback", "d2_display"),
                        Jdk8Compatible.Map.of(
                                "d2_human_feedback", "d2_human_feedback",
                                "d2_display", "d2_display"
                        ))

                .addConditionalEdges(
                        parseIntentNode.getNodeId(),
                        createIntentRouter("d2_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", updateProblemNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()
                        ))

                .addEdge(cleanupNode.getNodeId(), "__END__");
    }
}
