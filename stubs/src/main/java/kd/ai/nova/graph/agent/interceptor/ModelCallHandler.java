// Stand-in for the AI framework's model call handler (kd.ai.nova).
package kd.ai.nova.graph.agent.interceptor;
@FunctionalInterface public interface ModelCallHandler { ModelResponse call(ModelRequest request); }
