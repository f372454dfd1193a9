/*
 * Extends the sub-graph base with the steps needed to resume a ReAct agent after a human-feedback
 * interrupt. The checkpoint saved for the current runnable config shows whether the run stopped
 * inside a given sub-graph. If it did and human feedback is present, the feedback is passed to the
 * agent under a thread id built from the parent thread, the sub-graph and the agent.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.google.common.collect.Lists;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.ai.nova.graph.internal.node.ResumableSubGraphAction;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;
import kd.qmc.pqt.new8d.graph.node.CustomNode;

public abstract class AbstractAgentSubGraph extends AbstractSubGraph {

    public AbstractAgentSubGraph(GraphContext context) {
        super(context);
    }

    /**
     * Matches when the checkpoint's next node is the type's name exactly, or starts with that name
     * in lower case plus "_". For a type named ABC, "ABC" and "abc_output" match but "abcd_x" does
     * not. No checkpoint, or any exception while reading it, counts as no match.
     */
    protected boolean isInterruptAtSubGraph(SubGraphType subGraphType) {
        try {
            Checkpoint checkpoint = context.getCheckpointSaver().get(context.getRunnableConfig()).orElse(null);
            if (checkpoint == null) {
                return false;
            }

            String nextNodeId = checkpoint.getNextNodeId();

            if (subGraphType.name().equals(nextNodeId)) {
                return true;
            }

            return nextNodeId != null && nextNodeId.toLowerCase().startsWith(subGraphType.name().toLowerCase() + "_");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The node id is the prefix in lower case plus "_output"; the node writes a list holding one
     * empty AI message to "messages".
     */
    protected CustomNode createOutputNode(String prefix) {
        String nodeId = prefix.toLowerCase() + "_output";
        return new CustomNode(nodeId, state -> {
            return Jdk8Compatible.Map.of("messages", Lists.newArrayList(new AiMessage("")));
        });
    }

    protected void resumeAgentIfInterrupted(SubGraphType subGraphType, ReactAgent agent) {
        String humanFeedback = context.getHumanFeedback();
        // Both checks are needed: feedback alone does not resume the agent unless the checkpoint
        // points into this sub-graph.
        if (StringUtils.isNotBlank(humanFeedback) && isInterruptAtSubGraph(subGraphType)) {
            String threadId = context.getRunnableConfig().threadId().orElse("");
            String subGraphId = ResumableSubGraphAction.subGraphId(subGraphType.name());
            String agentGraphId = ResumableSubGraphAction.subGraphId(agent.name());
            // The three parts are joined with "_" in this order; with no thread id the parent part
            // is empty, so the id starts with "_".
            String finalThreadId = threadId + "_" + subGraphId + "_" + agentGraphId;
            RunnableConfig subGraphRunnableConfig = RunnableConfig.builder(context.getRunnableConfig())
                    .threadId(finalThreadId)
                    .build();
            agent.interrupt(humanFeedback, subGraphRunnableConfig);
        }
    }
}
