package kd.ai.nova.graph.checkpoint;
public class Checkpoint implements java.io.Serializable { public String getNextNodeId() { return null; } }
