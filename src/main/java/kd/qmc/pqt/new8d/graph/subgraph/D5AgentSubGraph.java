/*
 * Builds the D5 corrective actions stage as a straight chain: a progress node for area 8d_d5data,
 * a ReAct agent built from CorrectiveActionsAgent with the compile config, and an output node for
 * "d5". resumeAgentIfInterrupted is called with SubGraphType.D5 and the agent before the agent is
 * added as a node, so any resume work applies to the same instance that runs.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import java.util.Map;

import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.qmc.pqt.new8d.agent.CorrectiveActionsAgent;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;
import kd.qmc.pqt.new8d.graph.consts.StateConsts;
import kd.qmc.pqt.new8d.graph.node.CustomNode;

/**
 * D5 Agent SubGraph - Corrective Actions with ReAct Agent.
 *
 * @see CorrectiveActionsAgent
 */
public class D5AgentSubGraph extends AbstractAgentSubGraph {

    public D5AgentSubGraph(GraphContext graphContext) {
        super(graphContext);
    }

    @Override
    protected void doBuild(StateGraph subgraph) throws GraphStateException {
        // Add progress node
        CustomNode progressNode = createProgressNode("D5", "8d_d5data");

        // 1. Create CorrectiveActionsAgent instance
        ReactAgent agent = new CorrectiveActionsAgent(getCompileConfig()).build();

        // 2. Check if this agent was previously interrupted
        resumeAgentIfInterrupted(SubGraphType.D5, agent);

        // Add output node
        CustomNode outputNode = createOutputNode("d5");

        // Build subgraph
        subgraph.addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(agent.name(), agent.asNode(true, false))
                .addNode(outputNode.getNodeId(),
                        outputNode.async())

                // Edges
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), agent.name())
                .addEdge(agent.name(), outputNode.getNodeId())
                .addEdge(outputNode.getNodeId(), "__END__");
    }

    /**
     * messages is set to REPLACE, so a write replaces the whole list instead of adding to it. The
     * KB reference key comes from StateConsts.kbCaseReferenceKey("D5") rather than a literal.
     */
    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d5_data", KeyStrategy.REPLACE);
        strategyMap.put("messages", KeyStrategy.REPLACE);
        strategyMap.put(StateConsts.kbCaseReferenceKey("D5"), KeyStrategy.REPLACE);
    }
}
