/*
 * Checks that a tool's output is a non-empty JSON object before pushing it. Only then does it push
 * the raw string unchanged as a chat message to the canvas area given at construction, followed by
 * a stream-done signal. Null, empty or unparseable output ends the call with nothing pushed, so
 * the stream is not closed here in those cases.
 */
package kd.qmc.pqt.new8d.tool.processor;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.utils.MessageOptions;

/**
 * 分析型工具输出处理器：
 * 1. 校验 toolOutput 为合法 JSON，空/非法时跳过（非法时仅 WARN 日志）
 * 2. 以 chat 推送到目标区域 + pushStreamDone
 *
 * 与 {@link ReportOutputProcessor} 推送方式一致
 */
public class AnalysisToolOutputProcessor implements ToolOutputProcessor {

    private static final Log logger = LogFactory.getLog(AnalysisToolOutputProcessor.class);

    private final String targetArea;

    /**
     * @param targetArea 目标画布 area
     */
    public AnalysisToolOutputProcessor(String targetArea) {
        this.targetArea = targetArea;
    }

    @Override
    public void process(String toolOutput, CapabilityContext context) {
        try {
            // The parsed object is used only for this check; the original string is what gets
            // pushed, not a re-serialized form of it.
            JSONObject analysisResult = JSONObject.parseObject(toolOutput);
            if (analysisResult == null || analysisResult.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            logger.warn("AnalysisToolOutputProcessor: JSON parse failed, skip pushing. error={}", e.getMessage());
            return;
        }

        // 以 JSON 字符串推送到目标画布
        context.getMessagePusher().pushChat(
                toolOutput,
                0,
                MessageOptions.builder()
                        .targetArea(targetArea)
                        .build()
        );

        // 结束流式输出
        context.getMessagePusher().pushStreamDone();
    }
}
