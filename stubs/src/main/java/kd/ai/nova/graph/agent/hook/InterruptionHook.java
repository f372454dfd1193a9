package kd.ai.nova.graph.agent.hook;
public class InterruptionHook extends AgentHook {
  public static Builder builder() { return new Builder(); }
  public String getName() { return "InterruptionHook"; }
  public static class Builder { public InterruptionHook build() { return new InterruptionHook(); } }
}
