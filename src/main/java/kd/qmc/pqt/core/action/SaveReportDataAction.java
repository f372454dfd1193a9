/*
 * Handles a chat action that stores one step of an 8D report: it validates the action name and
 * input map, requires a chatSessionId, and checks the remaining license count. It deducts a
 * license on step 4, then passes the session id, the numeric step and the raw "data" string to
 * EightDReportHelper.saveEightStepData and returns the saved id.
 */
package kd.qmc.pqt.core.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.helper.EightDReportHelper;
import kd.qmc.pqt.core.helper.LicenseHelper;

/**
 * @Description 保存8D报告数据
 */
public class SaveReportDataAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(SaveReportDataAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        if (ObjectUtils.isEmpty(map) || StringUtils.isEmpty(action)) {
            logger.warn("【SaveReportDataAction】Input parameters are null");
            // An empty map or action is returned as is, so the caller gets its own input back
            // rather than a result map.
            return map;
        }

        String chatSessionId = map.get("chatSessionId");
        String step = map.getOrDefault("step", "1");
        if (StringUtils.isEmpty(chatSessionId)) {
            logger.warn("【invokeAction】Required chatSessionId  are empty", chatSessionId);
            return map;
        }
        Map<String, String> mapOutput = new HashMap<>(3);
        //查询是否有License权限
        if (!this.licenseCheck()) {
            mapOutput.put("message", ResManager.loadKDString("许可不足，请联系管理员。", "SaveReportDataAction_0", "qmc-pqt-8dcore", new Object[0]));
            mapOutput.put("data", String.valueOf(false));
            return mapOutput;
        }
        // Integer.parseInt throws NumberFormatException for a step such as "a" or "", or for a key
        // present with a null value; only an absent key falls back to 1.
        int stepId = Integer.parseInt(step);
        this.licenseDeduction(stepId);
        // 保存数据到对象
        long id = EightDReportHelper.saveEightStepData(chatSessionId, stepId, map.get("data"));
        mapOutput.put("id", String.valueOf(id));
        return mapOutput;
    }

    private boolean licenseDeduction(int stepId) {
        boolean result = true;
        if (stepId == 4) {
            result = LicenseHelper.deductionAssignCountByNumber();
        }
        return result;
    }

    private boolean licenseCheck() {
        int remainNumber = LicenseHelper.getRemainNumberByNumber();
        return remainNumber > 0;
    }
}
