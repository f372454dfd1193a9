// Stand-in for the AI framework's streamed graph output (kd.ai.nova): one per node run, plus what sub-graphs and agents stream.
package kd.ai.nova.graph;
public class NodeOutput {
  private final String agent;
  /** Set by the parent graph when it forwards an output of a sub-graph (or agent) it runs as a node. */
  boolean subGraph;
  protected NodeOutput(String agent) { this.agent = agent; }
  /** The agent's name for agent outputs, else null. */
  public String agent() { return agent; }
  public boolean isSubGraph() { return subGraph; }
}
