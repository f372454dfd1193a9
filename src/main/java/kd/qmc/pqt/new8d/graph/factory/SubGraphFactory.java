/*
 * Turns a SubGraphType into a compiled subgraph by choosing the concrete subgraph class for that
 * type and calling its build. createSubGraph maps each type to a class and reads the ReAct switch
 * from EightDAgentConfigService for D2, D4, D5 and D7. create builds one subgraph, and createAll
 * builds every type marked isEightD into an EnumMap. Every subgraph receives the same
 * GraphContext.
 */
package kd.qmc.pqt.new8d.graph.factory;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.nova.graph.CompiledGraph;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.SubGraphType;
import kd.qmc.pqt.new8d.graph.subgraph.AbstractSubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D0SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D1SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D2AgentSubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D2SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D3SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D4AgentSubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D4SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D5AgentSubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D5SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D6SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D7AgentSubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D7SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.D8SubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.DataQuerySubGraph;
import kd.qmc.pqt.new8d.graph.subgraph.SummarySubGraph;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

/**
 * 子图工厂类，负责创建和编译 8D 子图
 */
public class SubGraphFactory {

    private final GraphContext context;

    public SubGraphFactory(GraphContext context) {
        this.context = context;
    }

    /**
     * 根据类型创建子图
     */
    public CompiledGraph create(SubGraphType type) throws GraphStateException {
        // Errors from build are not caught here, so a GraphStateException from any one subgraph
        // stops construction of the whole top-level graph.
        AbstractSubGraph subGraph = createSubGraph(type);
        return subGraph.build();
    }

    /**
     * 创建所有八D子图
     */
    public Map<SubGraphType, CompiledGraph> createAll() throws GraphStateException {
        // EnumMap keeps its keys in enum order, and values() also follows declaration order, so
        // subgraphs are built and stored in that order.
        Map<SubGraphType, CompiledGraph> result = new EnumMap<>(SubGraphType.class);
        for (SubGraphType type : SubGraphType.values()) {
            // Only types whose isEightD() returns true are built. GraphFactory.createMainGraph
            // looks up D0 to D8 in this map and gets null for any type skipped here.
            if (type.isEightD()) {
                result.put(type, create(type));
            }
        }
        return result;
    }

    /**
     * 创建子图实例，D2/D4/D5/D7 在开启 ReAct 时使用 Agent 版本
     */
    private AbstractSubGraph createSubGraph(SubGraphType type) {
        switch (type) {
            case D0:
                return new D0SubGraph(context);
            case D1:
                return new D1SubGraph(context);
            case D2:
                // The switch is read on every call rather than once, so D2, D4, D5 and D7 each
                // check the config, and a change takes effect on the next build.
                return useReAct() ? new D2AgentSubGraph(context) : new D2SubGraph(context);
            case D3:
                return new D3SubGraph(context);
            case D4:
                return useReAct() ? new D4AgentSubGraph(context) : new D4SubGraph(context);
            case D5:
                return useReAct() ? new D5AgentSubGraph(context) : new D5SubGraph(context);
            case D6:
                return new D6SubGraph(context);
            case D7:
                return useReAct() ? new D7AgentSubGraph(context) : new D7SubGraph(context);
            case D8:
                return new D8SubGraph(context);
            case DATA_QUERY:
                return new DataQuerySubGraph(context);
            case LW_SUMMARY:
                return new SummarySubGraph(context);
            default:
                // This is reached only for a constant not listed above; a null type fails earlier,
                // with a NullPointerException from the switch.
                throw new IllegalArgumentException("Unknown subgraph type: " + type);
        }
    }

    /**
     * ReAct 模式开关是否开启
     */
    private Boolean useReAct() {
        // Boolean.parseBoolean returns true only for "true" in any letter case. A missing (null)
        // value or any other text, such as "1" or "yes", selects the non-Agent subgraphs.
        return Boolean.parseBoolean(EightDAgentConfigService.getInstance().getRawConfigValue("EIGHTD_AI_USE_REACT"));
    }
}
