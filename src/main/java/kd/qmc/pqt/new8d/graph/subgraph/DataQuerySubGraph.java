/*
 * Turns the D2 problem JSON in state into ERP query inputs and runs two data-source queries. One
 * node parses product_info, writing a filter condition and an analysis direction for D3. Two
 * data-source nodes then load team data into d1_data and process route data into
 * d3_process_route_data. Both queries follow the filter node and each has its own edge to the end,
 * so they run as parallel branches. The organization id is read from the request context once,
 * while the graph is built, and is fixed into the process route query's parameters.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.DataSourceNode;

/**
 * ERP 数据查询子图
 * <p>
 * 根据 D2 数据构建过滤条件，并发从 ERP 系统查询团队数据和工艺路线数据。
 */
public class DataQuerySubGraph extends AbstractSubGraph {

    public DataQuerySubGraph(GraphContext context) {
        super(context);
    }

    /**
     * All outputs use the replace strategy, so running the query again overwrites the earlier
     * results rather than merging into them.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategies) {
        // ERP 数据查询返回的原始数据和处理结果
        strategies.put("d1_data", KeyStrategy.REPLACE); // 团队数据 JSON
        strategies.put("d3_filter_condition", KeyStrategy.REPLACE); // 生产过程过滤条件 JSON
        strategies.put("d3_analysis_direction", KeyStrategy.REPLACE); // 分析方向（默认 process）
        strategies.put("d3_process_route_data", KeyStrategy.REPLACE); // 工艺路线节点 JSON
    }

    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 构建生产过滤条件节点（从 D2 数据中提取）
        CustomNode buildFilterConditionNode = new CustomNode("lw_build_filter_condition", state -> {
            // 从 d2_data 获取产品和过程信息
            String problemJson = state.value("d2_data", "{}");

            Map<String, Object> problemData;
            try {
                // fastjson parses the D2 text into a Map; any parse error is rethrown as
                // AIDataParseException tagged buildFilterCondition, together with the raw JSON.
                problemData = JSONObject.parseObject(problemJson, Map.class);
            } catch (Exception e) {
                throw new AIDataParseException(
                        "Failed to parse D2 data JSON", e, problemJson, "buildFilterCondition");
            }

            Object productInfoObj = problemData.get("product_info");
            // product_info must be a JSON object; when the key is missing the value is null, which
            // fails this check too.
            if (!(productInfoObj instanceof Map)) {
                throw new AIDataParseException(
                        "product_info is not a Map type", problemJson, "buildFilterCondition");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> problemDescription = (Map<String, Object>) productInfoObj;

            // 构建过滤条件
            Map<String, Object> filterCondition = new HashMap<>(16);
            // Snake_case D2 fields are mapped to camelCase filter keys; absent fields become null
            // entries rather than being left out of the map.
            filterCondition.put("batchNumber", problemDescription.get("batch_number"));
            filterCondition.put("serialNumber", problemDescription.get("serial_number"));
            filterCondition.put("materialNumber", problemDescription.get("product_code"));

            // The default process applies only when the key is absent; a value that is present is
            // cast to String as it is.
            String analysisDirection = (String) problemDescription.getOrDefault("analysis_direction", "process");

            // The filter condition is stored as a JSON string next to the direction, for the D3
            // stage to read from state.
            return Jdk8Compatible.Map.of(
                    "d3_filter_condition", SerializationUtils.toJsonString(filterCondition),
                    "d3_analysis_direction", analysisDirection
            );
        });

        // 当前组织ID，作为工艺路线查询参数
        long orgId = RequestContext.get().getOrgId();
        // 业务操作：从 ERP 获取团队数据
        DataSourceNode fetchTeamNode = DataSourceNode
                .builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryTeamAction")
                .setOutputKey("d1_data")
                .setNodeId("lw_fetch_team")
                // Action 方法名
                .setOperationName("queryInitTeam")
                .build();

        // 业务操作：从 ERP 获取工艺路线数据
        // 构建生产过程节点
        DataSourceNode fetchProcessRouteNode = DataSourceNode
                .builder()
                .setDataSourceClassName("kd.qmc.pqt.core.action.QueryErpDataAction")
                .setOutputKey("d3_process_route_data")
                .addParameter("org_id", String.valueOf(orgId))
                .setNodeId("lw_fetch_process_route")
                // Action 方法名
                .setOperationName("queryProcess")
                .build();


        // The filter node has two outgoing edges to the two queries, and each query has its own
        // edge to __END__, so the subgraph finishes only after both branches have written their
        // output keys.
        stateGraph
                // 节点注册（无进度节点）
                .addNode(buildFilterConditionNode.getNodeId(), buildFilterConditionNode.async())
                .addNode(fetchTeamNode.getNodeId(), fetchTeamNode.async())
                .addNode(fetchProcessRouteNode.getNodeId(), fetchProcessRouteNode.async())

                // 边：START -> 过滤条件构建 -> 并发查询
                .addEdge("__START__", buildFilterConditionNode.getNodeId())
                .addEdge(buildFilterConditionNode.getNodeId(), fetchTeamNode.getNodeId())
                .addEdge(buildFilterConditionNode.getNodeId(), fetchProcessRouteNode.getNodeId())

                // 查询完成 -> END
                .addEdge(fetchTeamNode.getNodeId(), "__END__")
                .addEdge(fetchProcessRouteNode.getNodeId(), "__END__");
    }

}
