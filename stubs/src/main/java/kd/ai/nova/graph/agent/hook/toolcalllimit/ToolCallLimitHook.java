package kd.ai.nova.graph.agent.hook.toolcalllimit;
import kd.ai.nova.graph.agent.hook.AgentHook;
public class ToolCallLimitHook extends AgentHook {
  public enum ExitBehavior { END, ERROR }
  public static Builder builder() { return new Builder(); }
  public String getName() { return "ToolCallLimitHook"; }
  public static class Builder {
    public Builder threadLimit(Integer limit) { return this; }
    public Builder exitBehavior(ExitBehavior b) { return this; }
    public ToolCallLimitHook build() { return new ToolCallLimitHook(); }
  }
}
