package kd.ai.nova.graph;
import java.util.Map;
import kd.ai.nova.graph.action.AsyncEdgeAction;
import kd.ai.nova.graph.action.AsyncNodeAction;
import kd.ai.nova.graph.exception.GraphStateException;
public class StateGraph {
  public static final String START = "__START__";
  public static final String END = "__END__";
  public StateGraph(KeyStrategyFactory keyStrategyFactory) throws GraphStateException {}
  public StateGraph addNode(String id, AsyncNodeAction action) throws GraphStateException { return this; }
  public StateGraph addNode(String id, CompiledGraph subGraph) throws GraphStateException { return this; }
  public StateGraph addEdge(String sourceId, String targetId) throws GraphStateException { return this; }
  public StateGraph addConditionalEdges(String sourceId, AsyncEdgeAction condition, Map<String, String> mappings) throws GraphStateException { return this; }
  public CompiledGraph compile(CompileConfig config) throws GraphStateException { return null; }
}
