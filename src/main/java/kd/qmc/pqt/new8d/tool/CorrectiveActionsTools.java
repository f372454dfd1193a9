/*
 * Exposes D5 corrective-action analysis as an agent tool. It streams the guide text, then collects
 * the earlier phase results (d2, d4, d1) and the D5 knowledge-base case reference from the agent
 * state. It sends those, together with the optional prior result and user supplement, to
 * callAnalysis. Valid JSON is saved as d5_data and returned to the agent; invalid output returns a
 * retry instruction instead. Because the steps run stream, analyze, validate, then save, nothing
 * is stored when the model output fails to parse.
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

public class CorrectiveActionsTools extends AbstractAnalysisTools {

    @Tool(
        name = "corrective_actions_analysis",
        description = "corrective_actions_analysis: Analyze root causes to generate permanent corrective action plans, " +
                "outputting structured corrective measures with effectiveness/difficulty/cycle assessment. " +
                "Trigger condition: Called as the first step when entering D5 analysis phase; " +
                "called when re-analysis is needed after user supplements or modifies corrective action information. " +
                "Behavior boundary: Only generates corrective action plans based on root causes and historical knowledge base cases, " +
                "does not repeat root cause analysis; 5-8 measures by default. " +
                "Returns a JSON object containing the structured corrective action list (measures array and attachments)."
    )
    public String analyzeCorrectiveActions(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Prior analysis results from historical conclusions or intermediate data, used for reference correction or analysis logic continuation", required = false) String priorAnalysisResult,
            @ToolParam(description = "User-supplied content including action modifications, information supplements, and intent clarifications, highest priority", required = false) String userSupplement,
            @ToolMemoryId ToolContext toolContext) {

        // Streamed before the blocking model call, so the user sees it while the analysis runs.
        GuideTextHelper.stream(guideText, toolContext);

        // The state is required here; the calls below read from it directly.
        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");

        // The keys are the field names the D5 prompt receives. Missing phase data defaults to
        // "{}", and a missing knowledge-base reference defaults to "".
        Map<String, String> inputMessage = Jdk8Compatible.Map.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry<>("problem_desc", overAllState.value("d2_data", "{}")),
                new AbstractMap.SimpleEntry<>("root_cause", overAllState.value("d4_data", "{}")),
                new AbstractMap.SimpleEntry<>("available_team", String.valueOf(overAllState.value("d1_data", (Object) "{}"))),
                new AbstractMap.SimpleEntry<>("knowledge_reference_case", overAllState.value(StateConsts.kbCaseReferenceKey("D5"), "")),
                new AbstractMap.SimpleEntry<>("prior_analysis_result", nullToEmpty(priorAnalysisResult)),
                new AbstractMap.SimpleEntry<>("user_supplement", nullToEmpty(userSupplement))
        });

        String result = callAnalysis(inputMessage, PromptCode.D5_PERMANENT_CORRECTIVE_ACTIONS_TOOL);

        // On invalid JSON the agent gets an instruction to call again, and d5_data is left
        // unchanged.
        if (!validateAndInterruptIfInvalid(result, toolContext)) {
            return "Tool call failed: returned invalid JSON. Please retry by calling this tool again with the same parameters.";
        }

        // Stored as d5_data, so later steps that read the agent state can see this phase's result.
        savePartialData(result, "d5_data", toolContext);

        return result;
    }
}
