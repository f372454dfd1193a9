package kd.ai.nova.chat;
import java.util.Map; import kd.ai.nova.core.model.chat.request.ChatRequest;
public class ChatClientRequest { public ChatRequest chatRequest() { return null; } public Map<String, Object> context() { return null; } }
