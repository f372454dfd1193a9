// Stand-in for the AI framework's graph lifecycle listener (kd.ai.nova); the stand-in calls only onComplete("__END__", ...).
package kd.ai.nova.graph;
import java.util.Map;
public interface GraphLifecycleListener {
  default void onStart(String nodeId, Map<String, Object> state, RunnableConfig config) {}
  default void before(String nodeId, Map<String, Object> state, RunnableConfig config, Long curTime) {}
  default void after(String nodeId, Map<String, Object> state, RunnableConfig config, Long curTime) {}
  default void onError(String nodeId, Map<String, Object> state, Throwable ex, RunnableConfig config) {}
  /** Called once with "__END__", the final state and the run's config when a graph reaches __END__ (not on an interrupt). */
  default void onComplete(String nodeId, Map<String, Object> state, RunnableConfig config) {}
}
