// Stand-in for the AI framework's run configuration (kd.ai.nova): thread id, metadata, executor for parallel branches.
package kd.ai.nova.graph;
import java.util.HashMap; import java.util.Map; import java.util.Optional; import java.util.concurrent.Executor;
public class RunnableConfig {
  private final String threadId;
  private final Map<String, Object> metadata;
  final Executor executor;
  private RunnableConfig(Builder b) { threadId = b.threadId; metadata = new HashMap<>(b.metadata); executor = b.executor; }
  public static Builder builder() { return new Builder(); }
  /** A builder holding a copy of everything in base. */
  public static Builder builder(RunnableConfig base) {
    Builder b = new Builder();
    b.threadId = base.threadId; b.metadata.putAll(base.metadata); b.executor = base.executor;
    return b;
  }
  public Optional<String> threadId() { return Optional.ofNullable(threadId); }
  public Optional<Object> metadata(String key) { return Optional.ofNullable(metadata.get(key)); }
  public static class Builder {
    private String threadId;
    private final Map<String, Object> metadata = new HashMap<>();
    private Executor executor;
    public Builder threadId(String id) { threadId = id; return this; }
    public Builder addMetadata(String k, Object v) { metadata.put(k, v); return this; }
    public Builder defaultParallelExecutor(Executor e) { executor = e; return this; }
    public RunnableConfig build() { return new RunnableConfig(this); }
  }
}
