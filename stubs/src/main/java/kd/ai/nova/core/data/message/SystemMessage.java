package kd.ai.nova.core.data.message;
public class SystemMessage implements ChatMessage { public SystemMessage(String t) {} public String text() { return null; } }
