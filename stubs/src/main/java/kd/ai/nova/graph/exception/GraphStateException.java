// Stand-in for the AI framework's graph error (kd.ai.nova): thrown for an invalid graph.
package kd.ai.nova.graph.exception;
public class GraphStateException extends Exception { public GraphStateException(String m) { super(m); } }
