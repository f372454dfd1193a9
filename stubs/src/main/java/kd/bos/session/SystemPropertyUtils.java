// Stand-in for the host platform's kd.bos.session.SystemPropertyUtils: tenant properties, in memory.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One set of properties shared by all tenants. */
public class SystemPropertyUtils {

    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    /** The property's value, or null when it is not set. */
    public static String getProptyByTenant(String key, String tenantId) {
        return key == null ? null : PROPERTIES.get(key);
    }

    /** Stand-in only: sets (or with null, removes) a property, e.g. "LLM_PROXY_URL", "bos_svc_iga_config_info". */
    public static void setPropty(String key, String value) {
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.put(key, value);
        }
    }
}
