// Stand-in for the AI framework's advised chat request (kd.ai.nova): the prompt and a context map shared along the advisor chain.
package kd.ai.nova.chat;
import java.util.Map; import kd.ai.nova.core.model.chat.request.ChatRequest;
public class ChatClientRequest {
  private final ChatRequest chatRequest; private final Map<String, Object> context;
  public ChatClientRequest(ChatRequest chatRequest, Map<String, Object> context) { this.chatRequest = chatRequest; this.context = context; }
  public ChatRequest chatRequest() { return chatRequest; }
  public Map<String, Object> context() { return context; }
}
