// Stand-in for the AI framework's agent hook base (kd.ai.nova): its key strategies join the agent's state strategies.
package kd.ai.nova.graph.agent.hook;
import java.util.Collections; import java.util.Map; import kd.ai.nova.graph.KeyStrategy;
public abstract class AgentHook {
  public abstract String getName();
  public Map<String, KeyStrategy> getKeyStrategys() { return Collections.emptyMap(); }
}
