/*
 * Builds the D1 team-formation subgraph. After a progress update and an opening message, it loads
 * candidate team data through QueryTeamAction into d1_team_data. An LLM turns that data into a
 * JSON team recommendation in d1_data, which is shown in the 8d_d1data area. The user's reply, or
 * a fixed "confirm" in one-step mode, is classified by an intent LLM: confirm clears the working
 * keys and ends, while modify sends the reply to a second LLM whose JSON result either replaces
 * d1_data and loops back to the display or becomes the next feedback prompt. Nodes exchange data
 * only through state keys, so a key written by one node must match the key the next node reads.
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
import kd.qmc.pqt.new8d.graph.node.DataSourceNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.graph.node.MessageNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.MessageOptions;

/**
 * D1子图 - 组建团队（新版）
 *
 * <p>子图流程：</p>
 * <pre>
 * __START__ → progress（进度）
 *           → message_enter（开场消息）
 *           → init（写入初始反馈消息）
 *           → fetch_team（调用 QueryTeamAction 获取候选团队数据）
 *           → team_recommend（LlmNode 生成初始团队推荐）
 *           → show_team_members（MessageNode 展示团队成员）
 *           → (one_step) one_step_check → confirm_intent
 *           → (normal) human_feedback（HumanFeedbackNode 中断等待用户反馈）→ confirm_intent
 *           → confirm_intent（LlmNode 用户意图识别）
 *           → parse_intent → (confirm) cleanup → END
 *                          → (modify) update_team（LlmNode 修改团队）→ parse_modify_return
 *                          → (unknown/cancel) human_feedback
 *           → parse_modify_return → (成功) show_team_members（循环）
 *                                 → (失败) human_feedback
 * </pre>
 */
public class D1SubGraph extends AbstractSubGraph {

    /**
     * The context goes straight to the parent class; promptService, chatClient() and
     * requestOptions(), used in doBuild, are inherited rather than declared here.
     */
    public D1SubGraph(GraphContext context) {
        super(context);
    }

    // ===== 模板方法实现 =====

    @Override
    protected List<String> getAfterInterruptNodes() {
        // This id must stay equal to the id given to the HumanFeedbackNode in doBuild
        // ("d1_human_feedback"). It is the only node listed, so it is the one point in D1 where
        // the flow stops for user input.
        return Collections.singletonList("d1_human_feedback");
    }

