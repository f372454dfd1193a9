/*
 * Loads the attachments stored for one 8D step of a chat session and hands them back to the AI
 * flow for preview. The step comes from the "step" input and falls back to 1. The file list and
 * the session id are passed to EightDFileHelper. The output holds the attachment count and the
 * attachments serialized as a JSON array.
 */
package kd.qmc.pqt.core.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.helper.EightDFileHelper;

/**
 * 读取8d工单/步骤下的附件，并预览(用于ai预览分发给ai的步骤)
 */
public class AppendAttachmentViewAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(AppendAttachmentViewAction.class);

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        // Invalid input is returned unchanged instead of producing an output map, so callers get
        // their own parameters back.
        if (ObjectUtils.isEmpty(inputParam) || StringUtils.isEmpty(script)) {
            logger.warn("【AppendAttachmentViewAction】Input parameters are null");
            return inputParam;
        }

        String chatSessionId = inputParam.get("chatSessionId");
        // 默认8d第一步
        String step = inputParam.getOrDefault("step", "1");
        // 空跳过
        if (StringUtils.isEmpty(chatSessionId)) {
            logger.warn("【invokeAction】Required chatSessionId  are empty", chatSessionId);
            return inputParam;
        }

        Map<String, String> mapOutput = new HashMap<>(3);
        int stepId;
        try {
            // A non-numeric step such as "two" falls back to step 1 rather than failing the call.
            stepId = Integer.parseInt(step);
        } catch (NumberFormatException e) {
            stepId = 1;
        }
        String filesStr = inputParam.get("files");
        // The raw "files" string goes through unparsed, and its interpretation is left to the
        // helper.
        List<JSONObject> returnFiles = EightDFileHelper.loadEightStepFileData(chatSessionId, stepId, filesStr);

        // The size is a string because the action contract only carries String values.
        mapOutput.put("size", String.valueOf(returnFiles.size()));
        mapOutput.put("attachments", JSON.toJSONString(returnFiles));
        return mapOutput;
    }
}
