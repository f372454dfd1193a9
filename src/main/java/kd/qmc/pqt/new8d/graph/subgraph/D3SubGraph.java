/*
 * Builds the D3 containment stage of the 8D workflow. After a progress update, an intro message
 * and the seeding of the feedback prompt, a filter condition is taken from the D2 problem JSON.
 * The process-route query runs next and fans out to four ERP queries (production, risk product,
 * repair record, shipment), all of which lead into an LLM risk-assessment node that writes
 * d3_data. That result is pushed to the 8d_d3data area, then either auto-confirmed or sent for
 * human feedback. An intent LLM classifies the reply, which routes to cleanup, back to assessment,
 * or back to feedback; every D3 state key uses REPLACE.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
 * Subgraph for D3: all node wiring happens in doBuild, while the base class receives the interrupt
 * node list and the key strategies through the overrides below.
 */
public class D3SubGraph extends AbstractSubGraph {

    /**
     * Hands the graph context to the base class, which supplies promptService, chatClient(),
     * requestOptions() and the shared node factories used in doBuild.
     */
    public D3SubGraph(GraphContext context) {
        super(context);
    }

    /**
     * Lists d3_human_feedback as the only node handed to the base class as an interrupt-after
     * point. In one-step mode the router in doBuild bypasses that node, so this pause applies only
     * to the normal path.
     */
    @Override
    protected List<String> getAfterInterruptNodes() {
        return Collections.singletonList("d3_human_feedback");
    }

