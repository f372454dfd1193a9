/*
 * Builds and compiles the two top-level state graphs of the 8D flow from subgraphs made by one
 * SubGraphFactory that shares this factory's GraphContext. createMainGraph runs D0 and then D1
 * through D8 as a fixed chain. createLightweightGraph runs D0, D2, DATA_QUERY, D4, D5 and
 * LW_SUMMARY. In both graphs D0 reads the state value d0_intent to decide whether the run ends at
 * once or continues. Both use the same key strategy map and compile with the context's checkpoint
 * saver and lifecycle listeners, so each call returns a newly built and compiled graph.
 */
package kd.qmc.pqt.new8d.graph.factory;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.CompiledGraph;
import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.KeyStrategyFactory;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.action.AsyncEdgeAction;
import kd.ai.nova.graph.checkpoint.config.SaverConfig;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.util.Jdk8Compatible;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 高层工厂类，负责构建和编译完整的 StateGraph
 */
public class GraphFactory {

    private final GraphContext context;
    private final SubGraphFactory subGraphFactory;

    public GraphFactory(GraphContext context) {
        this.context = context;
        // The subgraph factory is created once per GraphFactory and gets the same GraphContext, so
        // the subgraphs and the graphs that contain them are built against one context.
        this.subGraphFactory = new SubGraphFactory(context);
    }

    /**
     * 创建主图（八步法全流程）
     */
    public CompiledGraph createMainGraph() throws GraphStateException {
        // 1. 获取所有子图
        Map<SubGraphType, CompiledGraph> subGraphs = subGraphFactory.createAll();

        // 2. 创建状态图
        StateGraph mainGraph = new StateGraph(createMainKeyStrategyFactory());

        // 3. 添加节点（子图作为节点）
        mainGraph
            .addNode(SubGraphType.D0.name(), subGraphs.get(SubGraphType.D0))
            .addNode(SubGraphType.D1.name(), subGraphs.get(SubGraphType.D1))
            .addNode(SubGraphType.D2.name(), subGraphs.get(SubGraphType.D2))
            .addNode(SubGraphType.D3.name(), subGraphs.get(SubGraphType.D3))
            .addNode(SubGraphType.D4.name(), subGraphs.get(SubGraphType.D4))
            .addNode(SubGraphType.D5.name(), subGraphs.get(SubGraphType.D5))
            .addNode(SubGraphType.D6.name(), subGraphs.get(SubGraphType.D6))
            .addNode(SubGraphType.D7.name(), subGraphs.get(SubGraphType.D7))
            .addNode(SubGraphType.D8.name(), subGraphs.get(SubGraphType.D8));

        // 4. 设置入口
        mainGraph.addEdge("__START__", SubGraphType.D0.name());

        // 5. 添加条件边（D0 意图分发）
        mainGraph.addConditionalEdges(
            SubGraphType.D0.name(),
            AsyncEdgeAction.edge_async(state -> {
                // A missing d0_intent falls back to the empty string, which is not "0", so D0
                // routes on to D1. For example, "0" ends the run, while "3" or an absent value
                // both continue to D1.
                String intent = state.value("d0_intent", "");
                // 意图为 "0" 时直接结束
                if ("0".equals(intent)) {
                    // Returning __END__ stops the run right after D0, so none of D1 to D8 execute;
                    // this value is matched by the __END__ entry in the route map passed below.
                    return "__END__";
                }
                // 其他任何非"0"意图都路由到D1
                return SubGraphType.D1.name();
            }),
            Jdk8Compatible.Map.of(
                SubGraphType.D1.name(), SubGraphType.D1.name(),
                "__END__", "__END__"
            )
        );

        // 6. 添加顺序边（D1-D8 依次流转）
        mainGraph.addEdge(SubGraphType.D1.name(), SubGraphType.D2.name());
        // From D1 onward every node has a single unconditional successor, so a run that gets past
        // D0 visits D1 through D8 in order with no further branching.
        mainGraph.addEdge(SubGraphType.D2.name(), SubGraphType.D3.name());
        mainGraph.addEdge(SubGraphType.D3.name(), SubGraphType.D4.name());
        mainGraph.addEdge(SubGraphType.D4.name(), SubGraphType.D5.name());
        mainGraph.addEdge(SubGraphType.D5.name(), SubGraphType.D6.name());
        mainGraph.addEdge(SubGraphType.D6.name(), SubGraphType.D7.name());
        mainGraph.addEdge(SubGraphType.D7.name(), SubGraphType.D8.name());
        // Apart from the D0 branch, D8 is the only node that leads to __END__, so a full run
        // always finishes here.
        mainGraph.addEdge(SubGraphType.D8.name(), "__END__");

        // 7. 编译主图
        CompileConfig.Builder builder = CompileConfig.builder().saverConfig(SaverConfig.builder().register(context.getCheckpointSaver()).build());

        // Listeners are read from the context on every build. ArrayUtils.isNotEmpty treats a null
        // array and an empty array alike, so the graph still compiles when no listeners are
        // configured.
        GraphLifecycleListener[] lifecycleListeners = context.getLifecycleListeners();
        if (ArrayUtils.isNotEmpty(lifecycleListeners)) {
            for (GraphLifecycleListener lifecycleListener : lifecycleListeners) {
                // Each listener is registered on the same builder in array order.
                builder.withLifecycleListener(lifecycleListener);
            }
        }

        // The compiled graph carries the checkpoint saver registered above, and the listeners are
        // added only if the array holds any.
        return mainGraph.compile(builder.build());
    }

