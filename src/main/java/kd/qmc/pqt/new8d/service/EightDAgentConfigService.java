/*
 * Resolves the 8D assistant's settings from the pqt_8d_param table, matching on its number field,
 * and falls back to built-in defaults when a value is missing or blank. Every getter goes through
 * getRawConfigValue, which reads the cached record, and then getConfigValue, which also decrypts
 * the codes listed in ENCRYPTED_KEYS. getConnectionMode picks DIRECT when both a base URL and an
 * API key are stored, and MAAS otherwise. In MAAS mode the endpoint comes from getMaasFullUrl, and
 * getMaasApiKey fetches the key with a user-center access token. The one shared instance holds no
 * mutable state, so each call reads the cache again.
 */
package kd.qmc.pqt.new8d.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.qmc.pqt.new8d.utils.EncryptUtils;
import kd.qmc.pqt.new8d.utils.IgaClientUtils;

public class EightDAgentConfigService {

    private static final Log log = LogFactory.getLog(EightDAgentConfigService.class);

    private EightDAgentConfigService() {
    }

    /**
     * Created eagerly; with the constructor private, getInstance always returns this same object.
     */
    private static final EightDAgentConfigService INSTANCE = new EightDAgentConfigService();

    public static EightDAgentConfigService getInstance() {
        return INSTANCE;
    }

    public static final String KEY_AI_BASE_URL = "EIGHTD_AI_BASE_URL";
    public static final String KEY_AI_API_KEY = "EIGHTD_AI_API_KEY";
    public static final String KEY_AI_MODEL = "EIGHTD_AI_MODEL";
    public static final String KEY_AI_VL_MODEL = "EIGHTD_AI_VL_MODEL";

    public static final String KEY_AI_MAAS_AGENT_NUM = "EIGHTD_AI_MAAS_AGENT_NUM";
    public static final String KEY_AI_MAAS_BASE_URL = "EIGHTD_AI_MAAS_BASE_URL";
    public static final String KEY_AI_MAAS_PATH_SUFFIX = "EIGHTD_AI_MAAS_PATH_SUFFIX";
    public static final String KEY_AI_MAAS_MODEL = "EIGHTD_AI_MAAS_MODEL";
    public static final String KEY_AI_MAAS_VL_MODEL = "EIGHTD_AI_MAAS_VL_MODEL";

    public static final String KEY_AI_FAST_MODEL = "EIGHTD_AI_FAST_MODEL";
    public static final String KEY_AI_MAAS_FAST_MODEL = "EIGHTD_AI_MAAS_FAST_MODEL";
    public static final String KEY_AI_MAX_TOKENS = "EIGHTD_AI_MAX_TOKENS";
    public static final String KEY_AI_ENABLE_THINKING = "EIGHTD_AI_ENABLE_THINKING";
    public static final String KEY_AI_JSON_RETRY_MAX_RETRIES = "EIGHTD_AI_JSON_RETRY_MAX_RETRIES";

    /**
     * Private, unlike most keys, so other code can read this switch only through
     * isLicenseCheckSkipped.
     */
    private static final String KEY_SKIP_LICENSE_CHECK = "EIGHTD_SKIP_LICENSE_CHECK";
    public static final String KEY_SKIP_URL_VALIDATION = "EIGHTD_SKIP_URL_VALIDATION";

    private static final String KEY_DEFAULT_LICENSE_TYPE = "EIGHTD_DEFAULT_LICENSE_TYPE";

    private static final String KEY_USE_IGA_LICENSE = "EIGHTD_USE_IGA_LICENSE";

    public static final String EIGHTD_DC_BASE_URL = "eightd_dc_base_url";
    public static final String EIGHTD_DC_SPACE_NAME = "eightd_dc_space_name";
    private static final String DEFAULT_DC_SPACE_NAME = "SPACE_8D";

    public static final String EIGHTD_DC_PRESET = "eightd_dc_preset";

    public static final String EIGHTD_DC_CONNECTION_MODE = "eightd_dc_connection_mode";

    /**
     * Codes whose stored value is ciphertext; only the AI API key is listed, and the set is
     * unmodifiable, so adding a code here is the one place that turns on decryption in
     * getConfigValue and getConfigValues.
     */
    private static final Set<String> ENCRYPTED_KEYS;

    static {
        Set<String> encryptedKeys = new HashSet<>(Collections.singletonList(KEY_AI_API_KEY));
        ENCRYPTED_KEYS = Collections.unmodifiableSet(encryptedKeys);
    }

