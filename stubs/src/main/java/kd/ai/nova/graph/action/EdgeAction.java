// Stand-in for the AI framework's edge action (kd.ai.nova): returns a route label.
package kd.ai.nova.graph.action;
import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface EdgeAction { String apply(OverAllState state) throws Exception; }
