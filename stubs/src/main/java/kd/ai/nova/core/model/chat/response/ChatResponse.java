package kd.ai.nova.core.model.chat.response;
import kd.ai.nova.core.data.message.AiMessage;
public class ChatResponse {
  public AiMessage aiMessage() { return null; } public ChatResponseMetadata metadata() { return null; }
  public static Builder builder() { return new Builder(); }
  public static class Builder { public Builder from(ChatResponse r) { return this; } public Builder aiMessage(AiMessage m) { return this; } public ChatResponse build() { return null; } }
}