    private static final String DEFAULT_BASE_URL = "https://dashscope.aliyuncs.com/compatible-mode/v1/";
    private static final String DEFAULT_MODEL = "qwen3.5-plus";
    private static final String DEFAULT_VL_MODEL = "qwen3-vl-plus";

    private static final String DEFAULT_MAAS_BASE_URL = "https://llm-proxy.example/proxy";
    private static final String DEFAULT_MAAS_PATH_SUFFIX = "/v1/chat/completions";
    private static final String DEFAULT_MAAS_MODEL = "qwen3.5-plus";
    private static final String DEFAULT_MAAS_VL_MODEL = "qwen3-vl-plus";

    private static final String DEFAULT_FAST_MODEL = "qwen3.5-flash";
    private static final String DEFAULT_MAAS_FAST_MODEL = "qwen3.5-flash";
    /**
     * Used both when the parameter is absent and when its text does not parse as an int.
     */
    private static final int DEFAULT_MAX_TOKENS = 32768;
    private static final boolean DEFAULT_ENABLE_THINKING = false;
    private static final int DEFAULT_JSON_RETRY_MAX_RETRIES = 3;

    public String getAiBaseUrl() {
        String value = getConfigValue(KEY_AI_BASE_URL);
        // getRawConfigValue already maps blank text to null, so any value that reaches this test
        // is non-blank.
        return (value != null && !value.isEmpty()) ? value : DEFAULT_BASE_URL;
    }

    public String getAiApiKey() {
        // Reads the raw ciphertext and decrypts it here rather than through getConfigValue, so
        // that a missing key and a failed decryption can be logged separately; both cases return
        // an empty string, never null.
        String value = getRawConfigValue(KEY_AI_API_KEY);
        if (value == null || value.isEmpty()) {
            log.warn("API Key not configured in system param: {}", KEY_AI_API_KEY);
            return "";
        }
        String decrypted = EncryptUtils.decrypt(value);
        if (decrypted == null) {
            log.error("Failed to decrypt API Key for config: {}", KEY_AI_API_KEY);
            return "";
        }
        return decrypted;
    }

    public String getAiModel() {
        String value = getConfigValue(KEY_AI_MODEL);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_MODEL;
    }

    public String getAiVLModel() {
        String value = getConfigValue(KEY_AI_VL_MODEL);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_VL_MODEL;
    }

