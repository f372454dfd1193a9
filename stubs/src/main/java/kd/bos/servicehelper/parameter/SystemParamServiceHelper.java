// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: app and custom parameters, of which none are set here.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

/** No parameter is set, whatever app, org or group is asked for: both give a new empty map. */
public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>();
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return new HashMap<>();
    }
}
