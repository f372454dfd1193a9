/*
 * Four agent tools for the D4 root-cause stage: risk-point analysis, 5Why, fishbone and fault-tree
 * analysis. Each follows the same sequence. It streams the guide text, reads earlier stage data
 * and the D4 knowledge case from the shared agent state, and passes the assembled map to the
 * analysis service with its own prompt code. It then validates the result and, only when the
 * result is valid, hands it to savePartialData and returns it. All four write to the same
 * "d4_data" key, so every call feeds one stored record. A missing state value defaults to "{}" for
 * stage data and "" for the knowledge case.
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
 * 根本原因分析工具
 * 包含风险分析、5Why分析、鱼骨图分析、故障树分析
 */
public class RootCauseAnalysisTools extends AbstractAnalysisTools {

    /**
     * Risk-point analysis is the only tool here that reads the process route from
     * "d3_process_route_data". Like the fishbone and fault-tree tools, it falls back to "process"
     * when analysisDirection is null, so a call without a direction uses the production-process
     * dimension set.
     */
    @Tool(name = "risk_analysis", description = "risk_analysis: Analyze risk points based on process route and risk direction, identifying high-risk processes in production or root causes across six dimensions in R&D design, outputting a structured risk point list. Trigger: Called as the first analysis tool in S1 phase; called when re-analysis is needed after user supplements or modifies risk information. Boundary: Only analyzes risk points and processes, does not output 5Why deep analysis; risk direction is determined by the analysisDirection parameter (process/design). Returns: JSON object containing a structured risk point list (process_route with steps and high_risk_steps).")
    public String analyzeRiskPoints(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Risk analysis direction: process (production process) or design (R&D design), used to match the analysis dimension system") String analysisDirection,
            @ToolParam(description = "User-supplied supplementary content including cause corrections, information supplements, and intent clarifications, with highest priority", required = false) String userInput,
            @ToolParam(description = "Prior analysis results from historical conclusions or intermediate data, used for reference correction or analysis logic continuation", required = false) String priorAnalysisResult,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guideText, toolContext);

        // 参数组装
        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");
        // If neither d2_data nor d3_process_route_data has been stored yet, both values are "{}".
        // For the direction, "design" passes through unchanged and null becomes "process", but an
        // empty string is not null and is passed on as "".
        Map<String, String> params = Jdk8Compatible.Map.ofEntries(
            new AbstractMap.SimpleEntry<>("problem_desc", overAllState.value("d2_data", "{}")),
            new AbstractMap.SimpleEntry<>("process_route_data", String.valueOf(overAllState.value("d3_process_route_data", (Object) "{}"))),
            new AbstractMap.SimpleEntry<>("risk_analysis_direction", analysisDirection != null ? analysisDirection : "process"),
            new AbstractMap.SimpleEntry<>("user_supplement", nullToEmpty(userInput)),
            new AbstractMap.SimpleEntry<>("prior_analysis_result", nullToEmpty(priorAnalysisResult)),
            new AbstractMap.SimpleEntry<>("knowledge_reference_case", overAllState.value(StateConsts.kbCaseReferenceKey("D4"), ""))
        );

        // 调用分析服务
        String result = callAnalysis(params, PromptCode.D4_RISK_CHECKPOINTS_TOOL);

        // 校验结果，非法 JSON 时返回提示给 AI 重试
        if (!validateAndInterruptIfInvalid(result, toolContext)) {
            // Invalid output is never handed to savePartialData. The fixed message asks the model
            // to repeat the call unchanged, so each retry runs the full analysis again.
            return "Tool call failed: returned invalid JSON. Please retry by calling this tool again with the same parameters.";
        }

        // 保存增量数据
        savePartialData(result, "d4_data", toolContext);

