/*
 * Returns the 8D report content already generated for a chat session so the AI can read it. The
 * "allStep" script returns every step's data. Any other script returns the single step named by
 * "step", which defaults to 1. Both paths report "data", "hasData" and an empty "message".
 */
package kd.qmc.pqt.core.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.helper.EightDReportHelper;

/**
 * 查询8d工单下的已生成数据(给ai)
 */
public class QueryReportDataAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(QueryReportDataAction.class);

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {

        // The full input is logged before validation, so even rejected calls are recorded.
        logger.info("map : {}",JSONObject.toJSONString(inputParam));

        if (ObjectUtils.isEmpty(inputParam) || StringUtils.isEmpty(script)) {
            logger.warn("【QueryReportDataAction】Input parameters are null");
            return inputParam;
        }

        String chatSessionId = inputParam.get("chatSessionId");
        // 空跳过
        if (StringUtils.isEmpty(chatSessionId)) {
            logger.warn("【invokeAction】Required chatSessionId  are empty", chatSessionId);
            return inputParam;
        }

        Map<String, String> mapOutput = new HashMap<>(3);
        // "allStep" ignores the "step" parameter completely.
        if ("allStep".equals(script)) {
            String stepJsonData = EightDReportHelper.getAllStepReportData(chatSessionId);
            mapOutput.put("data", stepJsonData);
            mapOutput.put("hasData", String.valueOf(kd.bos.util.StringUtils.isNotEmpty(stepJsonData)));
            mapOutput.put("message", "");
            return mapOutput;
        }

        // 默认8d第一步
        String step = inputParam.getOrDefault("step", "1");
        // A non-numeric step such as "x" falls back to 1, the same rule AppendAttachmentViewAction
        // uses.
        int stepIndex;
        try {
            stepIndex = Integer.parseInt(step);
        } catch (NumberFormatException e) {
            stepIndex = 1;
        }

        String stepJsonData = EightDReportHelper.getStepReportData(chatSessionId, stepIndex);
        mapOutput.put("data", stepJsonData);
        // An empty or null string from the helper gives hasData "false".
        mapOutput.put("hasData", String.valueOf(kd.bos.util.StringUtils.isNotEmpty(stepJsonData)));
        mapOutput.put("message", "");
        return mapOutput;
    }
}