    /**
     * 创建轻量图（精简8D流程：D0→D2→DataQuery→D4→D5→精简Summary）
     *
     * <p>跳过 D1/D3/D6/D7/D8，由精简版 Summary 子图直接输出到 END。</p>
     */
    public CompiledGraph createLightweightGraph() throws GraphStateException {
        // 1. 为轻量图需要的被使用的子图创建实例
        CompiledGraph d0 = subGraphFactory.create(SubGraphType.D0);
        // Unlike the main graph, subgraphs here are built one at a time through create, so only
        // the six types this flow uses are compiled. D2, D4 and D5 still follow the ReAct switch
        // in SubGraphFactory.
        CompiledGraph d2 = subGraphFactory.create(SubGraphType.D2);
        // DATA_QUERY takes the place that D3 has in the main chain, between D2 and D4.
        CompiledGraph dataQuery = subGraphFactory.create(SubGraphType.DATA_QUERY);
        CompiledGraph d4 = subGraphFactory.create(SubGraphType.D4);
        CompiledGraph d5 = subGraphFactory.create(SubGraphType.D5);
        // 精简版总结子图：复用 SubGraphType.LW_SUMMARY
        CompiledGraph lwSummary = subGraphFactory.create(SubGraphType.LW_SUMMARY);

        // 2. 创建（新的）状态图对象
        //    通过 Map<String, KeyStrategy> 来描述各状态字段的更新策略
        StateGraph mainGraph = new StateGraph(createMainKeyStrategyFactory());

        // 3. 添加节点
        mainGraph.addNode(SubGraphType.D0.name(), d0)
                .addNode(SubGraphType.D2.name(), d2)
                .addNode(SubGraphType.DATA_QUERY.name(), dataQuery)
                .addNode(SubGraphType.D4.name(), d4)
                .addNode(SubGraphType.D5.name(), d5)
                .addNode(SubGraphType.LW_SUMMARY.name(), lwSummary);

        // 4. 添加第一条边，从 __START__ 到 D0 子图
        mainGraph.addEdge("__START__", SubGraphType.D0.name());
        // 5. 添加条件边 D0子图 到 D2子图（或结束）
        mainGraph.addConditionalEdges(
                SubGraphType.D0.name(),
                AsyncEdgeAction.edge_async(state -> {
                    // This uses the same rule as the main graph, but a non-"0" intent goes to D2
                    // because D1 is not a node here. A missing intent is read as the empty string
                    // and takes the same route.
                    String intent = state.value("d0_intent", "");
                    // 意图为 "0" 时直接结束
                    if ("0".equals(intent)) {
                        // Ending here skips the whole lightweight chain, including the LW_SUMMARY
                        // output.
                        return "__END__";
                    }
                    // 其他任何非"0"意图都路由到 D2
                    return SubGraphType.D2.name();
                }),
                Jdk8Compatible.Map.of(
                        SubGraphType.D2.name(), SubGraphType.D2.name(),
                        "__END__", "__END__"
                )
        );
        // 6. 添加常规边
        // D2 子图 连接 DataQuery 子图
        mainGraph.addEdge(SubGraphType.D2.name(), SubGraphType.DATA_QUERY.name())
                // DataQuery 子图 连接 D4 子图
                .addEdge(SubGraphType.DATA_QUERY.name(), SubGraphType.D4.name())
                // D4 子图 连接 D5 子图
                .addEdge(SubGraphType.D4.name(), SubGraphType.D5.name())
                // D5 子图 连接 精简版 Summary 子图（跳过 D6/D7/D8）
                .addEdge(SubGraphType.D5.name(), SubGraphType.LW_SUMMARY.name())
                // 精简版 Summary 子图 连接 结束
                .addEdge(SubGraphType.LW_SUMMARY.name(), "__END__");

        // The compile setup is the same as in createMainGraph: the context's checkpoint saver is
        // registered, then any listeners are added. A change to one method's setup has to be
        // repeated in the other to keep both graphs alike.
        CompileConfig.Builder builder = CompileConfig.builder().saverConfig(SaverConfig.builder().register(context.getCheckpointSaver()).build());
        GraphLifecycleListener[] lifecycleListeners = context.getLifecycleListeners();
        if (ArrayUtils.isNotEmpty(lifecycleListeners)) {
            for (GraphLifecycleListener lifecycleListener : lifecycleListeners) {
                builder.withLifecycleListener(lifecycleListener);
            }
        }

        // A new compiled graph is returned on every call; this factory caches nothing.
        return mainGraph.compile(builder.build());
    }

