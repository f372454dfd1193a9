/*
 * Looks up the system arguments for an optional number through EightDReportHelper and returns them
 * as JSON under "data" with an empty message. Unlike the other actions, it never rejects a call: a
 * null or empty input map still runs the lookup with an empty number.
 */
package kd.qmc.pqt.core.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.qmc.pqt.core.helper.EightDReportHelper;
import kd.qmc.pqt.core.model.eightd.SystemArgument;

/**
 * 查询系统变量
 */
public class QuerySystemArgAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        String number = "";

        // Neither the script nor the input is checked, so the lookup always runs.
        if (!ObjectUtils.isEmpty(inputParam)) {
            number = inputParam.getOrDefault("number", "");
        }

        SystemArgument systemArgument = EightDReportHelper.getSystemArgument(number);

        Map<String, String> mapOutput = new HashMap<>(2);
        mapOutput.put("data", SerializationUtils.toJsonString(systemArgument));
        mapOutput.put("message", "");
        return mapOutput;
    }
}
