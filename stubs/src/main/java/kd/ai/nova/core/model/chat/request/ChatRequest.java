package kd.ai.nova.core.model.chat.request;
import java.util.List; import kd.ai.nova.core.data.message.ChatMessage;
public class ChatRequest { public List<ChatMessage> messages() { return null; } }
