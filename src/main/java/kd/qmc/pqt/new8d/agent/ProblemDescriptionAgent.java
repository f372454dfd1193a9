/*
 * Assembles the D2 problem-description ReAct agent from new problem-description, interrupt and
 * knowledge-base case query tools on the shared streaming chat model. Calls go through the
 * deduplication interceptor, an interruption hook and an error-raising tool-call limit hook are
 * attached, and the system prompt is loaded by its D2 prompt code.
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
import kd.qmc.pqt.new8d.tool.ProblemDescriptionTools;

public class ProblemDescriptionAgent {

    private final CompileConfig compileConfig;

    public ProblemDescriptionAgent(CompileConfig compileConfig) {
        this.compileConfig = compileConfig;
    }

    public ReactAgent build() {
        ProblemDescriptionTools problemDescriptionTools = new ProblemDescriptionTools();
        InterruptTool interruptTool = new InterruptTool();
        KbCaseQueryTool kbCaseQueryTool = new KbCaseQueryTool();

        // Reads EIGHTD_AI_REACT_TOOL_LIMIT at build time and converts it with 20 as the given
        // default; hitting the limit ends the run with an error, not a quiet stop.
        ToolCallLimitHook toolCallLimitHook = ToolCallLimitHook.builder()
                .threadLimit(ConvertUtils.toInteger(
                        EightDAgentConfigService.getInstance().getRawConfigValue(
                                "EIGHTD_AI_REACT_TOOL_LIMIT"), 20))
                .exitBehavior(ToolCallLimitHook.ExitBehavior.ERROR)
                .build();
        InterruptionHook interruptionHook = InterruptionHook.builder().build();

        ReactAgent reactAgent = ReactAgent.builder()
                .streamingChatModel(ChatConfig.streamingChatModel())
                .name("D2ProblemDescAgent")
                .compileConfig(compileConfig)
                .modelInterceptor(new MessageDeduplicationInterceptor())
                .hooks(interruptionHook, toolCallLimitHook)
                .tools(ToolCallbacks.from(interruptTool, problemDescriptionTools, kbCaseQueryTool))
                .systemPrompt(PromptServiceImpl.getInstance().getSystemPrompt(PromptCode.D2_STANDARDIZE_PROBLEM_DESC_REACT))
                .build();

        // Closes the loop between tool and agent: the agent needs the tool to be built, and the
        // tool needs the finished agent, so this setter must follow build().
        interruptTool.setReactAgent(reactAgent);

        return reactAgent;
    }
}
