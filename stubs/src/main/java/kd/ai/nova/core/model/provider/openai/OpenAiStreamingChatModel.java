package kd.ai.nova.core.model.provider.openai;
import java.util.List; import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.core.model.chat.StreamingChatModel; import kd.ai.nova.core.model.chat.response.ChatResponse; import reactor.core.publisher.Flux;
public class OpenAiStreamingChatModel implements StreamingChatModel {
  public Flux<ChatResponse> stream(List<ChatMessage> messages) { return null; }
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    public Builder defaultRequestParameters(OpenAiChatRequestParameters p) { return this; }
    public Builder modelName(String s) { return this; } public Builder maxTokens(Integer n) { return this; }
    public Builder baseUrl(String s) { return this; } public Builder apiKey(String s) { return this; }
    public OpenAiStreamingChatModel build() { return null; }
  }
}
