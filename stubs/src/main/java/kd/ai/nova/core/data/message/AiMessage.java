package kd.ai.nova.core.data.message;
public class AiMessage implements ChatMessage { public AiMessage(String t) {} public String text() { return null; } public String getText() { return null; } public boolean hasToolCalls() { return false; } }
