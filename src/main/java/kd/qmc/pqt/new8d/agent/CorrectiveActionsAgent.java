/*
 * Assembles the D5 corrective-actions ReAct agent on the shared streaming chat model and the given
 * compile config. Each build call creates new tool instances: an interrupt tool, the
 * corrective-actions tools and the knowledge-base case query tool. A tool-call limit hook that
 * ends in an error, plus an interruption hook, are attached, and the system prompt is loaded by
 * its prompt code.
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
import kd.qmc.pqt.new8d.tool.CorrectiveActionsTools;
import kd.qmc.pqt.new8d.tool.InterruptTool;
import kd.qmc.pqt.new8d.tool.KbCaseQueryTool;

public class CorrectiveActionsAgent {

    private final CompileConfig compileConfig;

    public CorrectiveActionsAgent(CompileConfig compileConfig) {
        this.compileConfig = compileConfig;
    }

    public ReactAgent build() {
        InterruptTool interruptTool = new InterruptTool();
        CorrectiveActionsTools correctiveActionsTools = new CorrectiveActionsTools();
        KbCaseQueryTool kbCaseQueryTool = new KbCaseQueryTool();

        // The limit comes from the raw config value EIGHTD_AI_REACT_TOOL_LIMIT, with 20 given to
        // the converter as its default; it is read at build time, so a change affects only agents
        // built later.
        ToolCallLimitHook toolCallLimitHook = ToolCallLimitHook.builder()
                .threadLimit(ConvertUtils.toInteger(
                        EightDAgentConfigService.getInstance().getRawConfigValue(
                                "EIGHTD_AI_REACT_TOOL_LIMIT"), 20))
                .exitBehavior(ToolCallLimitHook.ExitBehavior.ERROR)
                .build();

        InterruptionHook interruptionHook = InterruptionHook.builder().build();

        ReactAgent reactAgent = ReactAgent.builder()
                .streamingChatModel(ChatConfig.streamingChatModel())
                .name("D5CorrectiveActionsAgent")
                .compileConfig(compileConfig)
                .modelInterceptor(new MessageDeduplicationInterceptor())
                .hooks(interruptionHook, toolCallLimitHook)
                .tools(ToolCallbacks.from(interruptTool, correctiveActionsTools, kbCaseQueryTool))
                .systemPrompt(PromptServiceImpl.getInstance().getSystemPrompt(PromptCode.D5_PERMANENT_CORRECTIVE_ACTIONS_REACT))
                .build();

        // The interrupt tool must be registered before the agent can be built, so its link back to
        // the agent is set afterwards; the tool is not linked until this line runs.
        interruptTool.setReactAgent(reactAgent);

        return reactAgent;
    }
}
