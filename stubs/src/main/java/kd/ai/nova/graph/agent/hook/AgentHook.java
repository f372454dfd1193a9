package kd.ai.nova.graph.agent.hook;
import java.util.Collections; import java.util.Map; import kd.ai.nova.graph.KeyStrategy;
public abstract class AgentHook implements Hook {
  protected AgentHook() {}
  public abstract String getName();
  public Map<String, KeyStrategy> getKeyStrategys() { return Collections.emptyMap(); }
}
