/*
 * Agent tool that pauses graph execution for human input. humanFeedback streams the guide text and
 * returns at once in one_step mode. Otherwise it pushes the recommended questions through an SSE
 * pusher built from the agent state, then calls interrupt on the injected ReactAgent with the run
 * config from the ToolContext. setReactAgent must be called before the tool runs, or the interrupt
 * is skipped and a warning text is returned. Push failures are only logged and never prevent the
 * interrupt.
 */
package kd.qmc.pqt.new8d.tool;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolMemoryId;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.utils.GuideTextHelper;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 人工反馈工具 - 供 ReactAgent 调用的中断工具。
 *
 * <p>注入 ReactAgent 引用后，当 LLM 调用本工具时会触发图的中断，执行暂停等待人工输入。
 * one_step 模式下不中断，直接自动确认。
 *
 */
public class InterruptTool {

    private static final Log logger = LogFactory.getLog(InterruptTool.class);

    /**
     * Set after construction through setReactAgent; while it is null the tool cannot interrupt.
     */
    private ReactAgent reactAgent;

    public void setReactAgent(ReactAgent reactAgent) {
        this.reactAgent = reactAgent;
    }

    @Tool(
        name = "human_feedback",
        description = "human_feedback: Interrupt the current execution flow and request human feedback, " +
                "automatically resuming after the user responds. " +
                "Trigger condition: Must be called after other tools return (except for final summary); " +
                "called when user confirmation or supplementary information is needed. " +
                "Behavior boundary: Only responsible for triggering the interrupt and pushing recommend questions, " +
                "does not undertake information display responsibilities. " +
                "Result: Returns an interrupt-waiting identifier; guide text is displayed via streaming push, " +
                "recommend questions are pushed to the frontend recommend-question area via SSE."
    )
    public String humanFeedback(
            @ToolParam(description = "Guide text content, visible text displayed to the user, e.g., confirmation prompt or follow-up prompt") String guideText,
            @ToolParam(description = "Recommend questions related to the guide text, in JSON array string format, e.g.: [\"question1\", \"question2\"]") String recommendQuestions,
            @ToolMemoryId ToolContext toolContext) {

        // Guide text is streamed in every mode, before the one_step check.
        GuideTextHelper.stream(guideText, toolContext);

        // In one_step mode no questions are pushed and no interrupt happens; the returned text
        // tells the agent to continue.
        if (isOneStepMode(toolContext)) {
            logger.info("[InterruptTool] one_step 模式，跳过中断，自动确认");
            return "one_step mode: auto-confirmed, continue execution";
        }

        // Questions are pushed before the interrupt, so they reach the frontend before execution
        // pauses.
        pushRecommendQuestions(recommendQuestions, toolContext);

        // Returns a localized warning as the tool result instead of throwing, so the agent keeps
        // running.
        if (reactAgent == null) {
            // 保底：Agent 引用未注入时不中断，直接返回
            return ResManager.loadKDString(
                    "[警告] Agent 引用未初始化，无法触发中断，继续执行。",
                    "InterruptTool_0", "qmc-pqt-8dcore");
        }

        // The run config taken from the context identifies which execution the agent interrupts.
        RunnableConfig config = (RunnableConfig) toolContext.get("_AGENT_CONFIG_");
        reactAgent.interrupt(config);

        return "interrupted, awaiting human feedback";
    }

