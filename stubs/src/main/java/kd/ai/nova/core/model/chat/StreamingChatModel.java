// Stand-in for the AI framework's streaming chat model (kd.ai.nova).
package kd.ai.nova.core.model.chat;
import java.util.List; import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.ToolCallback; import reactor.core.publisher.Flux;
public interface StreamingChatModel {
  Flux<ChatResponse> stream(List<ChatMessage> messages);
  /** Streams with the given tools offered. */
  Flux<ChatResponse> stream(List<ChatMessage> messages, List<ToolCallback> tools);
}
