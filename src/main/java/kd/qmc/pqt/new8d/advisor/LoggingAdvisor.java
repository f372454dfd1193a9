/*
 * Advisor that hands call and stream requests straight to the next link of the chain without
 * changing or recording them.
 */
package kd.qmc.pqt.new8d.advisor;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.advisor.api.CallAdvisor;
import kd.ai.nova.chat.advisor.api.CallAdvisorChain;
import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

public class LoggingAdvisor implements CallAdvisor, StreamAdvisor {

    private static final Logger log = LoggerFactory.getLogger(LoggingAdvisor.class);

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        // 仅透传，不记录
        return chain.nextCall(request);
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
        // 仅透传，不记录
        return chain.nextStream(request);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Returns the largest int as this advisor's order value.
     */
    @Override
    public int getOrder() {
        return Integer.MAX_VALUE;
    }
}
