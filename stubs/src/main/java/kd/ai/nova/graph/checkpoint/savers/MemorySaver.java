// Stand-in for the AI framework's in-memory checkpoint saver (kd.ai.nova): checkpoints live as long as this instance.
package kd.ai.nova.graph.checkpoint.savers;
import java.util.ArrayList; import java.util.Deque; import java.util.List; import java.util.Map;
import java.util.concurrent.ConcurrentHashMap; import java.util.concurrent.ConcurrentLinkedDeque;
import kd.ai.nova.graph.RunnableConfig; import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver; import kd.ai.nova.graph.checkpoint.Checkpoint;
public class MemorySaver implements BaseCheckpointSaver {
  private final Map<String, Deque<Checkpoint>> threads = new ConcurrentHashMap<>();
  public void put(RunnableConfig config, Checkpoint checkpoint) {
    threads.computeIfAbsent(config.threadId().orElse(""), k -> new ConcurrentLinkedDeque<>()).addFirst(checkpoint);
  }
  public List<Checkpoint> list(RunnableConfig config) {
    Deque<Checkpoint> d = threads.get(config.threadId().orElse(""));
    return d == null ? List.of() : new ArrayList<>(d);
  }
}
