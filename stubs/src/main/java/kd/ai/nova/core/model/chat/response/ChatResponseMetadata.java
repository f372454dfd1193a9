package kd.ai.nova.core.model.chat.response;
public class ChatResponseMetadata { public Object getOrDefault(String key, Object def) { return def; } }
