/*
 * Reads 8D settings from pqt_8d_param records matched by number through the cached loader. A
 * missing record or blank value counts as unset, so callers fall back to built-in defaults.
 */
package kd.qmc.pqt.core.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 获取系统配置工具
 */
public class SystemParamUtils {
    /**
     * Returns null both when no record matches and when its value is blank, never an empty string.
     */
    private static String getConfigValue(String configCode) {
        String selectFields = "value";
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", configCode)};
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("pqt_8d_param", selectFields, filters);
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value;
    }
    public static boolean isSupportStep(String flowId) {
        Set<String> supportStepFlowIds = getSupportStepFlowIds();
        return supportStepFlowIds.contains(flowId);
    }

    /**
     * Rebuilt on every isSupportStep call. The fixed flow id is always present, and the configured
     * comma-separated ids are added to it. Any error while loading is swallowed, leaving only the
     * fixed id.
     */
    private static Set<String> getSupportStepFlowIds() {
        Set<String> result = new HashSet<>(16);
        result.add("2351766332401254400"); // 默认功能
        try {
            String supportStepFlowIds = getConfigValue("8D_SupportStepFlowIds");
            if (StringUtils.isNotBlank(supportStepFlowIds)) {
                String[] splitArray = StringUtils.split(supportStepFlowIds,",");
                Collections.addAll(result, splitArray);
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Falls back to "ppt" when the setting is missing or blank.
     */
    public static String getReportType() {
        String value = getConfigValue("8D_ReportType");
        return StringUtils.isBlank(value) ? "ppt" : value;
    }
}
