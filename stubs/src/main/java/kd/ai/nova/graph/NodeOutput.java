package kd.ai.nova.graph;
public class NodeOutput {
  public String node() { return null; }
  public String agent() { return null; }
  public boolean isSubGraph() { return false; }
  public OverAllState state() { return null; }
}
