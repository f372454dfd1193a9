/*
 * Pushes tool output verbatim as a chat message to a configurable target area and then closes the
 * stream, but only after confirming the text parses as JSON. Null, empty or unparseable output is
 * logged at WARN with the target area, and nothing is pushed, including no stream-done signal.
 */
package kd.qmc.pqt.new8d.tool.processor;

import com.alibaba.fastjson.JSON;

import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.utils.MessageOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportOutputProcessor implements ToolOutputProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ReportOutputProcessor.class);
    private final String targetArea;

    public ReportOutputProcessor(String targetArea) {
        this.targetArea = targetArea;
    }

    @Override
    public void process(String toolOutput, CapabilityContext context) {
        // Empty output gets its own warning and return before any parse is attempted.
        if (toolOutput == null || toolOutput.isEmpty()) {
            logger.warn("Report output is null or empty, skipping push to target area: {}", targetArea);
            return;
        }
        // 校验 toolOutput 是合法 JSON，非 JSON 时跳过推送并打印 WARN
        try {
            // The return value is discarded; this call only tests validity.
            JSON.parseObject(toolOutput);
        } catch (Exception e) {
            logger.warn("Report output is not valid JSON, skipping push to target area: {}. Error: {}",
                    targetArea, e.getMessage());
            return;
        }
        // 以 chat 方式推送到 targetArea 指定的目标区域
        context.getMessagePusher().pushChat(
                toolOutput,
                0,
                MessageOptions.builder().targetArea(targetArea).build()
        );
        // 结束流式输出
        context.getMessagePusher().pushStreamDone();
    }
}
