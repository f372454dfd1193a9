// Stand-in for the AI framework's sub-graph node naming (kd.ai.nova): a sub-graph node "X" runs under thread parent + "_subgraph_X".
package kd.ai.nova.graph.internal.node;
public class ResumableSubGraphAction { public static String subGraphId(String nodeId) { return "subgraph_" + nodeId; } }
