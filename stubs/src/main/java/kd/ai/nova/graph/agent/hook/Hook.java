// Stand-in for the AI framework's agent hook type (kd.ai.nova).
package kd.ai.nova.graph.agent.hook;
public interface Hook { String getName(); }
