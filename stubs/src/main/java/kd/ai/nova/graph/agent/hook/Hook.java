package kd.ai.nova.graph.agent.hook;
public interface Hook { String getName(); }
