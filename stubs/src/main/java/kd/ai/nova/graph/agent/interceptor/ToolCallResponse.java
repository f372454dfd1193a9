// Stand-in for the AI framework's tool call response (kd.ai.nova); only passed through.
package kd.ai.nova.graph.agent.interceptor;
public class ToolCallResponse {}
