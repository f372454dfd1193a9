// Stand-in for the AI framework's advised chat response (kd.ai.nova).
package kd.ai.nova.chat;
import java.util.Map; import kd.ai.nova.core.model.chat.response.ChatResponse;
public class ChatClientResponse {
  private final ChatResponse chatResponse; private final Map<String, Object> context;
  public ChatClientResponse(ChatResponse chatResponse, Map<String, Object> context) { this.chatResponse = chatResponse; this.context = context; }
  public ChatResponse chatResponse() { return chatResponse; } public Map<String, Object> context() { return context; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private ChatResponse chatResponse; private Map<String, Object> context;
    public Builder chatResponse(ChatResponse r) { chatResponse = r; return this; } public Builder context(Map<String, Object> c) { context = c; return this; }
    public ChatClientResponse build() { return new ChatClientResponse(chatResponse, context); }
  }
}