    /**
     * Every D3 key is REPLACE, so each write overwrites the previous value instead of merging.
     * This matters on the modify loop, where a second risk assessment replaces d3_data while the
     * fetch results keep their last values because the fetch nodes are not re-run.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        // d3_data, d3_analysis_direction and d3_process_route_data are registered here but are not
        // among the keys passed to createCleanupNode, so they are left in state after D3 ends.
        strategyMap.put("d3_data", KeyStrategy.REPLACE);
        strategyMap.put("d3_mes_data", KeyStrategy.REPLACE);
        strategyMap.put("d3_shipment_data", KeyStrategy.REPLACE);
        strategyMap.put("d3_filter_condition", KeyStrategy.REPLACE);
        strategyMap.put("d3_risk_product_data", KeyStrategy.REPLACE);
        strategyMap.put("d3_analysis_direction", KeyStrategy.REPLACE);
        // Written by d3_init and passed by name to both the human-feedback node and the
        // parse-intent node, so all three must agree on this key.
        strategyMap.put("d3_human_feedback_message", KeyStrategy.REPLACE);
        strategyMap.put("d3_process_route_data", KeyStrategy.REPLACE);
        strategyMap.put("d3_repair_record_data", KeyStrategy.REPLACE);
        // Holds the intent LLM output that createIntentRouter reads when choosing confirm, modify,
        // unknown or cancel.
        strategyMap.put("d3_confirm_intent", KeyStrategy.REPLACE);
        strategyMap.put("d3_enhanced_query", KeyStrategy.REPLACE);
    }

    /**
     * Creates all nodes first and wires them afterwards; node ids double as edge endpoints, so an
     * id, its registration and its edges must stay in step. d3_process_route_data has four
     * outgoing edges to the other fetch nodes, and each of those four has an edge into
     * d3_risk_assessment. orgId is read once from RequestContext at build time and baked into
     * every fetch node as a string parameter.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 创建进度更新节点
        CustomNode progressNode = createProgressNode("D3", "8d_d3data");

        // 创建消息节点：进入D3阶段
        MessageNode messageNodeEnter = MessageNode.builder()
                .nodeId("d3_message_enter")
                .messages(ResManager.loadKDString("进入 D3 阶段，正在启动紧急遏制行动：", "D3SubGraph_0",
                        "qmc-pqt-8dcore", new Object[0]) + "\n" + ResManager.loadKDString("1. 风险排查：同步扫描同批次产品的生产、库存及发货记录，锁定风险分布范围；",
                        "D3SubGraph_1", "qmc-pqt-8dcore", new Object[0]) + "\n" + ResManager.loadKDString(
                        "2. 经验复用：检索历史类似缺陷的临时遏制方案供参考；", "D3SubGraph_2",
                        "qmc-pqt-8dcore", new Object[0]) + "\n" + ResManager.loadKDString(
                        "3. 维修分析：调取相关维修记录辅助判断",
                        "D3SubGraph_3",
                        "qmc-pqt-8dcore",
                        new Object[0]
                ))
                .build();

        // 创建初始化节点
        CustomNode initNode = CustomNode.of("d3_init", Jdk8Compatible.Map.of("d3_human_feedback_message",
                    ResManager.loadKDString("临时遏制措施已拟定，为确保风险得到控制，请反馈以下信息：", "D3SubGraph_4",
                            "qmc-pqt-8dcore", new Object[0]) + "\n"
                            + ResManager.loadKDString(
                            "1. 措施执行情况：您实际采取了哪些围堵措施？（如：冻结库存、全检筛选、通知客户等）", "D3SubGraph_5",
                            "qmc-pqt-8dcore", new Object[0]) + "\n" + ResManager.loadKDString(
                            "2. 初步效果：实施后是否已阻断不良品继续流出？", "D3SubGraph_6",
                            "qmc-pqt-8dcore", new Object[0]) + "\n" + ResManager.loadKDString(
                            "> 提示：如数据暂未更新或您希望先推进流程，可回复\"跳过进入下一步\"，我们将先进入 D4 原因分析，可在分析结束后再补充验证数据。",
                            "D3SubGraph_7",
                            "qmc-pqt-8dcore",
                            new Object[0]
                    )))
        ;

        // 创建清理节点
        CustomNode cleanupNode = createCleanupNode(
                "d3_cleanup",
                "d3_confirm_intent",
                "d3_enhanced_query",
                "d3_human_feedback_message",
                "d3_filter_condition",
                "d3_mes_data",
                "d3_repair_record_data",
                "d3_risk_product_data",
                "d3_shipment_data",
                "modify_return",
                "next_node_id"
        );

        // 创建构建筛选条件节点
        CustomNode buildFilterConditionNode = new CustomNode("d3_build_filter_condition", state -> {
            // A missing d2_data falls back to "{}", which parses to an empty map; product_info is
            // then null and the check below throws, so D3 cannot proceed without D2 product info.
            String problemJson = state.value("d2_data", "{}");
            Map<String, Object> problemData;
            try {
                // Any parse error is rethrown with the raw JSON and the step name
                // buildFilterCondition attached, so the failing input travels with the exception.
                problemData = SerializationUtils.fromJsonString(problemJson, Map.class);
            } catch (Exception e) {
                throw new AIDataParseException("Failed to parse D2 data JSON", e, problemJson, "buildFilterCondition");
            }
            Object productInfoObj = problemData.get("product_info");
            // instanceof is false for null as well, so both an absent product_info and a
            // non-object value such as a plain string end in this exception.
            if (!(productInfoObj instanceof Map)) {
                throw new AIDataParseException("product_info is not a Map type", problemJson, "buildFilterCondition");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> problemDescription = (Map<String, Object>) productInfoObj;
            Map<String, Object> filterCondition = new HashMap<>(16);
            // D2's snake_case fields are copied under camelCase filter names (product_code becomes
            // materialNumber); a field missing from product_info is stored as a null value rather
            // than omitted.
            filterCondition.put("batchNumber", problemDescription.get("batch_number"));
            filterCondition.put("serialNumber", problemDescription.get("serial_number"));
            filterCondition.put("materialNumber", problemDescription.get("product_code"));

            // 从D2数据中提取analysis_direction字段
            String analysisDirection = (String) problemDescription.getOrDefault("analysis_direction", "process");

            // Resets d3_data to "{}" so an assessment from an earlier run is not carried over, and
            // stores the filter as a JSON string. getOrDefault yields "process" only when
            // analysis_direction is absent; a key present with a null value stays null.
            return Jdk8Compatible.Map.of(
                    "d3_data", "{}",
                    "d3_filter_condition", SerializationUtils.toJsonString(filterCondition),
                    "d3_analysis_direction", analysisDirection
            );
        });

        // 直接从RequestContext获取orgId
        long orgId = RequestContext.get().getOrgId();

        // 创建数据源节点：获取工艺路线
        DataSourceNode fetchProcessRouteNode = DataSourceNode.builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryErpDataAction")
                .setOutputKey("d3_process_route_data")
                .addParameter("org_id", String.valueOf(orgId))
                // 显式设置节点ID
                .setNodeId("d3_process_route_data")
                // 设置固定操作名为queryProcess
                .setOperationName("queryProcess")
                .build();

        // 创建数据源节点：获取生产数据
        DataSourceNode fetchMesNode = DataSourceNode.builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryErpDataAction")
                .addParameter("org_id", String.valueOf(orgId))
                .setOutputKey("d3_mes_data")
                // 显式设置节点ID
                .setNodeId("d3_mes_data")
                // 设置固定操作名为queryMes
                .setOperationName("queryMes")
                .build();

        // 创建数据源节点：获取维修记录数据
        DataSourceNode fetchRepairRecordNode = DataSourceNode.builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryErpDataAction")
                .setOutputKey("d3_repair_record_data")
                .addParameter("org_id", String.valueOf(orgId))
                // 显式设置节点ID
                .setNodeId("d3_repair_record_data")
                // 设置固定操作名为queryRepairRecord
                .setOperationName("queryRepairRecord")
                .build();

        // 创建数据源节点：获取风险产品信息
        DataSourceNode fetchRiskProductNode = DataSourceNode.builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryErpDataAction")
                .addParameter("org_id", String.valueOf(orgId))
                .setOutputKey("d3_risk_product_data")
                // 显式设置节点ID
                .setNodeId("d3_risk_product_data")
                // 设置固定操作名为queryRiskProduct
                .setOperationName("queryRiskProduct")
                .build();

        // 创建数据源节点：获取成品发货数据
        DataSourceNode fetchShipmentDataNode = DataSourceNode.builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryErpDataAction")
                .addParameter("org_id", String.valueOf(orgId))
                .setOutputKey("d3_shipment_data")
                // 显式设置节点ID
                .setNodeId("d3_shipment_data")
                // 设置固定操作名为queryShipmentData
                .setOperationName("queryShipmentData")
                .build();

        // 创建LLM节点：风险排查与措施制定
        LlmNode riskAssessmentNode = LlmNode.builder()
                .nodeId("d3_risk_assessment")
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(PromptCode.D3_INTERIM_CONTAINMENT_ACTIONS))
                .userPrompt(promptService.getUserPrompt(PromptCode.D3_INTERIM_CONTAINMENT_ACTIONS))
                .requestOptions(requestOptions())
                .outputKey("d3_data")
                .chatClient(chatClient())
                .build();

        // 创建消息节点：展示D3JSON，并推送给前端
        MessageNode displayNode = MessageNode.builder()
                .nodeId("d3_display")
                .messageOptions(MessageOptions.builder()
                        .targetArea("8d_d3data")
                        .build())
                .messageFunction(state -> state.value("d3_data", "{}"))
                .build();

        // 单步分析任务：自动反馈 confirm
        CustomNode oneStepAutoConfirmNode = new CustomNode("d3_one_step_check", state -> {
            // Writes "confirm" under human_feedback, the same key d3_confirm_intent reads as its
            // input. One-step mode therefore still passes through intent recognition and parsing,
            // as if the user had approved the result.
            Map<String, Object> result = new HashMap<>();
            result.put("human_feedback", "confirm");
            return result;
        });

        // 创建人工反馈节点
        HumanFeedbackNode humanFeedbackNode = createHumanFeedbackNode("d3_human_feedback", "d3_human_feedback_message", "D3");

        // 创建确认意图识别节点
        LlmNode confirmIntentNode = createConfirmIntentNode(
                "d3_confirm_intent",
                PromptCode.D3_INTENT_RECOGNITION,
                "human_feedback",
                "d3_confirm_intent"
        );

        // 创建解析意图节点
        CustomNode parseIntentNode = createParseIntentNode("d3_parse_intent", "d3_confirm_intent", "d3_human_feedback_message");

        // 添加节点
        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(messageNodeEnter.getNodeId(), messageNodeEnter.async())
                .addNode(fetchMesNode.getNodeId(), fetchMesNode.async())
                .addNode(riskAssessmentNode.getNodeId(), riskAssessmentNode.async())
                .addNode(fetchRiskProductNode.getNodeId(), fetchRiskProductNode.async())
                .addNode(fetchProcessRouteNode.getNodeId(), fetchProcessRouteNode.async())
                .addNode(fetchRepairRecordNode.getNodeId(), fetchRepairRecordNode.async())
                .addNode(fetchShipmentDataNode.getNodeId(), fetchShipmentDataNode.async())
                .addNode(buildFilterConditionNode.getNodeId(), buildFilterConditionNode.async())
                .addNode(displayNode.getNodeId(), displayNode.async())
                .addNode(humanFeedbackNode.getNodeId(), humanFeedbackNode.async())
                .addNode(confirmIntentNode.getNodeId(), confirmIntentNode.async())
                .addNode(parseIntentNode.getNodeId(), parseIntentNode.async())
                .addNode(oneStepAutoConfirmNode.getNodeId(), oneStepAutoConfirmNode.async())
                .addNode(initNode.getNodeId(), initNode.async())
                .addNode(cleanupNode.getNodeId(), cleanupNode.async())

                // 添加边
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), messageNodeEnter.getNodeId())
                .addEdge(messageNodeEnter.getNodeId(), initNode.getNodeId())
                .addEdge(initNode.getNodeId(), buildFilterConditionNode.getNodeId())
                .addEdge(buildFilterConditionNode.getNodeId(), fetchProcessRouteNode.getNodeId())
                .addEdge(fetchProcessRouteNode.getNodeId(), fetchMesNode.getNodeId())
                .addEdge(fetchProcessRouteNode.getNodeId(), fetchRiskProductNode.getNodeId())
                .addEdge(fetchProcessRouteNode.getNodeId(), fetchRepairRecordNode.getNodeId())
                .addEdge(fetchProcessRouteNode.getNodeId(), fetchShipmentDataNode.getNodeId())
                .addEdge(fetchMesNode.getNodeId(), riskAssessmentNode.getNodeId())
                .addEdge(fetchRiskProductNode.getNodeId(), riskAssessmentNode.getNodeId())
                .addEdge(fetchRepairRecordNode.getNodeId(), riskAssessmentNode.getNodeId())
                .addEdge(fetchShipmentDataNode.getNodeId(), riskAssessmentNode.getNodeId())
                .addEdge(riskAssessmentNode.getNodeId(), displayNode.getNodeId())

                // 添加条件边，根据分析模式决定下一个节点
                .addConditionalEdges(
                        displayNode.getNodeId(),
                        AsyncEdgeAction.edge_async(state -> {
                            // A missing kb_analysis_mode defaults to "", and any value other than
                            // exactly "one_step" takes the normal human-feedback path.
                            String mode = state.value("kb_analysis_mode", "");
                            // The returned label is looked up in the map below: one_step goes to
                            // d3_one_step_check, normal to d3_human_feedback.
                            return "one_step".equals(mode) ? "one_step" : "normal";
                        }),
                        Jdk8Compatible.Map.of(
                                "one_step", oneStepAutoConfirmNode.getNodeId(),
                                "normal", humanFeedbackNode.getNodeId()
                        )
                )
                .addEdge(oneStepAutoConfirmNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(humanFeedbackNode.getNodeId(), confirmIntentNode.getNodeId())
                .addEdge(confirmIntentNode.getNodeId(), parseIntentNode.getNodeId())
                .addConditionalEdges(parseIntentNode.getNodeId(),
                        createIntentRouter("d3_confirm_intent"),
                        Jdk8Compatible.Map.of(
                                "confirm", cleanupNode.getNodeId(),
                                "modify", riskAssessmentNode.getNodeId(),
                                "unknown", humanFeedbackNode.getNodeId(),
                                "cancel", humanFeedbackNode.getNodeId()
                        ))
                .addEdge(cleanupNode.getNodeId(), "__END__")
        ;
    }
}