    /**
     * Only the D1-prefixed keys are registered here; shared keys that this graph also writes, such
     * as human_feedback, modify_return and next_node_id, get no strategy in this method.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        // REPLACE makes each write overwrite the previous value. This matters for d1_data and
        // d1_human_feedback_message, which are rewritten on every modify loop and must show the
        // latest team and prompt, not a merge.
        strategyMap.put("d1_data", KeyStrategy.REPLACE);
        strategyMap.put("d1_team_data", KeyStrategy.REPLACE);
        strategyMap.put("d1_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d1_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d1_enhanced_query", KeyStrategy.REPLACE);
    }

    /**
     * Edges and routing maps refer to nodes only by id strings, so renaming a node means changing
     * its nodeId and every literal such as "d1_show_team_members" in the routes. After display, a
     * kb_analysis_mode of "one_step" goes to auto-confirm; any other value, including an absent
     * key read as "", goes to human_feedback. A successful modify returns to the display and is
     * routed by the same rule, so one-step mode auto-confirms the modified team too. Only confirm
     * reaches cleanup and __END__; unknown and cancel return to human_feedback. Cleanup clears
     * d1_team_data but keeps d1_data.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // === 定义所有节点 ===
        // 进度节点
        CustomNode progressNode = createProgressNode("D1", "8d_d1data");

        // 开场消息节点
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d1_message_enter")
                .messages(ResManager.loadKDString("进入D1团队组建，正在查找系统的质量干系人，请稍候...",
                        "D1SubGraph_0", "qmc-pqt-8dcore"))
                .build();

        // 初始化节点：写入初始反馈消息，供 HumanFeedbackNode 转换为中断消息使用
        CustomNode initNode = CustomNode.of("d1_init", Jdk8Compatible.Map.of(
                "d1_human_feedback_message", ResManager.loadKDString("已完成团队组建，请确认团队成员无误或说明调整要求。",
                        "D1SubGraph_2", "qmc-pqt-8dcore")
        ));

        // 清理节点
        CustomNode cleanupNode = createCleanupNode(
                "d1_cleanup",
                "d1_confirm_intent", "d1_enhanced_query", "d1_human_feedback_message",
                "d1_team_data",
                "d0_intent", "modify_return", "next_node_id"
        );

        // 数据获取节点：调用 QueryTeamAction 的 queryInitTeam 获取候选团队数据
        DataSourceNode fetchTeamNode = DataSourceNode.builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryTeamAction")
                .setOutputKey("d1_team_data")
                .setNodeId("d1_fetch_team")
                .setOperationName("queryInitTeam")
                .build();

        // 团队组建 LlmNode：调用 D1_TEAM_FORMATION 提示词，基于候选数据生成团队推荐
        LlmNode teamRecommendNode = LlmNode.builder()
                .nodeId("d1_team_recommend")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D1_TEAM_FORMATION))
                .userPrompt(promptService.getUserPrompt(PromptCode.D1_TEAM_FORMATION))
                .requestOptions(requestOptions())
                .outputKey("d1_data")
                .chatClient(chatClient())
                .build();

        // 展示团队节点：MessageNode 展示团队成员信息
        MessageNode showTeamMembersNode = MessageNode.builder()
                .nodeId("d1_show_team_members")
                .messageOptions(MessageOptions.builder().targetArea("8d_d1data").build())
                .messageFunction(state -> state.value("d1_data", "{}"))
                .build();

        // 一步模式自动确认节点：跳过用户审核，直接写入 human_feedback = "confirm"
        CustomNode oneStepAutoConfirmNode = new CustomNode("d1_one_step_check", state -> {
            // Returns only human_feedback = "confirm". That is the input key the intent node
            // reads, so the intent LLM still runs in one-step mode, just on this fixed text
            // instead of a user reply.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });

        // 人工反馈节点
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode(
                "d1_human_feedback",
                "d1_human_feedback_message", "D1");

        // 意图识别节点 - 使用公共方法
        LlmNode confirmIntentNode = createConfirmIntentNode(
                "d1_confirm_intent",
                PromptCode.D1_INTENT_RECOGNITION,
                "human_feedback",
                "d1_confirm_intent");

        // 团队修改 LlmNode：调用 D1_TEAM_MODIFICATION 提示词，根据用户反馈修改团队推荐
        LlmNode updateTeamNode = LlmNode.builder()
                .nodeId("d1_update_team")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D1_TEAM_MODIFICATION))
                .userPrompt(promptService.getUserPrompt(PromptCode.D1_TEAM_MODIFICATION))
                .requestOptions(requestOptions())
                .outputKey("modify_return")
                .chatClient(chatClient())
                .build();

        // 解析修改返回 CustomNode：解析 modify_return，成功则更新 d1_data 并展示，失败则回到 human_feedback
        CustomNode parseModifyReturnNode = new CustomNode("d1_parse_modify_return", state -> {
            // Reads the raw JSON text written by d1_update_team. If the key is missing, it falls
            // back to "{}", so parsing sees an empty object rather than null text.
            String modifyReturnJson = state.value("modify_return", "{}");
            Map<String, Object> modifyReturnData;
            try {
                // A parse failure is not routed back to the user. It is rethrown as
                // AIDataParseException, carrying the raw text and the label "modifyReturn", and
                // this node stops there.
                modifyReturnData = (Map<String, Object>) SerializationUtils.fromJsonString(
                        modifyReturnJson, Map.class);
            } catch (Exception e) {
                throw new AIDataParseException("Failed to parse modify return JSON", e,
                        modifyReturnJson, "modifyReturn");
            }
            // The reply is read as an object with status, data and message fields. status goes
            // through ConvertUtils.toBoolean, so values that this conversion accepts, not only
            // JSON true, pick the branch.
            Boolean status = ConvertUtils.toBoolean(modifyReturnData.get("status"));
            // Example: {"status":true,"data":{...}} re-serialises data into d1_data, switches the
            // prompt to the "modified" text and sets next_node_id to d1_show_team_members.
            // {"status":false,"message":"..."} leaves d1_data untouched, and that message becomes
            // the next feedback prompt, with next_node_id set to d1_human_feedback.
            if (status) {
                // 成功：更新团队数据，进入展示节点
                return Jdk8Compatible.Map.of(
                        "d1_data", SerializationUtils.toJsonString(modifyReturnData.get("data")),
                        "d1_human_feedback_message", ResManager.loadKDString("已按要求完成团队修改，请确认团队成员无误或说明调整要求。",
                                "D1SubGraph_1", "qmc-pqt-8dcore"),
                        "next_node_id", "d1_show_team_members"
                );
            } else {
                // 失败：重新向用户发起反馈请求
                return Jdk8Compatible.Map.of(
                        "d1_human_feedback_message", modifyReturnData.get("message"),
                        "next_node_id", "d1_human_feedback"
                );
            }
        });

        // 解析意图节点 - 使用公共方法
        CustomNode parseIntentNode = createParseIntentNode(
                "d1_parse_intent", "d1_confirm_intent", "d1_human_feedback_message");

        // === 构建图结构 ===

        stateGraph.addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(fetchTeamNode.getNodeId(), fetchTeamNode.async())
                .addNode(teamRecommendNode.getNodeId(), teamRecommendNode.async())
                .addNode(showTeamMembersNode.getNodeId(), showTeamMembersNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(updateTeamNode.getNodeId(), updateTeamNode.async())
                .addNode(parseModifyReturnNode.getNodeId(), parseModifyReturnNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async())
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                .addEdge(initNode.getNodeId(), fetchTeamNode.getNodeId())
                .addEdge(fetchTeamNode.getNodeId(), teamRecommendNode.getNodeId())
                .addEdge(teamRecommendNode.getNodeId(), showTeamMembersNode.getNodeId())
                // showTeamMembersNode 出口：根据 kb_analysis_mode 路由
                .addConditionalEdges(
                        showTeamMembersNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> "one_step".equals(state.value("kb_analysis_mode", ""))
                                ? "one_step" : "normal"),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepAutoConfirmNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()
                        ))
                // one_step 自动确认节点直接进入意图识别
                .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(updateTeamNode.getNodeId(), parseModifyReturnNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
                // 解析修改返回的条件路由
                .addConditionalEdges(
                        parseModifyReturnNode.getNodeId(),
                        safeStateRoute("next_node_id",
                                "d1_show_team_members", "d1_human_feedback", "d1_show_team_members"),
                        Jdk8Compatible.Map.of(
                                "d1_human_feedback", "d1_human_feedback",
                                "d1_show_team_members", "d1_show_team_members"
                        ))
                .addConditionalEdges(
                        parseIntentNode.getNodeId(),
                        createIntentRouter("d1_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", updateTeamNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()
                        ))
                .addEdge(cleanupNode.getNodeId(), "__END__");
    }
}
