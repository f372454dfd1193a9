package kd.ai.nova.graph;
import java.util.Map;
import reactor.core.publisher.Flux;
public class CompiledGraph {
  public Flux<NodeOutput> stream(Map<String, Object> inputs, RunnableConfig config) { return null; }
  public RunnableConfig updateState(RunnableConfig config, Map<String, Object> values) throws Exception { return null; }
}
