/*
 * Two agent tools for the D2 problem-description stage, each streaming its guide text before doing
 * any work. The first looks up ERP product master records by serial or batch number, scoped to the
 * current request's organisation, and returns the action's map serialized as JSON. The second
 * checks that the model's report parses as JSON and puts it into the agent's update map under
 * "d2_data", which the root-cause and preventive tools later read as the problem description.
 * Neither tool calls the analysis service.
 */
package kd.qmc.pqt.new8d.tool;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolMemoryId;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.qmc.pqt.core.action.QueryErpDataAction;
import kd.qmc.pqt.new8d.utils.GuideTextHelper;

/**
 * 问题描述工具
 */
public class ProblemDescriptionTools {

    @Tool(name = "query_product_info", description = "query_product_info: Query product information by serial number or batch number to obtain product code, product name, and other basic details. Trigger condition: Called when the user provides a serial number or batch number but the product code or product name is missing. Behavior boundary: Only supports query by serial number/batch number; results may contain 0, 1, or multiple records. Result description: Returns a JSON object containing data (matched record array), hasData (whether data exists), and message (error info).")
    public String queryProductInfo(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "Product serial number for querying product information", required = false) String serialNumber,
            @ToolParam(description = "Product batch number for querying product information", required = false) String batchNumber,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guideText, toolContext);

        // 查询并返回
        Map<String, String> result = queryProductInfoRecords(serialNumber, batchNumber);
        // The whole map returned by QueryErpDataAction is serialized, so every key the action
        // fills reaches the model.
        return SerializationUtils.toJsonString(result);
    }

    private Map<String, String> queryProductInfoRecords(String serialNumber, String batchNumber) {
        Map<String, String> queryParams = new HashMap<>(16);
        Map<String, Object> filterCondition = new HashMap<>(16);
        // Both keys are put even when a parameter was omitted, so an absent number enters the
        // filter as a null value rather than as a missing key.
        filterCondition.put("batchNumber", batchNumber);
        filterCondition.put("serialNumber", serialNumber);
        // The organisation comes from the current request rather than from a tool argument, so the
        // lookup is not chosen by the model. The id is sent as a decimal string, so for example
        // 100 becomes "100".
        queryParams.put("org_id", Long.toString(RequestContext.get().getOrgId()));
        queryParams.put("filter_condition", SerializationUtils.toJsonString(filterCondition));
        return new QueryErpDataAction().invokeAction("queryMaster", queryParams);
    }

    @Tool(name = "submit_problem_description", description = "submit_problem_description: Submit the problem description to the frontend display area for structured data presentation. Trigger condition: Called when report data extraction or update is completed after analysis, including both initial extraction and post-modification updates. Behavior boundary: jsonData must be a pure JSON object conforming to the report data structure definition. Result description: Returns the submitted JSON data as-is for frontend real-time rendering.")
    public String submitProblemDescription(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or confirmation prompts") String guidanceMessage,
            @ToolParam(description = "Complete report JSON object") String jsonData,
            @ToolMemoryId ToolContext toolContext) {

        // 流式引导展示
        GuideTextHelper.stream(guidanceMessage, toolContext);

        // 校验、保存并返回
        return doSubmitReport(jsonData, toolContext);
    }

    private String doSubmitReport(String jsonData, ToolContext toolContext) {
        try {
            // This parse only checks syntax. The parsed object is discarded, and the original
            // string is what gets stored and returned.
            JSON.parseObject(jsonData);
        } catch (Exception e) {
            // Any parse exception returns this text with the parser's message so the model can
            // correct the JSON and resubmit; the state map is not touched on this path.
            return "[ERROR] The jsonData parameter is not valid JSON format. Please check and fix the JSON syntax, then call this tool again. Detail: " + e.getMessage();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> updatedState = (Map<String, Object>) toolContext.get("_AGENT_STATE_FOR_UPDATE_");
        // Map.put replaces any earlier "d2_data", so each resubmission becomes the problem
        // description that later stages read.
        updatedState.put("d2_data", jsonData);

        return jsonData;
    }
}
