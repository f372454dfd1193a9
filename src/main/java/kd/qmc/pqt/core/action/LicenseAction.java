/*
 * Asks LicenseHelper to deduct one assigned license count and reports the boolean outcome under
 * "data". On failure it adds a localized "insufficient license" message. Only the script is
 * checked: the input map is neither validated nor read.
 */
package kd.qmc.pqt.core.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.helper.LicenseHelper;

/**
 * 校验licence
 */
public class LicenseAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(LicenseAction.class);

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        if ( StringUtils.isEmpty(script)){
            logger.warn("【LicenseAction】Input parameters are null");
            return inputParam;
        }

        Map<String, String> mapOutput = new HashMap<>(2);
        // The helper's result is the only thing that decides success.
        boolean result = LicenseHelper.deductionAssignCountByNumber();
        mapOutput.put("data", String.valueOf(result));
        // The "message" key is present only on failure, so callers must allow for it being absent.
        if(!result){
            mapOutput.put("message",ResManager.loadKDString("许可不足，请联系管理员。","LicenseAction_0","qmc-pqt-8dcore"));
        }
        return mapOutput;
    }
}
