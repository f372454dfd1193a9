package kd.ai.nova.graph.exception;
public class GraphStateException extends Exception { public GraphStateException(String m) { super(m); } }
