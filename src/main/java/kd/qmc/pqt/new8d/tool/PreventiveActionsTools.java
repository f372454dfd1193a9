/*
 * Runs the D7 preventive-action analysis as an agent tool. It first streams the guide text to the
 * user, then reads the earlier report stages from the shared agent state: d2 problem, d4 root
 * cause, d5 corrective actions and d6 verification, along with the D7 knowledge case. It adds the
 * caller's prior result and supplement and sends everything to the analysis service under the D7
 * prompt code. If the output fails validation, a retry instruction is returned instead; otherwise
 * the output is handed to savePartialData under "d7_data" and returned as-is.
 */
package kd.qmc.pqt.new8d.tool;

import java.util.AbstractMap;
import java.util.Map;

import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolMemoryId;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.util.Jdk8Compatible;
import kd.qmc.pqt.new8d.graph.consts.StateConsts;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.utils.GuideTextHelper;

/**
 * 预防措施分析工具
 */
public class PreventiveActionsTools extends AbstractAnalysisTools {

    @Tool(name = "preventive_action_analysis", description = "preventive_action_analysis: Analyze root causes and corrective actions to generate systematic preventive action plans, outputting structured prevention measures with horizontal deployment and system reinforcement. Trigger condition: Called as the first step when entering the generate phase; called when re-analysis is needed after user supplements or modifies preventive action information. Behavior boundary: Only generates preventive action plans based on root causes and corrective actions, does not repeat root cause analysis; maximum 3 preventive actions. Returns a JSON object containing the structured prevention action list (prevention_actions array and attachments).")
    public String analyzePreventiveActions(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Prior analysis results from historical conclusions or intermediate data, used for reference correction or analysis logic continuation", required = false) String priorAnalysisResult,
            @ToolParam(description = "User-supplied content including action modifications, information supplements, and intent clarifications, highest priority", required = false) String userSupplement,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guideText, toolContext);

        // 参数组装
        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");
        // A stage missing from state reads as "{}", and a missing knowledge case reads as "", so
        // every key is always present in the prompt map. For example, with no d6_data yet,
        // verification_result is "{}" rather than absent.
        Map<String, String> params = Jdk8Compatible.Map.ofEntries(
            new AbstractMap.SimpleEntry<>("problem_desc", overAllState.value("d2_data", "{}")),
            new AbstractMap.SimpleEntry<>("root_cause", overAllState.value("d4_data", "{}")),
            new AbstractMap.SimpleEntry<>("corrective_actions", String.valueOf(overAllState.value("d5_data", (Object) "{}"))),
            new AbstractMap.SimpleEntry<>("verification_result", overAllState.value("d6_data", "{}")),
            new AbstractMap.SimpleEntry<>("knowledge_reference_case", overAllState.value(StateConsts.kbCaseReferenceKey("D7"), "")),
            new AbstractMap.SimpleEntry<>("prior_analysis_result", nullToEmpty(priorAnalysisResult)),
            new AbstractMap.SimpleEntry<>("user_supplement", nullToEmpty(userSupplement))
        );

        // 调用分析服务
        String result = callAnalysis(params, PromptCode.D7_PREVENTIVE_ACTIONS_TOOL);

        // 校验结果，非法 JSON 时返回提示给 AI 重试
        if (!validateAndInterruptIfInvalid(result, toolContext)) {
            // This message goes back to the model in place of the raw output so the agent can call
            // the tool again. On this path savePartialData is never reached, so nothing is handed
            // over for "d7_data".
            return "Tool call failed: returned invalid JSON. Please retry by calling this tool again with the same parameters.";
        }

        // 保存增量数据
        savePartialData(result, "d7_data", toolContext);

        // Returns the same string that was just passed to savePartialData, so what the agent sees
        // matches what was handed over for saving.
        return result;
    }
}
