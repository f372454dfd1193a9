package kd.ai.nova.graph.agent.interceptor;
public class ToolCallResponse {}
