package kd.ai.nova.chat.advisor.api;
import kd.ai.nova.chat.*; import reactor.core.publisher.Flux;
public interface StreamAdvisorChain { Flux<ChatClientResponse> nextStream(ChatClientRequest request); }
