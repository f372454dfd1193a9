package kd.ai.nova.graph.agent.interceptor;
public abstract class ToolInterceptor {
  public abstract ToolCallResponse interceptToolCall(ToolCallRequest request, ToolCallHandler handler);
  public abstract String getName();
}
