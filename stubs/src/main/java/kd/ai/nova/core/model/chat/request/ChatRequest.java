// Stand-in for the AI framework's chat request (kd.ai.nova): the prompt's messages, a mutable list.
package kd.ai.nova.core.model.chat.request;
import java.util.ArrayList; import java.util.List; import kd.ai.nova.core.data.message.ChatMessage;
public class ChatRequest {
  private final List<ChatMessage> messages;
  public ChatRequest(List<? extends ChatMessage> messages) { this.messages = new ArrayList<>(messages); }
  public List<ChatMessage> messages() { return messages; }
}
