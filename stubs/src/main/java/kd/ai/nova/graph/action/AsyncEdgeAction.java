// Stand-in for the AI framework's asynchronous edge action (kd.ai.nova): returns a route label.
package kd.ai.nova.graph.action;
import java.util.concurrent.CompletableFuture; import java.util.function.Function;
import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface AsyncEdgeAction extends Function<OverAllState, CompletableFuture<String>> {
  /** Runs a on the calling thread; its exception becomes the failed future's cause. */
  static AsyncEdgeAction edge_async(EdgeAction a) {
    return state -> {
      try {
        return CompletableFuture.completedFuture(a.apply(state));
      } catch (Exception e) {
        return CompletableFuture.failedFuture(e);
      }
    };
  }
}
