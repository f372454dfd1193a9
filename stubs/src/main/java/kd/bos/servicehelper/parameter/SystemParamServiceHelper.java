// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: app and custom parameters, in memory.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

/** One set of app parameters and one of custom parameters, whatever app, org or group is asked for. */
public class SystemParamServiceHelper {

    private static final Map<String, Object> APP_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, String> CUSTOM_PARAMS = new ConcurrentHashMap<>();

    /** A copy of the app parameters; never null. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(APP_PARAMS);
    }

    /** A copy of the custom parameters; never null. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return new HashMap<>(CUSTOM_PARAMS);
    }

    /** Stand-in only: sets (or with null, removes) an app parameter, e.g. "notsign". */
    public static void setAppParameter(String key, Object value) {
        if (value == null) {
            APP_PARAMS.remove(key);
        } else {
            APP_PARAMS.put(key, value);
        }
    }

    /** Stand-in only: sets (or with null, removes) a custom parameter, e.g. "AppParam_OrgType". */
    public static void setCustomParameter(String key, String value) {
        if (value == null) {
            CUSTOM_PARAMS.remove(key);
        } else {
            CUSTOM_PARAMS.put(key, value);
        }
    }
}
