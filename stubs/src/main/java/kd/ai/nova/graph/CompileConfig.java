package kd.ai.nova.graph;
import io.micrometer.observation.ObservationRegistry;
import kd.ai.nova.graph.checkpoint.config.SaverConfig;
public class CompileConfig {
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    public Builder saverConfig(SaverConfig c) { return this; }
    public Builder withLifecycleListener(GraphLifecycleListener l) { return this; }
    public Builder observationRegistry(ObservationRegistry r) { return this; }
    public Builder interruptAfter(String... nodeIds) { return this; }
    public CompileConfig build() { return new CompileConfig(); }
  }
}
