// Stand-in for the AI framework's graph lifecycle listener (kd.ai.nova): told when a graph run completes.
package kd.ai.nova.graph;
import java.util.Map;
public interface GraphLifecycleListener {
  /** Called once with "__END__", the final state and the run's config when a graph reaches __END__ (not on an interrupt). */
  default void onComplete(String nodeId, Map<String, Object> state, RunnableConfig config) {}
}
