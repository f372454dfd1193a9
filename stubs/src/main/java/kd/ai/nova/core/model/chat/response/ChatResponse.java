// Stand-in for the AI framework's chat response (kd.ai.nova): one streamed chunk or a whole answer.
package kd.ai.nova.core.model.chat.response;
import kd.ai.nova.core.data.message.AiMessage;
public class ChatResponse implements java.io.Serializable {
  private final AiMessage aiMessage; private final ChatResponseMetadata metadata;
  public ChatResponse(AiMessage aiMessage, ChatResponseMetadata metadata) { this.aiMessage = aiMessage; this.metadata = metadata; }
  public AiMessage aiMessage() { return aiMessage; }
  public ChatResponseMetadata metadata() { return metadata; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private AiMessage aiMessage; private ChatResponseMetadata metadata;
    public Builder from(ChatResponse r) { aiMessage = r.aiMessage; metadata = r.metadata; return this; }
    public Builder aiMessage(AiMessage m) { aiMessage = m; return this; }
    public ChatResponse build() { return new ChatResponse(aiMessage, metadata); }
  }
}
