/*
 * Base class for graph nodes that both identifies a node and acts as its own NodeAction. apply is
 * the fixed entry point and passes the state to the subclass's doExecute, and async wraps the same
 * object for asynchronous execution.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.graph.action.AsyncNodeAction;
import kd.ai.nova.graph.action.NodeAction;

/**
 * @Description: 抽象的模板节点 作为节点的父类同时也是节点处理的action
 *
 */
public abstract class AbstractTemplateNode implements Node, NodeAction {

    protected String nodeId;

    public AbstractTemplateNode(String nodeId) {
        // Whitespace-only ids are rejected just like null or empty ones, so every node built
        // through this class has a non-blank id.
        if (nodeId == null || nodeId.trim().isEmpty()) {
            throw new IllegalArgumentException("Node ID cannot be empty.");
        }
        this.nodeId = nodeId;
    }

    @Override
    public String getNodeId() {
        return this.nodeId;
    }

    /**
     * 将当前节点包装为异步节点action
     * @return AsyncNodeAction
     */
    @Override
    public AsyncNodeAction async() {
        // The node itself is the action handed to node_async.
        return AsyncNodeAction.node_async(this);
    }

    /**
     * 节点执行入口，不可被子类覆盖，实际逻辑由 doExecute 实现
     * @param overAllState Graph state.
     * @return map
     * @throws Exception e
     */
    public final Map<String, Object> apply(OverAllState overAllState) throws Exception {
        // apply is final, so subclasses can put logic only in doExecute; because doExecute
        // declares no checked exceptions, subclasses must handle those themselves.
        return this.doExecute(overAllState);
    }

    /**
     * 执行实际的节点操作
     * @param state over all state
     * @return map
     */
    protected abstract Map<String, Object> doExecute(OverAllState state);

    @Override
    public String toString() {
        return "AbstractTemplateNode{" +
                "nodeId='" + nodeId + '\'' +
                '}';
    }
}
