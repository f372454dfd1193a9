package kd.ai.nova.core.data.message;
public interface ChatMessage { String text(); }
