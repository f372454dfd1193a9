package kd.ai.nova.graph.agent.interceptor;
@FunctionalInterface public interface ToolCallHandler { ToolCallResponse call(ToolCallRequest request); }
