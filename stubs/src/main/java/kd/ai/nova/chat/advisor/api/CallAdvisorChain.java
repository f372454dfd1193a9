package kd.ai.nova.chat.advisor.api;
import kd.ai.nova.chat.*;
public interface CallAdvisorChain { ChatClientResponse nextCall(ChatClientRequest request); }
