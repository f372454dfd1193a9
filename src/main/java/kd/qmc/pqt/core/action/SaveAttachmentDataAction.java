/*
 * Saves files produced by the AI to one 8D step of a chat session through EightDFileHelper. It
 * first requires a positive remaining license count. It returns the number of saved attachments
 * and their JSON array. When no license remains, it returns data "false" and a localized message,
 * and nothing is saved.
 */
package kd.qmc.pqt.core.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.helper.EightDFileHelper;
import kd.qmc.pqt.core.helper.LicenseHelper;

/**
 * 保存ai生成的文件
 */
public class SaveAttachmentDataAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(SaveAttachmentDataAction.class);

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        if (ObjectUtils.isEmpty(inputParam) || StringUtils.isEmpty(script)) {
            logger.warn("【SaveAttachmentDataAction】Input parameters are null");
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

        // 检验许可余额
        if (!licenseCheck()) {
            mapOutput.put("message", ResManager.loadKDString("许可不足，请联系管理员。", "SaveAttachmentDataAction_0", "qmc-pqt-8dcore"));
            mapOutput.put("data", String.valueOf(false));
            return mapOutput;
        }

        // Unlike the read actions, a non-numeric step is not defaulted here. Integer.parseInt
        // throws, and the call fails with no output map.
        int stepId = Integer.parseInt(step);
        String filesStr = inputParam.get("files");

        List<JSONObject> returnFiles = EightDFileHelper.saveEightStepFileData(chatSessionId, stepId, filesStr);

        mapOutput.put("size", String.valueOf(returnFiles.size()));
        mapOutput.put("attachments", JSON.toJSONString(returnFiles));
        return mapOutput;
    }

    /**
     * Reads the remaining license count through LicenseHelper. Zero or a negative count fails the
     * check.
     */
    private boolean licenseCheck() {
        int remainNumber = LicenseHelper.getRemainNumberByNumber();

        return remainNumber > 0;
    }
}
