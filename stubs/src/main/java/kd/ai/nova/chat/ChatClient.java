package kd.ai.nova.chat;
import java.util.List;
import kd.ai.nova.chat.advisor.api.Advisor; import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse; import kd.ai.nova.util.MimeType;
import reactor.core.publisher.Flux;
public class ChatClient {
  public static Builder builder(ModelOptions options) { return new Builder(); }
  public ChatClientRequestSpec request(RequestOptions options) { return new ChatClientRequestSpec(); }
  public static class Builder { public ChatClient build() { return new ChatClient(); } }
  public static class ChatClientRequestSpec {
    public ChatClientRequestSpec system(String text) { return this; }
    public ChatClientRequestSpec user(String text) { return this; }
    public ChatClientRequestSpec userMedia(MimeType mimeType, byte[] data) { return this; }
    public ChatClientRequestSpec messages(List<? extends ChatMessage> messages) { return this; }
    public ChatClientRequestSpec advisors(Advisor... advisors) { return this; }
    public Flux<ChatResponse> stream() { return null; }
  }
}
