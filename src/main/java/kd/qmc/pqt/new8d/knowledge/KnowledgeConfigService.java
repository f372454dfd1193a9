/*
 * Reads knowledge base settings, keyed by fixed parameter codes, from the pqt_8d_param entity and
 * applies defaults where a value is missing. Every getter goes through getConfigValue or
 * getRawConfigValue. These load the row whose number equals the code from the platform's cached
 * single-object load and return its value field, or null when the row is absent, the value is
 * blank or the lookup throws. Nothing is cached in this class, so each getter call reads the
 * setting again.
 */
package kd.qmc.pqt.new8d.knowledge;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stateless singleton whose getters can be called from any thread; each one performs its own
 * lookup.
 */
public class KnowledgeConfigService {

    private static final Log log = LogFactory.getLog(KnowledgeConfigService.class);
    private static final KnowledgeConfigService INSTANCE = new KnowledgeConfigService();

    /**
     * Public codes match the number field of pqt_8d_param rows; changing one changes which row is
     * read.
     */
    public static final String KEY_PROVIDER = "EIGHTD_KNOWLEDGE_PROVIDER";
    public static final String KEY_DIFY_API_URL = "EIGHTD_KNOWLEDGE_DIFY_API_URL";
    public static final String KEY_DIFY_API_KEY = "EIGHTD_KNOWLEDGE_DIFY_API_KEY";
    public static final String KEY_DEFAULT_DATASET_ID = "EIGHTD_KNOWLEDGE_DEFAULT_DATASET_ID";

    public static final String KEY_BAILIAN_AK_ID = "EIGHTD_KNOWLEDGE_BAILIAN_AK_ID";
    public static final String KEY_BAILIAN_AK_SECRET = "EIGHTD_KNOWLEDGE_BAILIAN_AK_SECRET";
    public static final String KEY_BAILIAN_ENDPOINT = "EIGHTD_KNOWLEDGE_BAILIAN_ENDPOINT";
    public static final String KEY_BAILIAN_WORKSPACE_ID = "EIGHTD_KNOWLEDGE_BAILIAN_WORKSPACE_ID";
    public static final String KEY_BAILIAN_INDEX_ID = "EIGHTD_KNOWLEDGE_BAILIAN_INDEX_ID";

    /**
     * The license-skip code is private, so it can be read only through
     * isKnowledgeBaseLicenseCheckSkipped.
     */
    private static final String KEY_SKIP_KB_LICENSE_CHECK = "EIGHTD_SKIP_KB_LICENSE_CHECK";

    public static final String KEY_PROXY_API_URL = "EIGHTD_KNOWLEDGE_PROXY_API_URL";
    public static final String KEY_PROXY_COOKIE = "EIGHTD_KNOWLEDGE_PROXY_COOKIE";

    public static final String KEY_KB_MIN_SCORE_THRESHOLD = "EIGHTD_KB_MIN_SCORE_THRESHOLD";

    public static final String KEY_MCP_8D_CASES = "EIGHTD_KNOWLEDGE_MCP_8D_CASES";
    public static final String KEY_MCP_INDUSTRY_PATTERNS = "EIGHTD_KNOWLEDGE_MCP_INDUSTRY_PATTERNS";
    public static final String KEY_MCP_STANDARDS = "EIGHTD_KNOWLEDGE_MCP_STANDARDS";
    public static final String KEY_MCP_PRACTICES = "EIGHTD_KNOWLEDGE_MCP_PRACTICES";

    /**
     * Defaults apply only when the stored value is missing or blank; a present but unrecognised
     * provider name is returned as is.
     */
    private static final String DEFAULT_PROVIDER = "dify";
    private static final double DEFAULT_KB_MIN_SCORE_THRESHOLD = 0.5;
    private static final String DEFAULT_BAILIAN_ENDPOINT = "https://bailian.cn-beijing.aliyuncs.com";

    private KnowledgeConfigService() {
    }

    public static KnowledgeConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * Never returns null: an unset or blank parameter gives "dify".
     */
    public String getProvider() {
        String value = getConfigValue(KEY_PROVIDER);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_PROVIDER;
    }

    public String getDifyApiUrl() {
        return getConfigValue(KEY_DIFY_API_URL);
    }

    /**
     * Returns an empty string instead of null when unset and logs a warning each time, so callers
     * always get a non-null key.
     */
    public String getDifyApiKey() {
        String value = getRawConfigValue(KEY_DIFY_API_KEY);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        log.warn("Dify API Key not configured in system param: {}", KEY_DIFY_API_KEY);
        return "";
    }

    public String getDefaultDatasetId() {
        return getConfigValue(KEY_DEFAULT_DATASET_ID);
    }

    public String getBailianAccessKeyId() {
        return getConfigValue(KEY_BAILIAN_AK_ID);
    }

