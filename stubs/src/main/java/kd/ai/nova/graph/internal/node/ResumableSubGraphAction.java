package kd.ai.nova.graph.internal.node;
public class ResumableSubGraphAction { public static String subGraphId(String nodeId) { return "subgraph_" + nodeId; } }
