package kd.ai.nova.core.model.chat;
import java.util.List; import kd.ai.nova.core.data.message.ChatMessage; import kd.ai.nova.core.model.chat.response.ChatResponse; import reactor.core.publisher.Flux;
public interface StreamingChatModel { Flux<ChatResponse> stream(List<ChatMessage> messages); }