    /**
     * The value is not trimmed before parsing, so a stored " 4096" throws NumberFormatException
     * and yields 32768, while "4096" yields 4096.
     */
    public int getMaxTokens() {
        String value = getConfigValue(KEY_AI_MAX_TOKENS);
        if (value != null && !value.isEmpty()) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                log.warn("Invalid maxTokens value: {}, using default: {}", value, DEFAULT_MAX_TOKENS);
                return DEFAULT_MAX_TOKENS;
            }
        }
        return DEFAULT_MAX_TOKENS;
    }

    /**
     * 获取 JSON 重试的最大次数。
     *
     * <p>对应系统参数：{@value #KEY_AI_JSON_RETRY_MAX_RETRIES}；未配置或无法解析时使用默认值。
     */
    public int getJsonRetryMaxRetries() {
        String value = getConfigValue(KEY_AI_JSON_RETRY_MAX_RETRIES);
        if (value != null && !value.isEmpty()) {
            try {
                // Trimmed before parsing, unlike getMaxTokens: a stored " 5" gives 5, and "five"
                // falls back to 3; the parsed number is returned without a range check.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                log.warn("Invalid jsonRetryMaxRetries value: {}, using default: {}", value, DEFAULT_JSON_RETRY_MAX_RETRIES);
                return DEFAULT_JSON_RETRY_MAX_RETRIES;
            }
        }
        return DEFAULT_JSON_RETRY_MAX_RETRIES;
    }

    public boolean isEnableThinking() {
        String value = getConfigValue(KEY_AI_ENABLE_THINKING);
        // Matches "true" in any letter case; null, "yes", "1" or any other text gives false.
        if ("true".equalsIgnoreCase(value)) {
            log.info("[ChatConfig] Deep thinking enabled via system parameter {}=true", KEY_AI_ENABLE_THINKING);
            return true;
        }
        return DEFAULT_ENABLE_THINKING;
    }

    public String getConnectionMode() {
        // Uses raw values, so the encrypted key is only tested for presence and is never decrypted
        // here.
        String baseUrl = getRawConfigValue(KEY_AI_BASE_URL);
        String apiKey = getRawConfigValue(KEY_AI_API_KEY);

        boolean hasBaseUrl = baseUrl != null && !baseUrl.isEmpty();
        boolean hasApiKey = apiKey != null && !apiKey.isEmpty();

        log.info("[MAAS Debug] Checking connection mode - hasBaseUrl: {}, hasApiKey: {}", hasBaseUrl, hasApiKey);

        // Both must be stored: with only an API key stored, getAiBaseUrl would still return its
        // default, but this check returns MAAS.
        if (hasBaseUrl && hasApiKey) {
            log.info("[MAAS Debug] Using DIRECT mode (baseUrl and apiKey configured)");
            return "DIRECT";
        }
        log.info("[MAAS Debug] Using MAAS mode (default)");
        return "MAAS";
    }

    public boolean isMaasMode() {
        return "MAAS".equals(getConnectionMode());
    }

    public String getMaasAgentNum() {
        String value = getConfigValue(KEY_AI_MAAS_AGENT_NUM);
        // Because of this fallback the result is never null or empty, even when the parameter is
        // missing.
        String defaultAgent = "ai_8d";
        String result = (value != null && !value.isEmpty()) ? value : defaultAgent;
        log.info("[MAAS Debug] MAAS agent number: {} (from config: {})", result, value);
        return result;
    }

    public String getMaasBaseUrl() {
        try {
            // Tenant-level system property LLM_PROXY_URL wins; if reading the request context or
            // the property throws, the error is logged and the lookup falls through to the stored
            // parameter and then the default.
            String tenantId = RequestContext.get().getTenantId();
            String maasUrl = SystemPropertyUtils.getProptyByTenant("LLM_PROXY_URL", tenantId);
            log.info("[MAAS Debug] Getting MAAS URL from system property LLM_PROXY_URL, tenantId: {}, value: {}", tenantId, maasUrl);
            if (maasUrl != null && !maasUrl.isEmpty()) {
                log.info("[MAAS Debug] Using MAAS URL from system property: {}", maasUrl);
                return maasUrl;
            }
        } catch (Exception e) {
            log.warn("[MAAS Debug] Failed to get MAAS URL from system property: {}", e.getMessage());
        }

        String value = getConfigValue(KEY_AI_MAAS_BASE_URL);
        log.info("[MAAS Debug] Getting MAAS URL from system param {}, value: {}", KEY_AI_MAAS_BASE_URL, value);
        if (value != null && !value.isEmpty()) {
            log.info("[MAAS Debug] Using MAAS URL from system param: {}", value);
            return value;
        }
        log.info("[MAAS Debug] Using default MAAS URL: {}", DEFAULT_MAAS_BASE_URL);
        return DEFAULT_MAAS_BASE_URL;
    }

    public String getMaasPathSuffix() {
        String value = getConfigValue(KEY_AI_MAAS_PATH_SUFFIX);
        log.info("[MAAS Debug] Getting MAAS path suffix from system param {}, value: {}", KEY_AI_MAAS_PATH_SUFFIX, value);
        if (value != null && !value.isEmpty()) {
            log.info("[MAAS Debug] Using MAAS path suffix from system param: {}", value);
            return value;
        }
        log.info("[MAAS Debug] Using default MAAS path suffix: {}", DEFAULT_MAAS_PATH_SUFFIX);
        return DEFAULT_MAAS_PATH_SUFFIX;
    }

    public String getMaasFullUrl() {
        // Joins base and suffix with exactly one slash when at most one sits at the seam: base
        // "host/proxy/" with suffix "v1/chat/completions" becomes "host/proxy" plus
        // "/v1/chat/completions"; only one trailing slash is removed, so "host//" still ends in a
        // slash.
        String baseUrl = getMaasBaseUrl();
        String pathSuffix = getMaasPathSuffix();
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (!pathSuffix.startsWith("/")) {
            pathSuffix = "/" + pathSuffix;
        }
        return baseUrl + pathSuffix;
    }

    public String getMaasModel() {
        String value = getConfigValue(KEY_AI_MAAS_MODEL);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_MAAS_MODEL;
    }

    public String getMaasVLModel() {
        String value = getConfigValue(KEY_AI_MAAS_VL_MODEL);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_MAAS_VL_MODEL;
    }

    public String getAiFastModel() {
        String value = getConfigValue(KEY_AI_FAST_MODEL);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_FAST_MODEL;
    }

    public String getMaasFastModel() {
        String value = getConfigValue(KEY_AI_MAAS_FAST_MODEL);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_MAAS_FAST_MODEL;
    }

    public boolean isLicenseCheckSkipped() {
        String value = getConfigValue(KEY_SKIP_LICENSE_CHECK);
        if ("true".equalsIgnoreCase(value)) {
            log.info("License check skipped via system parameter {}=true", KEY_SKIP_LICENSE_CHECK);
            return true;
        }
        return false;
    }

    /**
     * Returns true when IGA-only license mode is enabled via system parameter.
     *
     * @return true if IGA-only mode is enabled
     */
    public boolean isUseIgaLicense() {
        String value = getConfigValue(KEY_USE_IGA_LICENSE);
        if ("true".equalsIgnoreCase(value)) {
            log.info("IGA-only license mode enabled via system parameter {}=true", KEY_USE_IGA_LICENSE);
            return true;
        }
        return false;
    }

    /**
     * 获取默认许可证类型
     *
     * @return 默认许可证类型代码，未配置时返回 null
     */
    public String getDefaultLicenseType() {
        String value = getConfigValue(KEY_DEFAULT_LICENSE_TYPE);
        if (value != null && !value.isEmpty()) {
            log.info("Default license type configured via system parameter {}={}", KEY_DEFAULT_LICENSE_TYPE, value);
            return value.trim();
        }
        return null;
    }

    public String getMaasApiKey() {
        // Passing null makes the overload find the user-center address itself through
        // getUserCenterBaseUrl.
        return getMaasApiKey(null);
    }

    /**
     * Runs agent number, user-center address, access token, then the LLM secret for that agent,
     * stopping at the first empty result; every failure, including any thrown exception, returns
     * an empty string, so callers should test for empty rather than null.
     */
    public String getMaasApiKey(String userCenterBaseUrl) {
        log.info("[MAAS Debug] Starting getMaasApiKey, input userCenterBaseUrl: {}", userCenterBaseUrl);
        try {
            // 获取智能体编码
            String agentNum = getMaasAgentNum();
            log.info("[MAAS Debug] Agent number: {}", agentNum);
            if (agentNum == null || agentNum.isEmpty()) {
                log.error("[MAAS Debug] MAAS agent number not configured: {}", KEY_AI_MAAS_AGENT_NUM);
                return "";
            }

            // 获取用户中心地址
            if (userCenterBaseUrl == null || userCenterBaseUrl.isEmpty()) {
                // An address passed in by the caller takes precedence; the lookup runs only for
                // null or empty input.
                userCenterBaseUrl = getUserCenterBaseUrl();
                log.info("[MAAS Debug] Auto-detected user center base URL: {}", userCenterBaseUrl);
            }
            if (userCenterBaseUrl == null || userCenterBaseUrl.isEmpty()) {
                log.error("[MAAS Debug] User center base URL not available");
                return "";
            }

            // 获取 AccessToken
            log.info("[MAAS Debug] Calling IgaClientUtils.getERPAccessToken with URL: {}", userCenterBaseUrl);
            // The token from this call is the only credential used to fetch the secret in the next
            // step.
            String accessToken = IgaClientUtils.getERPAccessToken(userCenterBaseUrl);
            log.info("[MAAS Debug] Access token obtained: {}", accessToken != null ? "(not empty)" : "(null)");
            if (accessToken == null || accessToken.isEmpty()) {
                log.error("[MAAS Debug] Failed to get user center access token");
                return "";
            }

            // 根据智能体标识获取 API Key
            log.info("[MAAS Debug] Calling IgaClientUtils.getLLMSecret with agentNum: {}", agentNum);
            String apiKey = IgaClientUtils.getLLMSecret(accessToken, agentNum);
            log.info("[MAAS Debug] LLM secret obtained: {}", (apiKey != null && !apiKey.isEmpty()) ? "(success)" : "(empty)");
            if (apiKey == null || apiKey.isEmpty()) {
                log.error("[MAAS Debug] Failed to get LLM secret from UserCenterSdk for agent: {}", agentNum);
                return "";
            }

            log.info("[MAAS Debug] Successfully obtained MAAS API Key for agent: {}, key length: {}", agentNum, apiKey.length());
            return apiKey;

        } catch (Exception e) {
            log.error("[MAAS Debug] Error getting MAAS API Key: {}", e.getMessage(), e);
            return "";
        }
    }

    public String getUserCenterBaseUrl() {
        try {
            // Reads the tenant's bos_svc_iga_config_info property and keeps the text before the
            // first comma, so "a,b,c" gives "a" and text without a comma is returned whole.
            String tenantId = RequestContext.get().getTenantId();
            String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", tenantId);
            log.info("[MAAS Debug] Getting user center URL from system property bos_svc_iga_config_info, tenantId: {}, value: {}", tenantId, igaConfig);
            if (igaConfig != null && !igaConfig.isEmpty()) {
                String url = igaConfig.split(",")[0];
                log.info("[MAAS Debug] User center base URL: {}", url);
                return url;
            }
        } catch (Exception e) {
            log.error("[MAAS Debug] Failed to get user center base URL: {}", e.getMessage());
        }
        log.warn("[MAAS Debug] User center base URL not found");
        // Returns null, not an empty string, both when the property is missing and when the lookup
        // throws.
        return null;
    }

    /**
     * Looks up one pqt_8d_param record by exact number and returns its value field untouched and
     * not decrypted; a missing record, blank or whitespace-only text, and any exception all give
     * null.
     */
    public String getRawConfigValue(String configCode) {
        try {
            String selectFields = "value";
            QFilter[] filters = {new QFilter("number", "=", configCode)};

            // Reads through the business-data cache instead of querying each time, so every getter
            // in this class can call it freely.
            DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(
                    "pqt_8d_param", selectFields, filters);

            if (param == null) {
                log.debug("Config not found in system param for code: {}", configCode);
                return null;
            }

            String value = param.getString("value");
            if (!StringUtils.isBlank(value)) {
                return value;
            }

            log.debug("Config not found in system param for code: {}", configCode);
            return null;

        } catch (Exception e) {
            log.error("Failed to get raw config from system param for code: {}", configCode, e);
            return null;
        }
    }

    /**
     * Adds decryption on top of getRawConfigValue for codes in ENCRYPTED_KEYS; the decrypted text
     * is returned as is, with no default applied.
     */
    public String getConfigValue(String configCode) {
        String value = getRawConfigValue(configCode);
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (ENCRYPTED_KEYS.contains(configCode)) {
            return EncryptUtils.decrypt(value);
        }
        return value;
    }

    public String getDataCloudBaseUrl() {
        return getConfigValue(EIGHTD_DC_BASE_URL);
    }

    public String getDataCloudSpaceName() {
        // Falls back to SPACE_8D when the parameter is missing.
        String value = getConfigValue(EIGHTD_DC_SPACE_NAME);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_DC_SPACE_NAME;
    }

    public boolean isDataCloudPreset() {
        String value = getConfigValue(EIGHTD_DC_PRESET);
        return "true".equalsIgnoreCase(value);
    }

    public String getDataCloudConnectionMode() {
        String mode = getConfigValue(EIGHTD_DC_CONNECTION_MODE);
        // Upper-cases the stored mode, so "iga" and "IGA" both make isIgaMode return true; a
        // missing mode gives KAGENT.
        return (mode != null && !mode.isEmpty()) ? mode.toUpperCase() : "KAGENT";
    }

    public boolean isIgaMode() {
        return "IGA".equals(getDataCloudConnectionMode());
    }

    /**
     * Batch form of getConfigValue that loads all requested codes in one cached read, keyed by
     * number; codes with no record are absent from the map rather than mapped to null.
     */
    public Map<String, String> getConfigValues(Set<String> configCodes) {
        try {
            String selectFields = "number, value";
            QFilter[] filters = {new QFilter("number", "in", configCodes)};

            Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
                    "pqt_8d_param", selectFields, filters);

            // When nothing matches, the result is null, whereas a thrown exception leads to an
            // empty map, so callers must handle both.
            if (cache.isEmpty()) {
                log.debug("Config not found in system param for codes: {}", configCodes);
                return null;
            }

            Map<String, String> resultMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : cache.values()) {
                resultMap.put(dynamicObject.getString("number"), dynamicObject.getString("value"));
            }

            // Decrypts in place through entry.setValue, which changes no keys and so is allowed
            // while iterating; values that are null or empty are left as loaded.
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                String key = entry.getKey();
                if (ENCRYPTED_KEYS.contains(key)) {
                    String encrypted = entry.getValue();
                    if (encrypted != null && !encrypted.isEmpty()) {
                        String decrypted = EncryptUtils.decrypt(encrypted);
                        entry.setValue(decrypted);
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            log.error("Failed to get configs from system param for codes: {}", configCodes, e);
            return Collections.emptyMap();
        }
    }
}
