/*
 * Assembles the D7 preventive-actions ReAct agent, wiring new interrupt, preventive-actions and
 * knowledge-base case query tools to the shared streaming chat model. An interruption hook and a
 * tool-call limit hook that ends with an error are attached, messages pass through the
 * deduplication interceptor, and the system prompt is fetched by its D7 prompt code.
 */
package kd.qmc.pqt.new8d.agent;

import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.agent.hook.InterruptionHook;
import kd.ai.nova.graph.agent.hook.toolcalllimit.ToolCallLimitHook;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.interceptor.MessageDeduplicationInterceptor;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;
import kd.qmc.pqt.new8d.tool.InterruptTool;
import kd.qmc.pqt.new8d.tool.KbCaseQueryTool;
import kd.qmc.pqt.new8d.tool.PreventiveActionsTools;

public class PreventiveActionsAgent {

    private final CompileConfig compileConfig;

    public PreventiveActionsAgent(CompileConfig compileConfig) {
        this.compileConfig = compileConfig;
    }

    public ReactAgent build() {
        InterruptTool interruptTool = new InterruptTool();
        PreventiveActionsTools preventiveActionsTools = new PreventiveActionsTools();
        KbCaseQueryTool kbCaseQueryTool = new KbCaseQueryTool();

        // The per-thread tool-call limit is parsed from the raw value of
        // EIGHTD_AI_REACT_TOOL_LIMIT, with 20 passed as the converter's default; the value is
        // taken once per build.
        ToolCallLimitHook toolCallLimitHook = ToolCallLimitHook.builder()
                .threadLimit(ConvertUtils.toInteger(
                        EightDAgentConfigService.getInstance().getRawConfigValue(
                                "EIGHTD_AI_REACT_TOOL_LIMIT"), 20))
                .exitBehavior(ToolCallLimitHook.ExitBehavior.ERROR)
                .build();

        InterruptionHook interruptionHook = InterruptionHook.builder().build();

        ReactAgent reactAgent = ReactAgent.builder()
                .streamingChatModel(ChatConfig.streamingChatModel())
                .name("D7PreventiveActionsAgent")
                .compileConfig(compileConfig)
                .modelInterceptor(new MessageDeduplicationInterceptor())
                .hooks(interruptionHook, toolCallLimitHook)
                .tools(ToolCallbacks.from(interruptTool, preventiveActionsTools, kbCaseQueryTool))
                .systemPrompt(PromptServiceImpl.getInstance().getSystemPrompt(PromptCode.D7_PREVENTIVE_ACTIONS_REACT))
                .build();

        // The agent can only exist after it receives its tools, so the interrupt tool gets its
        // reference to the agent here, after building.
        interruptTool.setReactAgent(reactAgent);
        return reactAgent;
    }
}
