package kd.ai.nova.graph.action;
import java.util.Map; import java.util.concurrent.CompletableFuture; import java.util.function.Function;
import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface AsyncNodeAction extends Function<OverAllState, CompletableFuture<Map<String, Object>>> {
  static AsyncNodeAction node_async(NodeAction a) { return null; }
}
