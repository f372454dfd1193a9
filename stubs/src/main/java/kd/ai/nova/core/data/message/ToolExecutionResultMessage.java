package kd.ai.nova.core.data.message;
public class ToolExecutionResultMessage implements ChatMessage { public String name() { return null; } public String text() { return null; } }
