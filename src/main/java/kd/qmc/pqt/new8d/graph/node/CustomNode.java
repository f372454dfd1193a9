/*
 * Node whose behaviour is a function from the graph state to an update map, with factory methods
 * for a fixed result and for an empty result.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import kd.ai.nova.graph.OverAllState;

/**
 * 自定义节点
 * 支持简单的 lambda 函数定义
 *
 */
public class CustomNode extends AbstractTemplateNode {

    private final Function<OverAllState, Map<String, Object>> function;

    public CustomNode(String nodeId, Function<OverAllState, Map<String, Object>> function) {
        super(nodeId);
        this.function = function;
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        Map<String, Object> result = function.apply(state);
        // A null result becomes an empty map, so the graph never receives null from this node.
        return result != null ? result : Collections.emptyMap();
    }

    /**
     * 创建返回固定值的节点
     */
    public static CustomNode of(String nodeId, Map<String, Object> result) {
        // The same map instance is returned on every run, so changing that map later changes what
        // the node returns.
        return new CustomNode(nodeId, state -> result);
    }

    /**
     * 创建空操作节点（占位节点）
     */
    public static CustomNode noop(String nodeId) {
        return new CustomNode(nodeId, state -> Collections.emptyMap());
    }
}
