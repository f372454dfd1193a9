/*
 * This is the fallback for any tool without a registered processor: it streams the raw output as a
 * text chunk through the message helper, then marks the stream done.
 */
package kd.qmc.pqt.new8d.tool.processor;

import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.utils.MessageOptions;

/**
 * 默认工具输出处理器：
 * 1. 以流式文本块输出工具结果
 * 2. 标记流结束
 */
public class DefaultToolOutputProcessor implements ToolOutputProcessor {

    @Override
    public void process(String toolOutput, CapabilityContext context) {
        // 输出文本块
        context.getMessageHelper().pushText(toolOutput, MessageOptions.streamChatOptions());
        // 输出流结束标志
        context.getMessagePusher().pushStreamDone();
    }

}
