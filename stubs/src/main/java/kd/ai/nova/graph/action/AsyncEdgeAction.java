package kd.ai.nova.graph.action;
import java.util.concurrent.CompletableFuture; import java.util.function.Function;
import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface AsyncEdgeAction extends Function<OverAllState, CompletableFuture<String>> {
  static AsyncEdgeAction edge_async(EdgeAction a) { return null; }
}
