/*
 * Filters the message list of a model request before passing it on. System and agent instruction
 * messages are kept only at the first occurrence of their text. A user message directly followed
 * by an instruction message is handled the same way. AI messages with neither tool calls nor
 * visible text are removed, and every other message keeps its place in order. The surviving list
 * goes into a new request built from the original's other fields, and the next handler's response
 * is returned unchanged.
 */
package kd.qmc.pqt.new8d.interceptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.SystemMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.graph.agent.interceptor.ModelCallHandler;
import kd.ai.nova.graph.agent.interceptor.ModelInterceptor;
import kd.ai.nova.graph.agent.interceptor.ModelRequest;
import kd.ai.nova.graph.agent.interceptor.ModelResponse;
import kd.ai.nova.graph.serializer.AgentInstructionMessage;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 消除人类重复消息和AI应答为空的中间重新请求消息
 */
public class MessageDeduplicationInterceptor extends ModelInterceptor {


    @Override
    public ModelResponse interceptModel(ModelRequest modelRequest, ModelCallHandler modelCallHandler) {
        // 获取原始消息列表
        List<ChatMessage> messages = modelRequest.getMessages();
        
        // With zero or one message there is nothing to filter, so the original request is
        // forwarded without building a new one.
        if (messages == null || messages.size() <= 1) {
            return modelCallHandler.call(modelRequest);
        }
        
        // 创建有序删重消息列表

        List<ChatMessage> dedupedMessages = new ArrayList<>(10);
        // One set serves system, instruction and user messages alike, so a user message is also
        // dropped when its text matches an earlier system or instruction message.
        LinkedHashSet<String> seenContents = new LinkedHashSet<>(16);
        
        // 遍历消息列表，删除重复消息
        int messagesSize = messages.size();
        for (int i=0;i<messagesSize;i++){
            ChatMessage msg = messages.get(i);
            
            if (msg instanceof SystemMessage) {
                // SystemMessage按内容去重，只保留第一个
                if (seenContents.add(msg.text())) {
                    dedupedMessages.add(msg);
                }
            } else if (msg instanceof AgentInstructionMessage) {
                if (seenContents.add(msg.text())) {
                    dedupedMessages.add(msg);
                }
            } else if (msg instanceof UserMessage) {
                // A user message counts as a repeat only when an instruction message follows it.
                // In [User "a", Instr "x", User "a", Instr "x"] only the first two survive. A user
                // message without a following instruction is always kept and is never recorded in
                // the set.
                if (i < (messagesSize-1) && messages.get(i+1) instanceof AgentInstructionMessage ) {
                    // 只保留第一个
                    if (seenContents.add(msg.text())) {
                        dedupedMessages.add(msg);
                    }
                } else {
                    dedupedMessages.add(msg);
                }

            } else if (msg instanceof AiMessage) {
                // AiMessage包含工具调用或非空内容时保留
                AiMessage aiMessage = (AiMessage) msg;
                // An AI message is dropped only when it has no tool calls and its text is null,
                // empty or whitespace.
                if (aiMessage.hasToolCalls() || StringUtils.isNotBlank(aiMessage.text())) {
                    dedupedMessages.add(msg);
                }
            } else {
                // 其他类型的消息直接保留
                dedupedMessages.add(msg);
            }
        }

        // 构建新的ModelRequest

        ModelRequest newRequest = ModelRequest.builder()
            .dynamicToolCallbacks(modelRequest.getDynamicToolCallbacks())
            .systemMessage(modelRequest.getSystemMessage())
            .toolCallbacks(modelRequest.getToolCallbacks())
            .options(modelRequest.getOptions())
            .context(modelRequest.getContext())
            .state( modelRequest.getState())
            .tools(modelRequest.getTools())
            .messages(dedupedMessages)
            .build();
        

        // 调用下一个handler处理去重后的请求
        return  modelCallHandler.call(newRequest);
         
    }

    @Override
    public String getName() {
        return "MessageDeduplicationInterceptor";
    }
}
