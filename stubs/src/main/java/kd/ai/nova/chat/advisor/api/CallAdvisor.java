// Stand-in for the AI framework's call advisor (kd.ai.nova).
package kd.ai.nova.chat.advisor.api;
import kd.ai.nova.chat.*;
public interface CallAdvisor extends Advisor { ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain); }
