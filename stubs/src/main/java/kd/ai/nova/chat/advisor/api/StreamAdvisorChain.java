// Stand-in for the AI framework's streaming advisor chain (kd.ai.nova): the rest of the chain.
package kd.ai.nova.chat.advisor.api;
import kd.ai.nova.chat.*; import reactor.core.publisher.Flux;
public interface StreamAdvisorChain { Flux<ChatClientResponse> nextStream(ChatClientRequest request); }
