// Stand-in for the AI framework's model interceptor (kd.ai.nova): wraps every model call of an agent.
package kd.ai.nova.graph.agent.interceptor;
public abstract class ModelInterceptor {
  public abstract ModelResponse interceptModel(ModelRequest request, ModelCallHandler handler);
  public abstract String getName();
}
