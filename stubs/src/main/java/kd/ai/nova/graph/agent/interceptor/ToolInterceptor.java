// Stand-in for the AI framework's tool interceptor (kd.ai.nova); ReactAgent.Builder offers no way to register one.
package kd.ai.nova.graph.agent.interceptor;
public abstract class ToolInterceptor {
  public abstract ToolCallResponse interceptToolCall(ToolCallRequest request, ToolCallHandler handler);
  public abstract String getName();
}
