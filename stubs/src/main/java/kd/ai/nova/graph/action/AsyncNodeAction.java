// Stand-in for the AI framework's asynchronous node action (kd.ai.nova).
package kd.ai.nova.graph.action;
import java.util.Map; import java.util.concurrent.CompletableFuture; import java.util.function.Function;
import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface AsyncNodeAction extends Function<OverAllState, CompletableFuture<Map<String, Object>>> {
  /** Runs a on the calling thread; its exception becomes the failed future's cause. */
  static AsyncNodeAction node_async(NodeAction a) {
    return state -> {
      try {
        return CompletableFuture.completedFuture(a.apply(state));
      } catch (Exception e) {
        return CompletableFuture.failedFuture(e);
      }
    };
  }
}
