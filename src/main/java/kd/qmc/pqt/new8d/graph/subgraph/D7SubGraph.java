/*
 * Builds the D7 preventive-action stage as a state graph. A progress node and a four-line entry
 * message come first, then an init node seeds d7_data and the confirmation prompt. Under the pro
 * license a knowledge-base case query fills d7_kb_case_reference; otherwise a default-value node
 * fills the same key, so the LLM plan node that writes d7_data always runs after one of them. The
 * result is shown in the 8d_d7data area. It is then confirmed automatically in one-step mode or
 * after a paused human feedback step, and routed by the recognized intent to cleanup, back to the
 * plan node, or back to feedback.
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

/**
 * D7预防再发生措施子图
 *
 * &#064;description D7阶段：知识库查询+LLM推导预防再发生的措施
 */
public class D7SubGraph extends AbstractSubGraph {

    public D7SubGraph(GraphContext context) { super(context); }

    /**
     * D7子图在数据整理完成后中断，等待用户确认
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        // Names the node that createHumanFeedbackNode builds as d7_human_feedback, so the two IDs
        // must change together. One-step runs bypass that node and do not pause.
        return Collections.singletonList("d7_human_feedback");
    }

    /**
     * All D7 keys use REPLACE, so a rerun of a node overwrites the earlier value rather than
     * adding to it.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d7_data", KeyStrategy.REPLACE);
        strategyMap.put("d7_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d7_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d7_enhanced_query", KeyStrategy.REPLACE);
        // Written once per run, by either the knowledge-base query or the default-value node. A
        // modify intent loops back to the plan node, not to the query, so the first reference is
        // reused for the revised plan.
        strategyMap.put("d7_kb_case_reference", KeyStrategy.REPLACE);
    }

    /**
     * The entry message joins four localized strings with newlines. Unlike D6, this cleanup node
     * is also given d7_kb_case_reference, and a license branch sits between init and the LLM node.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 1. 进度节点
        CustomNode progressNode = createProgressNode("D7", "8d_d7data");

        // 2. D7进入提示消息
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d7_message_enter")
                .messages(ResManager.loadKDString("现在开始制定预防再发生措施，"
                        + "我将完成以下两项任务："
                        , "D7SubGraph_0", "qmc-pqt-8dcore") + "\n"
                        + ResManager.loadKDString("1. 查找企业内部与缺陷发生风险工序相似的工序和相关产品"
                        , "D7SubGraph_1", "qmc-pqt-8dcore") + "\n"
                        + ResManager.loadKDString("2. 基于本次缺陷的根因、实施验证的纠正措施来推导预防方案"
                        , "D7SubGraph_2", "qmc-pqt-8dcore") + "\n"
                        + ResManager.loadKDString("> 预防措施正在输出，请稍候...", "D7SubGraph_3", "qmc-pqt-8dcore"))
                .build();

        // 3. 初始化节点
        CustomNode initNode = CustomNode.of("d7_init",
                Jdk8Compatible.Map.of(
                        "d7_data", "{}",
                        "d7_human_feedback_message", ResManager.loadKDString("已完成预防措施推导，请确认 D7 的方案是否要调整？"
                                + "如有修改意见，请输入。", "D7SubGraph_4", "qmc-pqt-8dcore")));

        // 4. 知识库查询节点
        KbCaseQueryNode kbQueryNode = KbCaseQueryNode.create(
                "d7_kb_query", "D7",
                "d7_kb_case_reference"
        );

        // 5. 预防措施推导节点
        LlmNode preventionPlanNode = LlmNode.builder()
                .nodeId("d7_prevention_plan")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D7_PREVENTIVE_ACTIONS))
                .userPrompt(promptService.getUserPrompt(PromptCode.D7_PREVENTIVE_ACTIONS))
                .requestOptions(requestOptions())
                .outputKey("d7_data")
                .chatClient(chatClient())
                .build();

        // 6. 展示D7Data
        MessageNode displayNode = MessageNode.builder()
                .nodeId("d7_display")
                .messageOptions(MessageOptions.builder().targetArea("8d_d7data").build())
                .messageFunction(state -> state.value("d7_data", "{}"))
                .build();

        // 7. 一键检查插入自动确认
        CustomNode oneStepAutoConfirmNode = new CustomNode("d7_one_step_check", state -> {
            // Writes "confirm" under human_feedback, the input key of the confirm-intent node, so
            // one-step mode still runs intent recognition. If that yields modify, the plan node
            // reruns and display routes here again.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });

        // 8. 人工反馈节点
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode("d7_human_feedback", "d7_human_feedback_message", "D7");

        // 9. 确认意图识别节点
        LlmNode confirmIntentNode = createConfirmIntentNode("d7_confirm_intent", PromptCode.D7_INTENT_RECOGNITION, "human_feedback", "d7_confirm_intent");

        // 10. 解析意图节点
        CustomNode parseIntentNode = createParseIntentNode("d7_parse_intent", "d7_confirm_intent", "d7_human_feedback_message");

        // 11. 清理节点
        CustomNode cleanupNode = createCleanupNode("d7_cleanup", "d7_confirm_intent", "d7_enhanced_query", "d7_human_feedback_message", "d7_kb_case_reference", "modify_return");

        // 12. 非 pro 许可时的知识库默认值节点
        CustomNode kbDefaultValueNode = createKbDefaultValueNode("d7_kb_default_value", "d7_kb_case_reference");

        // 13. 添加节点到图中
        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(kbQueryNode.getNodeId(), kbQueryNode.async())
                .addNode(preventionPlanNode.getNodeId(), preventionPlanNode.async())
                .addNode(displayNode.getNodeId(), displayNode.async())
                .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(kbDefaultValueNode.getNodeId(), kbDefaultValueNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async());

        // 14. 添加边
        stateGraph
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                // init 后条件边：pro 许可查询知识库，其他许可跳过查询
                .addConditionalEdges(initNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // A missing license_type defaults to "", and the comparison is against
                            // the pro license code. Any value other than that exact code,
                            // including null, takes the basic branch.
                            Object licenseCode = state.value("license_type", "");
                            // Example: a license_type equal to AI_8D_PRO's code goes to
                            // d7_kb_query, while a missing or different code goes to
                            // d7_kb_default_value. Both paths rejoin at d7_prevention_plan.
                            return LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseCode) ? "pro" : "basic";
                        }),
                        Jdk8Compatible.Map.of(
                                "pro", kbQueryNode.getNodeId(),
                                "basic", kbDefaultValueNode.getNodeId()
                        ))
                .addEdge(kbQueryNode.getNodeId(), preventionPlanNode.getNodeId())
                .addEdge(kbDefaultValueNode.getNodeId(), preventionPlanNode.getNodeId())
                .addEdge(preventionPlanNode.getNodeId(), displayNode.getNodeId())
                // 显示后条件边
                .addConditionalEdges(displayNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // Same routing as in D6: only the exact value "one_step" skips the
                            // feedback pause, and a missing key counts as normal.
                            Object mode = state.value("kb_analysis_mode", "");
                            return "one_step".equals(mode) ? "one_step" : "normal";
                        }),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepAutoConfirmNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()
                        ))
                .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
                // 普通模式：human_feedback（中断）→ confirm_intent
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
                // 根据意图是否确认继续
                .addConditionalEdges(parseIntentNode.getNodeId(), createIntentRouter("d7_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", preventionPlanNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()))
                .addEdge(cleanupNode.getNodeId(), "__END__");
    }

}
