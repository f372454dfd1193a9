/*
 * Builds the D7 stage as a short linear graph that runs from start to end in order: a progress
 * node, a node wrapping the preventive-actions ReAct agent, and an output node for d7.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.qmc.pqt.new8d.agent.PreventiveActionsAgent;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;
import kd.qmc.pqt.new8d.graph.consts.StateConsts;
import kd.qmc.pqt.new8d.graph.node.CustomNode;

/**
 * D7 预防措施 Agent 子图
 *
 * <p>使用 PreventiveActionsAgent 实现预防措施推导。</p>
 */
public class D7AgentSubGraph extends AbstractAgentSubGraph {

    public D7AgentSubGraph(GraphContext context) {
        super(context);
    }

    /**
     * The agent is built from the compile config and passed to resumeAgentIfInterrupted before its
     * node is added, so any resume setup is in place when the graph is assembled. The agent's name
     * also serves as its node ID in the edges.
     */
    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 1. 进度节点
        CustomNode progressNode = createProgressNode("D7", "8d_d7data");

        // 2. 创建预防措施Agent
        ReactAgent d7Agent = new PreventiveActionsAgent(getCompileConfig()).build();

        // 3. 如果已中断，配置恢复状态
        resumeAgentIfInterrupted(SubGraphType.D7, d7Agent);

        // 4. 输出节点
        CustomNode d7OutputNode = createOutputNode("d7");

        // 5. 组装图
        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(d7Agent.name(), d7Agent.asNode(true, false))
                .addNode(d7OutputNode.getNodeId(), d7OutputNode.async())
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), d7Agent.name())
                .addEdge(d7Agent.name(), d7OutputNode.getNodeId())
                .addEdge(d7OutputNode.getNodeId(), "__END__");
    }

    /**
     * Registers d7_data, the shared messages key and the D7 case-reference key with REPLACE, so
     * each write overwrites the previous value instead of combining with it.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d7_data", KeyStrategy.REPLACE);
        strategyMap.put("messages", KeyStrategy.REPLACE);
        strategyMap.put(StateConsts.kbCaseReferenceKey("D7"), KeyStrategy.REPLACE);
    }
}
