/*
 * Builds an agent-based version of D2 as a straight line with no feedback loop in this graph.
 * After the progress update for area 8d_d2data, the user_input text is wrapped as a one-item
 * messages list. The list goes to the ReactAgent built by ProblemDescriptionAgent, whose result
 * then passes through the shared "d2" output node before __END__.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.google.common.collect.Lists;

import java.util.Map;

import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.qmc.pqt.new8d.agent.ProblemDescriptionAgent;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;
import kd.qmc.pqt.new8d.graph.node.CustomNode;

public class D2AgentSubGraph extends AbstractAgentSubGraph {

    public D2AgentSubGraph(GraphContext context) {
        super(context);
    }

    @Override
    protected void doBuild(StateGraph stateGraph) throws GraphStateException {
        // 1. 进度节点
        CustomNode progressNode = createProgressNode("D2", "8d_d2data");

        // 2. 输入准备节点：将 user_input 写入 messages，供 Agent 使用
        CustomNode inputNode = new CustomNode("d2_input", state -> {
            // A missing user_input becomes an empty string, so the agent always receives exactly
            // one UserMessage.
            String userInput = state.value("user_input", "");
            return Jdk8Compatible.Map.of(
                    "messages", Lists.newArrayList(new UserMessage(userInput))
            );
        });

        // 3. ReactAgent 节点：由 ProblemDescriptionAgent 完成问题描述；若此前在 D2 中断则恢复 Agent
        ReactAgent agent = new ProblemDescriptionAgent(getCompileConfig()).build();
        // This call runs at build time, before the agent is added as a node, so the node
        // registered below is the agent as it stands after resumeAgentIfInterrupted.
        resumeAgentIfInterrupted(SubGraphType.D2, agent);

        // 4. 输出节点
        CustomNode outputNode = createOutputNode("d2");

        // 5. 组装图结构
        stateGraph
                .addNode(progressNode.getNodeId(), progressNode.async())
                .addNode(inputNode.getNodeId(), inputNode.async())
                .addNode(agent.name(), agent.asNode(true, false))
                .addNode(outputNode.getNodeId(), outputNode.async())
                .addEdge("__START__", progressNode.getNodeId())
                .addEdge(progressNode.getNodeId(), inputNode.getNodeId())
                .addEdge(inputNode.getNodeId(), agent.name())
                .addEdge(agent.name(), outputNode.getNodeId())
                .addEdge(outputNode.getNodeId(), "__END__");
    }

    @Override
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
        strategyMap.put("d2_data", KeyStrategy.REPLACE);
        // REPLACE on messages makes the single-message list from d2_input overwrite any earlier
        // list instead of adding to it. d2_data and d2_human_feedback_message use the same key
        // names as D2SubGraph.
        strategyMap.put("messages", KeyStrategy.REPLACE);
        strategyMap.put("d2_human_feedback_message", KeyStrategy.REPLACE);
    }
}
