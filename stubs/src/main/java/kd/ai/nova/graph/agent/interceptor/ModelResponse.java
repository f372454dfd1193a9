package kd.ai.nova.graph.agent.interceptor;
public class ModelResponse {}
