package kd.ai.nova.graph.checkpoint.config;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
public class SaverConfig {
  public static Builder builder() { return new Builder(); }
  public static class Builder { public Builder register(BaseCheckpointSaver s) { return this; } public SaverConfig build() { return new SaverConfig(); } }
}
