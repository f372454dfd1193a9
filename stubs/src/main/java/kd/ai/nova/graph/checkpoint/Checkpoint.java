// Stand-in for the AI framework's checkpoint (kd.ai.nova): the node that last ran, the node(s) to run next, and the state.
package kd.ai.nova.graph.checkpoint;
import java.util.Collections; import java.util.LinkedHashMap; import java.util.Map;
public class Checkpoint implements java.io.Serializable {
  private final String nodeId, nextNodeId;
  private final Map<String, Object> state;
  /** nextNodeId is "__END__" when the run finished, or several ids joined by "," after a parallel step. */
  public Checkpoint(String nodeId, String nextNodeId, Map<String, Object> state) {
    this.nodeId = nodeId; this.nextNodeId = nextNodeId; this.state = Collections.unmodifiableMap(new LinkedHashMap<>(state));
  }
  public String getNodeId() { return nodeId; }
  public String getNextNodeId() { return nextNodeId; }
  /** May hold values that are not serialisable (live objects such as a message pusher). */
  public Map<String, Object> getState() { return state; }
}
