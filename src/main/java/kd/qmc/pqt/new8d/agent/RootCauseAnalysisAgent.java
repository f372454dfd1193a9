/*
 * Assembles the D4 root-cause ReAct agent on the shared streaming chat model with new root-cause,
 * interrupt and knowledge-base case query tools. Like the other stage agents it gets an
 * interruption hook, an error-raising tool-call limit hook and the deduplication interceptor. It
 * also adds a hook that registers a merge key strategy for d4_data, and it loads its system prompt
 * by the D4 prompt code.
 */
package kd.qmc.pqt.new8d.agent;

import kd.ai.nova.core.tool.ToolCallbacks;
import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.agent.ReactAgent;
import kd.ai.nova.graph.agent.hook.InterruptionHook;
import kd.ai.nova.graph.agent.hook.toolcalllimit.ToolCallLimitHook;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.hook.AddKeyStrategyHook;
import kd.qmc.pqt.new8d.interceptor.MessageDeduplicationInterceptor;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;
import kd.qmc.pqt.new8d.tool.InterruptTool;
import kd.qmc.pqt.new8d.tool.KbCaseQueryTool;
import kd.qmc.pqt.new8d.tool.RootCauseAnalysisTools;

public class RootCauseAnalysisAgent {

    private final CompileConfig compileConfig;

    public RootCauseAnalysisAgent(CompileConfig compileConfig) {
        this.compileConfig = compileConfig;
    }

    public ReactAgent build() {
        RootCauseAnalysisTools rootCauseAnalysisTools = new RootCauseAnalysisTools();
        InterruptTool interruptTool = new InterruptTool();
        KbCaseQueryTool kbCaseQueryTool = new KbCaseQueryTool();

        // The limit is taken from EIGHTD_AI_REACT_TOOL_LIMIT when the agent is built, with 20
        // handed to the converter as its default.
        ToolCallLimitHook toolCallLimitHook = ToolCallLimitHook.builder()
                .threadLimit(ConvertUtils.toInteger(
                        EightDAgentConfigService.getInstance().getRawConfigValue(
                                "EIGHTD_AI_REACT_TOOL_LIMIT"), 20))
                .exitBehavior(ToolCallLimitHook.ExitBehavior.ERROR)
                .build();

        InterruptionHook interruptionHook = InterruptionHook.builder().build();

        // Registers KeyStrategy.MERGE for the state key d4_data; no other stage agent attaches
        // this hook.
        AddKeyStrategyHook addKeyStrategyHook = AddKeyStrategyHook.builder()
                .addKeyStrategy("d4_data", KeyStrategy.MERGE)
                .build();

        ReactAgent reactAgent = ReactAgent.builder()
                .streamingChatModel(ChatConfig.streamingChatModel())
                .name("D4RootCauseAgent")
                .compileConfig(compileConfig)
                .modelInterceptor(new MessageDeduplicationInterceptor())
                .hooks(interruptionHook, toolCallLimitHook, addKeyStrategyHook)
                .tools(ToolCallbacks.from(rootCauseAnalysisTools, interruptTool, kbCaseQueryTool))
                .systemPrompt(PromptServiceImpl.getInstance().getSystemPrompt(PromptCode.D4_ROOT_CAUSE_ANALYSIS_REACT))
                .build();

        // The interrupt tool is handed the finished agent only after building, since the agent has
        // to be built with the tool already in it.
        interruptTool.setReactAgent(reactAgent);

        return reactAgent;
    }
}
