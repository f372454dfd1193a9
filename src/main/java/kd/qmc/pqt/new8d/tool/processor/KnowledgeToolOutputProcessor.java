/*
 * Splits a knowledge tool's JSON reply into two channels: the summary goes out as a think block
 * and the data string goes to the fixed knowledge reference area. Output that cannot be parsed
 * raises AIDataParseException carrying the raw text. Unlike the other processors here, it never
 * sends a stream-done signal.
 */
package kd.qmc.pqt.new8d.tool.processor;

import com.alibaba.fastjson.JSONObject;

import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.utils.MessageOptions;

/**
 * 知识库工具输出处理器：
 * 1. 将 summary 推送为思考块
 * 2. 将 data 推送到知识详情区域 8d_knowledge_ref
 *
 * <p>工具输出的 JSON 结构: {"summary": "...", "data": "..."}
 */
public class KnowledgeToolOutputProcessor implements ToolOutputProcessor {

    private static final String TARGET_AREA = "8d_knowledge_ref";

    @Override
    public void process(String toolOutput, CapabilityContext context) {
        JSONObject json;
        try {
            json = JSONObject.parseObject(toolOutput);
            if (json == null) {
                throw new IllegalArgumentException("Knowledge tool response is empty");
            }
        } catch (Exception e) {
            throw new AIDataParseException(
                "Failed to parse knowledge tool response JSON",
                e, toolOutput, "toolResponse"
            );
        }

        // getString returns the value's toString for non-string values, so a nested data object is
        // pushed as its JSON text.
        String summary = json.getString("summary");
        String data = json.getString("data");

        // summary → 思考块（无 summary 时推送原始输出）
        context.getMessageHelper().pushThink(summary != null ? summary : toolOutput);

        // data → 知识详情区域
        if (data != null) {
            context.getMessagePusher().pushChat(
                data,
                0,
                MessageOptions.builder().targetArea(TARGET_AREA).build()
            );
        }
    }

}
