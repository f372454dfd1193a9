// Stand-in for the AI framework's call advisor chain (kd.ai.nova): the rest of the chain, callable again.
package kd.ai.nova.chat.advisor.api;
import kd.ai.nova.chat.*;
public interface CallAdvisorChain { ChatClientResponse nextCall(ChatClientRequest request); }
