// Stand-in for the AI framework's node action (kd.ai.nova): returns the state updates.
package kd.ai.nova.graph.action;
import java.util.Map; import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface NodeAction { Map<String, Object> apply(OverAllState state) throws Exception; }