    /**
     * 创建键策略工厂
     */
    private KeyStrategyFactory createMainKeyStrategyFactory() {
        // The factory is a lambda, so each call builds a new map and no caller shares or modifies
        // another caller's instance.
        return () -> {
            // With the default load factor, a capacity of 16 holds 12 entries before it resizes,
            // which is exactly the number of keys put below.
            Map<String, KeyStrategy> strategyMap = new HashMap<>(16);
            // 核心响应字段
            strategyMap.put("response", KeyStrategy.REPLACE);
            // Every key here uses REPLACE, so a node's new value overwrites the old one; messages,
            // for example, keeps only the latest value written rather than an accumulation.
            strategyMap.put("messages", KeyStrategy.REPLACE);
            strategyMap.put("user_input", KeyStrategy.REPLACE);
            strategyMap.put("human_feedback", KeyStrategy.REPLACE);
            // 会话相关字段
            strategyMap.put("sessionId", KeyStrategy.REPLACE);
            strategyMap.put("chatSessionId", KeyStrategy.REPLACE);
            strategyMap.put("chatTraceId", KeyStrategy.REPLACE);
            // 能力ID
            strategyMap.put("capabilityId", KeyStrategy.REPLACE);
            // 附件相关字段
            strategyMap.put("attachment_ids", KeyStrategy.REPLACE);
            // 用户修改的返回数据
            strategyMap.put("modify_return", KeyStrategy.REPLACE);
            // 下一步要执行的节点ID
            strategyMap.put("next_node_id", KeyStrategy.REPLACE);
            // 知识库分析模式
            strategyMap.put("kb_analysis_mode", KeyStrategy.REPLACE);
            // Both graphs take their strategies from this one method, so a key added here changes
            // state handling in the main and lightweight flows alike.
            return strategyMap;
        };
    }
}