    /**
     * Same contract as getDifyApiKey: empty string plus a warning when the secret is not stored.
     */
    public String getBailianAccessKeySecret() {
        String value = getRawConfigValue(KEY_BAILIAN_AK_SECRET);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        log.warn("Bailian AK Secret not configured in system param: {}", KEY_BAILIAN_AK_SECRET);
        return "";
    }

    /**
     * Falls back to the built-in endpoint only when the parameter is absent or blank.
     */
    public String getBailianEndpoint() {
        String value = getConfigValue(KEY_BAILIAN_ENDPOINT);
        return (value != null && !value.isEmpty()) ? value : DEFAULT_BAILIAN_ENDPOINT;
    }

    public String getBailianWorkspaceId() {
        return getConfigValue(KEY_BAILIAN_WORKSPACE_ID);
    }

    public String getBailianIndexId() {
        return getConfigValue(KEY_BAILIAN_INDEX_ID);
    }

    /**
     * Only the text "true", in any letter case, skips the check; values such as "yes", "1" or an
     * unset parameter all give false. Each call that returns true logs once.
     */
    public boolean isKnowledgeBaseLicenseCheckSkipped() {
        String value = getConfigValue(KEY_SKIP_KB_LICENSE_CHECK);
        if ("true".equalsIgnoreCase(value)) {
            log.info("Knowledge base license check skipped via system parameter {}=true", KEY_SKIP_KB_LICENSE_CHECK);
            return true;
        }
        return false;
    }

    public String getProxyApiUrl() {
        return getConfigValue(KEY_PROXY_API_URL);
    }

    public String getProxyCookie() {
        return getConfigValue(KEY_PROXY_COOKIE);
    }

    /**
     * Parses the trimmed value, so " 0.7 " gives 0.7. An unset value gives 0.5 silently, while
     * "abc" logs a warning and also gives 0.5. No range is enforced, so a negative or
     * greater-than-one value is returned as stored.
     */
    public double getKbMinScoreThreshold() {
        String value = getConfigValue(KEY_KB_MIN_SCORE_THRESHOLD);
        if (value == null || value.trim().isEmpty()) {
            return DEFAULT_KB_MIN_SCORE_THRESHOLD;
        }
        try {
            double threshold = Double.parseDouble(value.trim());
            log.info("KB min score threshold loaded from system param: {}", threshold);
            return threshold;
        } catch (NumberFormatException e) {
            log.warn("Invalid value for {}: '{}', using default {}", KEY_KB_MIN_SCORE_THRESHOLD, value, DEFAULT_KB_MIN_SCORE_THRESHOLD);
            return DEFAULT_KB_MIN_SCORE_THRESHOLD;
        }
    }

    /**
     * Maps fixed tool names to endpoint URLs. A tool whose key is unset or blank is left out
     * rather than mapped to null. The result is a new mutable map each call and may be empty,
     * which is only logged as a warning.
     */
    public Map<String, String> getMcpEndpoints() {
        Map<String, String> endpoints = new HashMap<>(4);
        addEndpointIfPresent(endpoints, "mcp_kb_retrieve_8d_cases", KEY_MCP_8D_CASES);
        addEndpointIfPresent(endpoints, "mcp_kb_retrieve_industry_patterns", KEY_MCP_INDUSTRY_PATTERNS);
        addEndpointIfPresent(endpoints, "mcp_kb_retrieve_standards", KEY_MCP_STANDARDS);
        addEndpointIfPresent(endpoints, "mcp_kb_retrieve_practices", KEY_MCP_PRACTICES);

        if (endpoints.isEmpty()) {
            log.warn("No MCP endpoints configured, checked keys: {}, {}, {}, {}",
                    KEY_MCP_8D_CASES, KEY_MCP_INDUSTRY_PATTERNS, KEY_MCP_STANDARDS, KEY_MCP_PRACTICES);
        } else {
            log.info("MCP endpoints loaded from system params, count: {}", endpoints.size());
        }

        return endpoints;
    }

    private void addEndpointIfPresent(Map<String, String> endpoints, String toolName, String configKey) {
        String url = getConfigValue(configKey);
        // Whitespace-only URLs are treated as unset, and stored URLs are trimmed before use.
        if (url != null && !url.trim().isEmpty()) {
            endpoints.put(toolName, url.trim());
        }
    }

    /**
     * Blank values count as missing, and any exception during the lookup is logged and turned into
     * null, so callers see a missing row, a blank value and a failed lookup all as null.
     */
    private String getRawConfigValue(String configCode) {
        try {
            String selectFields = "value";
            QFilter[] filters = new QFilter[]{new QFilter("number", "=", configCode)};
            DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("pqt_8d_param", selectFields, filters);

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
     * Adds an empty-string check on top of getRawConfigValue, whose non-null results are already
     * non-blank, so in practice this returns the same value.
     */
    private String getConfigValue(String configCode) {
        String value = getRawConfigValue(configCode);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        return null;
    }
}
