package kd.ai.nova.core.tool;
public interface ToolCallback { String call(String toolInput, ToolContext toolContext); }
