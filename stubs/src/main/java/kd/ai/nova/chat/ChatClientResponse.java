package kd.ai.nova.chat;
import java.util.Map; import kd.ai.nova.core.model.chat.response.ChatResponse;
public class ChatClientResponse {
  public ChatResponse chatResponse() { return null; } public Map<String, Object> context() { return null; }
  public static Builder builder() { return new Builder(); }
  public static class Builder { public Builder chatResponse(ChatResponse r) { return this; } public Builder context(Map<String, Object> c) { return this; } public ChatClientResponse build() { return null; } }
}
