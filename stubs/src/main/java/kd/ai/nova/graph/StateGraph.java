// Stand-in for the AI framework's state graph builder (kd.ai.nova): nodes, plain edges (several from one node run in parallel), conditional edges.
package kd.ai.nova.graph;
import java.util.ArrayList; import java.util.HashMap; import java.util.HashSet; import java.util.LinkedHashMap; import java.util.List; import java.util.Map; import java.util.Set;
import kd.ai.nova.graph.action.AsyncEdgeAction;
import kd.ai.nova.graph.action.AsyncNodeAction;
import kd.ai.nova.graph.exception.GraphStateException;
public class StateGraph {
  public static final String START = "__START__";
  public static final String END = "__END__";
  final Map<String, KeyStrategy> strategies;
  final Map<String, AsyncNodeAction> nodes = new LinkedHashMap<>();
  final Map<String, List<String>> edges = new HashMap<>();
  final Map<String, Route> routes = new HashMap<>();
  record Route(AsyncEdgeAction action, Map<String, String> mappings) {}

  public StateGraph(KeyStrategyFactory keyStrategyFactory) throws GraphStateException {
    Map<String, KeyStrategy> m = keyStrategyFactory == null ? null : keyStrategyFactory.apply();
    strategies = m == null ? Map.of() : m;
  }
  public StateGraph addNode(String id, AsyncNodeAction action) throws GraphStateException {
    if (id == null || action == null || START.equals(id) || END.equals(id) || nodes.containsKey(id)) throw new GraphStateException("invalid or duplicate node: " + id);
    nodes.put(id, action);
    return this;
  }
  /** The sub-graph runs with its own compile config under thread id parent + "_subgraph_" + id (see CompiledGraph.asNode). */
  public StateGraph addNode(String id, CompiledGraph subGraph) throws GraphStateException { return addNode(id, subGraph == null ? null : subGraph.asNode()); }
  public StateGraph addEdge(String sourceId, String targetId) throws GraphStateException {
    edges.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(targetId);
    return this;
  }
  public StateGraph addConditionalEdges(String sourceId, AsyncEdgeAction condition, Map<String, String> mappings) throws GraphStateException {
    routes.put(sourceId, new Route(condition, new HashMap<>(mappings)));
    return this;
  }
  /** Checks that __START__ has an edge and that every edge names a node, __START__ or __END__; unreachable nodes are allowed. */
  public CompiledGraph compile(CompileConfig config) throws GraphStateException {
    if (!edges.containsKey(START) && !routes.containsKey(START)) throw new GraphStateException("no edge from " + START);
    Set<String> ids = new HashSet<>(edges.keySet());
    edges.values().forEach(ids::addAll);
    routes.forEach((from, r) -> { ids.add(from); ids.addAll(r.mappings().values()); });
    for (String id : ids) {
      if (!nodes.containsKey(id) && !START.equals(id) && !END.equals(id)) throw new GraphStateException("edge names an unknown node: " + id);
    }
    return new CompiledGraph(this, config == null ? CompileConfig.builder().build() : config);
  }
}