    /**
     * 推送推荐问题到前端
     * <p>解析 JSON 数组格式的推荐问题列表，通过 SSE 推送给前端</p>
     *
     * @param recommendQuestions 推荐问题，JSON数组格式
     * @param toolContext        工具上下文
     */
    private void pushRecommendQuestions(String recommendQuestions, ToolContext toolContext) {
        // Null or blank input means nothing is pushed.
        if (recommendQuestions == null || recommendQuestions.trim().isEmpty()) {
            return;
        }

        try {
            // 解析 JSON 数组字符串为 List<String>
            List<String> questionList = JSON.parseArray(recommendQuestions, String.class);
            if (questionList == null || questionList.isEmpty()) {
                logger.debug("InterruptTool: recommend questions list is empty, skip pushing");
                return;
            }

            // 从 ToolContext 获取 MessagePusher
            MessagePusher messagePusher = createMessagePusherFromContext(toolContext);
            if (messagePusher == null) {
                logger.warn("InterruptTool: cannot create message pusher, skip pushing recommend questions");
                return;
            }

            // 使用 pushChat 推送推荐问题
            MessageOptions feedbackMessageOptions = MessageOptions.recommendQuestionsOptions();
            // The original JSON array string is sent unchanged, with the options for the
            // recommend-question area.
            messagePusher.pushChat(recommendQuestions, 0, feedbackMessageOptions);

            // 发送 done 事件
            messagePusher.pushStreamDone();

            logger.info("InterruptTool: pushed {} recommend questions successfully", questionList.size());
        } catch (Exception e) {
            // Every failure in this method is caught here, including parse errors and a factory
            // result that is not an SseMessagePusher. Such a failure only skips the push.
            logger.warn("InterruptTool: failed to push recommend questions, error={}, errorType={}",
                e.getMessage(), e.getClass().getSimpleName());
        }
    }

    /**
     * 从 ToolContext 中的 State 获取 MessagePusher
     * <p>使用工厂方法创建消息推送器</p>
     * <p>并通过 sessionIdForPersistence 传递 sessionId 用于消息持久化</p>
     *
     * @param toolContext 工具上下文
     * @return MessagePusher 实例，如果获取失败返回 null
     */
    private MessagePusher createMessagePusherFromContext(ToolContext toolContext) {
        // Without an OverAllState there is no state map to build the pusher from, so null is
        // returned and the push is skipped.
        Object stateObj = toolContext.get("_AGENT_STATE_");
        if (!(stateObj instanceof OverAllState)) {
            logger.warn("InterruptTool: _AGENT_STATE_ is not OverAllState, cannot create pusher");
            return null;
        }

        OverAllState state = (OverAllState) stateObj;
        Map<String, Object> stateMap = state.data();

        // 使用工厂方法创建消息推送器
        SseMessagePusher pusher = (SseMessagePusher) MessagePusherFactory.createMessagePusher(stateMap);
        if (pusher == null) {
            logger.warn("InterruptTool: cannot create message pusher, check message pusher factory configuration");
            return null;
        }

        // 从 state 获取 sessionId 并设置到 pusher 中（用于消息持久化）
        Object sessionIdObj = stateMap.get("sessionId");
        // sessionId is accepted as a Long or as any value whose text parses as a long, e.g.
        // Integer 42 or "42". An unparseable value is logged, and the pusher is still returned
        // without a session id.
        if (sessionIdObj instanceof Long) {
            pusher.sessionIdForPersistence((Long) sessionIdObj);
        } else if (sessionIdObj != null) {
            // 如果是其他类型，尝试转换
            try {
                long sessionId = Long.parseLong(sessionIdObj.toString());
                pusher.sessionIdForPersistence(sessionId);
            } catch (NumberFormatException e) {
                logger.warn("InterruptTool: failed to parse sessionId={}", sessionIdObj);
            }
        }

        return pusher;
    }

    /**
     * Any failure while reading the state counts as not one_step, so the tool falls back to the
     * interrupt path.
     */
    private boolean isOneStepMode(ToolContext toolContext) {
        try {
            Object stateObj = toolContext.get("_AGENT_STATE_");
            if (stateObj instanceof OverAllState) {
                OverAllState state = (OverAllState) stateObj;
                // A mode value that is not a String throws on the cast; the catch below then
                // yields false.
                String mode = state.value("kb_analysis_mode", "");
                return "one_step".equals(mode);
            }
        } catch (Exception e) {
            logger.warn("[InterruptTool] 检查 one_step 模式异常", e);
        }
        return false;
    }
}
