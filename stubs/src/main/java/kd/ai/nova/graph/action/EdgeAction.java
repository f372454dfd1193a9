package kd.ai.nova.graph.action;
import kd.ai.nova.graph.OverAllState;
@FunctionalInterface
public interface EdgeAction { String apply(OverAllState state) throws Exception; }
