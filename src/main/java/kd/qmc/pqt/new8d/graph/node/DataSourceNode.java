/*
 * Graph node that runs a named operation on a data-source class chosen by class name and stores
 * the result under one state key. Builder collects the id, output key, operation, class name and
 * parameters, checks the required ones and creates the node. On each run, doExecute instantiates
 * the class, dispatches on whether it is a QueryErpDataAction or a QueryTeamAction, and stores the
 * returned map as the value of outputKey.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.util.Jdk8Compatible;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.action.QueryErpDataAction;
import kd.qmc.pqt.core.action.QueryTeamAction;

/**
 * @Description: 数据源查询节点（Builder 模式）
 * <p>
 * 支持两种数据源：
 * 1. QueryErpDataAction: ERP 数据查询
 * 2. QueryTeamAction: 团队数据查询
 * <p>
 *
 */
public class DataSourceNode extends AbstractTemplateNode {

    private static final Log LOGGER = LogFactory.getLog(DataSourceNode.class);

    /**
     * 输出存储的 State Key
     */
    private final String outputKey;

    /**
     * 操作名称
     */
    private final String operationName;

    /**
     * 数据源类的全类名
     */
    private final String dataSourceClassName;

    /**
     * 查询参数
     */
    private final Map<String, String> parameters;

    private DataSourceNode(String nodeId, String outputKey, String operationName,
                          String dataSourceClassName, Map<String, String> parameters) {
        super(nodeId);
        this.outputKey = outputKey;
        this.operationName = operationName;
        this.dataSourceClassName = dataSourceClassName;
        this.parameters = parameters;
    }

    @Override
    protected Map<String, Object> doExecute(OverAllState state) {
        // 通过反射创建数据源实例
        Object dataSource = TypesContainer.createInstance(dataSourceClassName);

        Map<String, String> result;

        // The ERP check comes first, so a class that is both kinds is handled as ERP. If
        // createInstance yields null, neither instanceof matches and the unknown-type branch runs.
        if (dataSource instanceof QueryErpDataAction) {
            // ERP 数据源：需要传递过滤条件
            result = executeErpQuery(state, (QueryErpDataAction) dataSource);
        } else if (dataSource instanceof QueryTeamAction) {
            // 团队数据源
            result = executeTeamQuery((QueryTeamAction) dataSource);
        } else {
            LOGGER.warn("\u672a\u77e5\u7684\u6570\u636e\u6e90\u7c7b\u578b: {}", dataSourceClassName);
            // An unknown type still produces a state update: outputKey is set to an empty map
            // instead of being left out.
            result = Collections.emptyMap();
        }

        // 返回结果 Map
        return Jdk8Compatible.Map.of(outputKey, result);
    }

    /**
     * 执行 ERP 数据查询
     */
    private Map<String, String> executeErpQuery(OverAllState state, QueryErpDataAction dataSource) {
        // ERP 数据源支持的过滤条件（使用副本避免修改原始 Map）
        Map<String, String> queryParams = parameters != null ? new HashMap<>(parameters) : new HashMap<>();
        // 从状态中获取过滤条件
        String filterCondition = state.value("d3_filter_condition", "{}");
        // This put overrides any filter_condition given through addParameter. For example,
        // parameters {a=1, filter_condition=x} with d3_filter_condition {"k":1} in state give
        // {a=1, filter_condition={"k":1}}; without that state value the filter is "{}".
        queryParams.put("filter_condition", filterCondition);

        LOGGER.debug("\u6267\u884cERP\u67e5\u8be2: operation={}, params={}", operationName, queryParams);

        // The map returned by the operation is passed back unchanged and becomes the value under
        // outputKey.
        return dataSource.invokeAction(operationName, queryParams);
    }

    /**
     * 执行团队数据查询
     */
    private Map<String, String> executeTeamQuery(QueryTeamAction dataSource) {
        LOGGER.debug("\u6267\u884c\u56e2\u961f\u67e5\u8be2: operation={}", operationName);
        // Team queries receive an empty map, so neither the configured parameters nor the state
        // reach this path.
        return dataSource.invokeAction(operationName, Collections.emptyMap());
    }

    /**
     * 创建 Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder 类
     */
    public static class Builder {
        private String nodeId;
        private String outputKey;
        private String operationName;
        private String dataSourceClassName;
        private Map<String, String> parameters;

        public Builder setNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder setOutputKey(String outputKey) {
            this.outputKey = outputKey;
            return this;
        }

        public Builder setOperationName(String operationName) {
            this.operationName = operationName;
            return this;
        }

        public Builder setDataSourceClassName(String dataSourceClassName) {
            this.dataSourceClassName = dataSourceClassName;
            return this;
        }

        public Builder addParameter(String key, String value) {
            // The map is created only when the first parameter is added, so a builder with no
            // parameters passes null to the node, and executeErpQuery treats null as no
            // parameters.
            if (this.parameters == null) {
                this.parameters = new HashMap<>(16);
            }
            // A repeated key replaces the earlier value.
            this.parameters.put(key, value);
            return this;
        }

        public DataSourceNode build() {
            // Checks run in the order node id, class name, operation name, and blank values count
            // as missing. The first failure throws IllegalStateException with a message loaded
            // through ResManager.
            if (nodeId == null || nodeId.trim().isEmpty()) {
                throw new IllegalStateException(ResManager.loadKDString("\u8282\u70b9ID\u4e0d\u80fd\u4e3a\u7a7a", "DataSourceNode_0", "qmc-pqt-8dcore", new Object[0]));
            }
            if (dataSourceClassName == null || dataSourceClassName.trim().isEmpty()) {
                throw new IllegalStateException(ResManager.loadKDString("\u6570\u636e\u6e90\u7c7b\u540d\u4e0d\u80fd\u4e3a\u7a7a", "DataSourceNode_1", "qmc-pqt-8dcore", new Object[0]));
            }
            if (operationName == null || operationName.trim().isEmpty()) {
                throw new IllegalStateException(ResManager.loadKDString("\u64cd\u4f5c\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", "DataSourceNode_2", "qmc-pqt-8dcore", new Object[0]));
            }
            // The node takes the builder's current parameter map by reference, so adding
            // parameters to the same builder after build also changes this node's parameters.
            return new DataSourceNode(nodeId, outputKey, operationName, dataSourceClassName, parameters);
        }
    }
}
