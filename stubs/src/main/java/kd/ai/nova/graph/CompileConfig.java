// Stand-in for the AI framework's compile configuration (kd.ai.nova): checkpoint saver, lifecycle listeners, interrupt-after nodes.
package kd.ai.nova.graph;
import java.util.ArrayList; import java.util.Arrays; import java.util.HashSet; import java.util.List; import java.util.Set;
import io.micrometer.observation.ObservationRegistry;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
import kd.ai.nova.graph.checkpoint.config.SaverConfig;
public class CompileConfig {
  final BaseCheckpointSaver saver;
  final List<GraphLifecycleListener> listeners;
  final Set<String> interruptAfter;
  private CompileConfig(Builder b) {
    saver = b.saverConfig == null ? null : b.saverConfig.saver();
    listeners = new ArrayList<>(b.listeners);
    interruptAfter = new HashSet<>(b.interruptAfter);
  }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private SaverConfig saverConfig;
    private final List<GraphLifecycleListener> listeners = new ArrayList<>();
    private final Set<String> interruptAfter = new HashSet<>();
    public Builder saverConfig(SaverConfig c) { saverConfig = c; return this; }
    public Builder withLifecycleListener(GraphLifecycleListener l) { listeners.add(l); return this; }
    /** Accepted and not used: the stand-in records no observations. */
    public Builder observationRegistry(ObservationRegistry r) { return this; }
    public Builder interruptAfter(String... nodeIds) { interruptAfter.addAll(Arrays.asList(nodeIds)); return this; }
    public CompileConfig build() { return new CompileConfig(this); }
  }
}
