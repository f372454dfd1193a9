/*
 * Base for the analysis tools. callAnalysis makes a streamed model call, using the system prompt
 * picked by a PromptCode and the input map serialized to JSON, and blocks until the stream ends to
 * return the joined text. Subclasses check that text with validateAndInterruptIfInvalid and, when
 * it parses, store it through savePartialData in the agent state map held by the ToolContext. The
 * class keeps no state of its own.
 */
package kd.qmc.pqt.new8d.tool;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.nova.core.tool.ToolContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.JsonRetryAdvisor;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;
import kd.qmc.pqt.new8d.utils.GuideTextHelper;

public abstract class AbstractAnalysisTools {

    private static final Log logger = LogFactory.getLog(AbstractAnalysisTools.class);

    /**
     * Keeps optional tool parameters from putting null values into the input map.
     */
    protected String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Execute LLM 流式分析调用，聚合全量结果后返回字符串。
     */
    protected String callAnalysis(Map<String, String> inputMessage, PromptCode promptCode) {
        String systemPrompt = PromptServiceImpl.getInstance().getSystemPrompt(promptCode);

        // Chunks are appended in arrival order. blockLast makes the call synchronous, so the
        // builder is complete before it is returned.
        StringBuilder fullResult = new StringBuilder();

        ChatConfig.chatClient()
                .request(ChatConfig.requestOptions())
                .advisors(new JsonRetryAdvisor(), new LoggingAdvisor())
                .user(SerializationUtils.toJsonString(inputMessage))
                .system(systemPrompt)
                .stream()
                .doOnNext(chatResponse -> {
                    String text = chatResponse.aiMessage().getText();
                    // Null or empty chunks are dropped; a stream with no text therefore yields "".
                    if (text != null && !text.isEmpty()) {
                        fullResult.append(text);
                    }
                }).blockLast();

        return fullResult.toString();
    }

    /**
     * Validate JSON; on failure stream an error guide text to the user.
     *
     * @return true 格式正确，false 格式异常需重试
     */
    protected boolean validateAndInterruptIfInvalid(String result, ToolContext toolContext) {
        try {
            // Parsing serves only as a check; any exception or a null result counts as invalid.
            if (JSONObject.parseObject(result) == null) {
                throw new IllegalArgumentException("empty analysis result");
            }
            return true;
        } catch (Exception e) {
            logger.warn("Analysis tool returned invalid JSON, will retry: {}", e.getMessage());
            String errorGuide = ResManager.loadKDString(
                    "⚠ 分析服务返回数据格式异常，正在自动重试...",
                    "AbstractAnalysisTools_0", "qmc-pqt-8dcore");
            // The user sees a retry notice; the caller decides what to return to the agent.
            GuideTextHelper.stream(errorGuide, toolContext);
            return false;
        }
    }

    /**
     * Save the parsed JSON result to the agent state under the given key.
     */
    protected void savePartialData(String fullResult, String stateKey, ToolContext toolContext) {
        // Without a context there is nowhere to save, so the call does nothing.
        if (toolContext == null) {
            return;
        }
        try {
            JSONObject json = JSONObject.parseObject(fullResult);
            // A null or empty object is not stored, and any earlier value under the key stays.
            if (json == null || json.isEmpty()) {
                return;
            }

            // The writable state map is read under _AGENT_STATE_FOR_UPDATE_. If it is absent
            // nothing is saved; otherwise each successful call overwrites the key.
            Map<String, Object> updatedState = (Map<String, Object>) toolContext.get("_AGENT_STATE_FOR_UPDATE_");
            if (updatedState != null) {
                // 保存完整JSON对象
                updatedState.put(stateKey, json);
            }
        } catch (Exception e) {
            // Parse and cast failures are logged and swallowed, so saving never fails the tool
            // call.
            logger.warn("Failed to save partial data to {}: {}", stateKey, e.getMessage());
        }
    }
}
