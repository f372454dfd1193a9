// Stand-in for the AI framework's interruption hook (kd.ai.nova): with it, ReactAgent.interrupt(config) stops the agent.
package kd.ai.nova.graph.agent.hook;
public class InterruptionHook extends AgentHook {
  public static Builder builder() { return new Builder(); }
  public String getName() { return "InterruptionHook"; }
  public static class Builder { public InterruptionHook build() { return new InterruptionHook(); } }
}
