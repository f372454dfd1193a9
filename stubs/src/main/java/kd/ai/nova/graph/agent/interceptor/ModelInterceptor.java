package kd.ai.nova.graph.agent.interceptor;
public abstract class ModelInterceptor {
  public abstract ModelResponse interceptModel(ModelRequest request, ModelCallHandler handler);
  public abstract String getName();
}
