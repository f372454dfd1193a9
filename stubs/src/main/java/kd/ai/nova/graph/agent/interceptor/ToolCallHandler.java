// Stand-in for the AI framework's tool call handler (kd.ai.nova); no agent registers tool interceptors.
package kd.ai.nova.graph.agent.interceptor;
@FunctionalInterface public interface ToolCallHandler { ToolCallResponse call(ToolCallRequest request); }
