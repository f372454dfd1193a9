/*
 * Streams the raw tool output as a text chunk through the message helper and then signals stream
 * end, the same two calls DefaultToolOutputProcessor makes.
 */
package kd.qmc.pqt.new8d.tool.processor;

import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.utils.MessageOptions;

/**
 * 详细打印工具输出处理器：以流式文本块的形式打印工具返回结果
 */
public class VerboseToolOutputProcessor implements ToolOutputProcessor {

    @Override
    public void process(String toolOutput, CapabilityContext context) {
        // 以流式文本块打印工具返回结果
        context.getMessageHelper().pushText(toolOutput, MessageOptions.streamChatOptions());
        // 标记流结束
        context.getMessagePusher().pushStreamDone();
    }

}