        // Returns the same string that was just handed to savePartialData under "d4_data".
        return result;
    }

    /**
     * 5Why starts from the rootCauses argument instead of stored stage data. It reads neither
     * d2_data nor the process route, only the D4 knowledge case, so its input is whatever the
     * model passes in.
     */
    @Tool(name = "five_why_analysis", description = "five_why_analysis: Perform structured 5Why analysis based on input root causes, outputting occurrence causes (5 layers), escape causes (3 layers), systemic causes (1 layer), and root cause summary. Trigger: Called in S2 phase after user confirms risk points; called when re-analysis is needed after user supplements or modifies root cause information. Boundary: Uses rootCauses as analysis starting point, does not repeat risk point identification; analysis depth is fixed at 5-3-1 layer structure. Returns: JSON object containing structured 5Why analysis (five_why with occurrence_causes, escape_causes, system_failure_cause, and root_cause_summary).")
    public String analyzeFiveWhys(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Possible root causes, one or more root cause descriptions serving as the starting point for 5Why analysis") String rootCauses,
            @ToolParam(description = "User-supplied supplementary content including cause corrections, information supplements, and intent clarifications, with highest priority", required = false) String userInput,
            @ToolParam(description = "Prior analysis results from historical conclusions or intermediate data, used for reference correction or analysis logic continuation", required = false) String priorAnalysisResult,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guideText, toolContext);

        // 参数组装
        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");
        // rootCauses has no required=false flag, yet it still goes through nullToEmpty in the same
        // way as the optional arguments.
        Map<String, String> params = Jdk8Compatible.Map.ofEntries(
            new AbstractMap.SimpleEntry<>("possible_root_causes", nullToEmpty(rootCauses)),
            new AbstractMap.SimpleEntry<>("user_supplement", nullToEmpty(userInput)),
            new AbstractMap.SimpleEntry<>("prior_analysis_result", nullToEmpty(priorAnalysisResult)),
            new AbstractMap.SimpleEntry<>("knowledge_reference_case", overAllState.value(StateConsts.kbCaseReferenceKey("D4"), ""))
        );

        // 调用分析服务
        String result = callAnalysis(params, PromptCode.D4_FIVE_WHY_TOOL);

        // 校验结果，非法 JSON 时返回提示给 AI 重试
        if (!validateAndInterruptIfInvalid(result, toolContext)) {
            // This is the same failure path as the risk tool: savePartialData is only reached when
            // the output is valid.
            return "Tool call failed: returned invalid JSON. Please retry by calling this tool again with the same parameters.";
        }

        // 保存增量数据
        savePartialData(result, "d4_data", toolContext);

        return result;
    }

    /**
     * Fishbone analysis reads the problem description and direction but not the process route, and
     * it selects its own prompt code. When analysisDirection is null, the dimension set falls back
     * to "process".
     */
    @Tool(name = "fishbone_analysis", description = "fishbone_analysis: Perform multi-dimensional root cause analysis based on problem description and risk direction, constructing a fishbone diagram according to the six-dimension system of manufacturing or R&D design, outputting a structured cause tree. Trigger: Called when user actively selects fishbone analysis in S5 phase; called when re-analysis is needed after user supplements information. Boundary: Dimension system is determined by analysisDirection parameter, does not repeat existing 5Why conclusions; optional tool, only called when user selects it. Returns: JSON object containing a structured fishbone diagram (fishbone with hierarchical cause tree).")
    public String analyzeFishboneDiagram(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Risk analysis direction: process (production process) or design (R&D design), used to match the analysis dimension system") String analysisDirection,
            @ToolParam(description = "User-supplied supplementary content including cause corrections, information supplements, and intent clarifications, with highest priority", required = false) String userInput,
            @ToolParam(description = "Prior analysis results from historical conclusions or intermediate data, used for reference correction or analysis logic continuation", required = false) String priorAnalysisResult,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guideText, toolContext);

        // 参数组装
        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");
        // This parameter map is identical to the fault-tree tool's map; only the prompt code
        // passed to callAnalysis differs. Changing one map without the other would give the two
        // optional analyses different inputs.
        Map<String, String> params = Jdk8Compatible.Map.ofEntries(
            new AbstractMap.SimpleEntry<>("problem_desc", overAllState.value("d2_data", "{}")),
            new AbstractMap.SimpleEntry<>("risk_analysis_direction", analysisDirection != null ? analysisDirection : "process"),
            new AbstractMap.SimpleEntry<>("user_supplement", nullToEmpty(userInput)),
            new AbstractMap.SimpleEntry<>("prior_analysis_result", nullToEmpty(priorAnalysisResult)),
            new AbstractMap.SimpleEntry<>("knowledge_reference_case", overAllState.value(StateConsts.kbCaseReferenceKey("D4"), ""))
        );

        // 调用分析服务
        String result = callAnalysis(params, PromptCode.D4_FISHBONE_TOOL);

        // 校验结果，非法 JSON 时返回提示给 AI 重试
        if (!validateAndInterruptIfInvalid(result, toolContext)) {
            // Invalid fishbone output is replaced by the retry message, so nothing for it is
            // handed to savePartialData.
            return "Tool call failed: returned invalid JSON. Please retry by calling this tool again with the same parameters.";
        }

        // 保存增量数据
        savePartialData(result, "d4_data", toolContext);

        return result;
    }

    /**
     * Fault-tree analysis takes the same inputs as fishbone analysis; the only difference is the
     * D4_FTA_TOOL prompt code selected for the analysis service.
     */
    @Tool(name = "fault_tree_analysis", description = "fault_tree_analysis: Perform fault tree analysis (FTA) based on problem description, deducing from top event through logic gates to basic events, outputting a structured fault tree with probability assessment. Trigger: Called when user actively selects FTA analysis in S5 phase; called when re-analysis is needed after user supplements information. Boundary: Uses logic gate deduction as analysis framework, does not repeat fishbone analysis results; optional tool, only called when user selects it. Returns: JSON object containing a structured fault tree (top_event and tree with logic gate hierarchy).")
    public String analyzeFaultTree(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Risk analysis direction: process (production process) or design (R&D design), used to match the analysis dimension system") String analysisDirection,
            @ToolParam(description = "User-supplied supplementary content including cause corrections, information supplements, and intent clarifications, with highest priority", required = false) String userInput,
            @ToolParam(description = "Prior analysis results from historical conclusions or intermediate data, used for reference correction or analysis logic continuation", required = false) String priorAnalysisResult,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guideText, toolContext);

        // 参数组装
        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");
        // The knowledge case key is built with "D4" here, as in the other root-cause tools, while
        // the preventive tool uses "D7". Each stage therefore reads the reference case stored
        // under its own stage key.
        Map<String, String> params = Jdk8Compatible.Map.ofEntries(
            new AbstractMap.SimpleEntry<>("problem_desc", overAllState.value("d2_data", "{}")),
            new AbstractMap.SimpleEntry<>("risk_analysis_direction", analysisDirection != null ? analysisDirection : "process"),
            new AbstractMap.SimpleEntry<>("user_supplement", nullToEmpty(userInput)),
            new AbstractMap.SimpleEntry<>("prior_analysis_result", nullToEmpty(priorAnalysisResult)),
            new AbstractMap.SimpleEntry<>("knowledge_reference_case", overAllState.value(StateConsts.kbCaseReferenceKey("D4"), ""))
        );

        // 调用分析服务
        String result = callAnalysis(params, PromptCode.D4_FTA_TOOL);

        // 校验结果，非法 JSON 时返回提示给 AI 重试
        if (!validateAndInterruptIfInvalid(result, toolContext)) {
            // This failure path matches the other three tools: nothing reaches savePartialData,
            // and the model is asked to retry with the same parameters.
            return "Tool call failed: returned invalid JSON. Please retry by calling this tool again with the same parameters.";
        }

        // 保存增量数据
        savePartialData(result, "d4_data", toolContext);

        // Returns the string unchanged after handing it to savePartialData under the shared
        // "d4_data" key.
        return result;
    }
}
