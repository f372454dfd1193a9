// Stand-in for the AI framework's saver configuration (kd.ai.nova): the checkpoint saver a graph uses.
package kd.ai.nova.graph.checkpoint.config;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
public class SaverConfig {
  private final BaseCheckpointSaver saver;
  private SaverConfig(BaseCheckpointSaver saver) { this.saver = saver; }
  public BaseCheckpointSaver saver() { return saver; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private BaseCheckpointSaver saver;
    /** The last saver registered is used. */
    public Builder register(BaseCheckpointSaver s) { saver = s; return this; }
    public SaverConfig build() { return new SaverConfig(saver); }
  }
}
