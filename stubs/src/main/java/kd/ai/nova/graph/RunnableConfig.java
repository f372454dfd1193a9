package kd.ai.nova.graph;
import java.util.Optional; import java.util.concurrent.Executor;
public class RunnableConfig {
  public static Builder builder() { return new Builder(); }
  public static Builder builder(RunnableConfig base) { return new Builder(); }
  public Optional<String> threadId() { return Optional.empty(); }
  public Optional<Object> metadata(String key) { return Optional.empty(); }
  public static class Builder {
    public Builder threadId(String id) { return this; }
    public Builder addMetadata(String k, Object v) { return this; }
    public Builder defaultParallelExecutor(Executor e) { return this; }
    public RunnableConfig build() { return new RunnableConfig(); }
  }
}
