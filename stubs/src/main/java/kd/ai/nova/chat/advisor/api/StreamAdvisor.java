// Stand-in for the AI framework's streaming advisor (kd.ai.nova).
package kd.ai.nova.chat.advisor.api;
import kd.ai.nova.chat.*; import reactor.core.publisher.Flux;
public interface StreamAdvisor extends Advisor { Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain); }
