// Stand-in for the AI framework's checkpoint saver (kd.ai.nova): checkpoints kept per thread id.
package kd.ai.nova.graph.checkpoint;
import java.util.List; import java.util.Optional; import kd.ai.nova.graph.RunnableConfig;
/** A saver implements put and list; the thread is config.threadId(). */
public interface BaseCheckpointSaver {
  /** Stores the checkpoint as the newest of the thread. */
  void put(RunnableConfig config, Checkpoint checkpoint);
  /** The thread's checkpoints, newest first (empty if none). */
  List<Checkpoint> list(RunnableConfig config);
  /** The thread's newest checkpoint, or empty. */
  default Optional<Checkpoint> get(RunnableConfig config) { return list(config).stream().findFirst(); }
}
