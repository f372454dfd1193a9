package kd.ai.nova.graph.agent.interceptor;
@FunctionalInterface public interface ModelCallHandler { ModelResponse call(ModelRequest request); }
