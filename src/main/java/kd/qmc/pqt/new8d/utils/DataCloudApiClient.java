/*
 * Calls four DataCloud OpenAPI endpoints with HTTP POST and returns their JSON. Each public method
 * checks its arguments, builds a JSON body and passes it to executePost or, for the streamed data
 * set, to executePostForStream. Each call first resolves connection info (base URL, appId,
 * appSecret, identity, tenant header). It comes from the IGA user center or the K_AGENT sync
 * model, as chosen by EightDAgentConfigService.isIgaMode. The client then exchanges appId and
 * appSecret for an app token, and that app token for an access token. Connection info and tokens
 * are cached per tenant, user and mode with separate expiry times, and a 401 answer forces one
 * token refresh and one resend.
 */
package kd.qmc.pqt.new8d.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.usercenter.sdk.UserCenterSdk;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;
import kd.qmc.pqt.core.model.kagent.KAgentAPISyncModel;
import kd.qmc.pqt.core.service.impl.KAgentAPISyncModelServiceImpl;
import kd.qmc.pqt.core.syncutils.KAgentAPISyncUtils;
import kd.qmc.pqt.new8d.model.DataCloudConnectionInfo;
import kd.qmc.pqt.new8d.model.ProductCredential;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * DataCloud API 客户端
 * 用于调用 DataCloud OpenAPI 服务
 *
 * 功能：
 * 1. 获取数据空间和表列表（getDwTables）
 * 2. 获取表元数据（getDwTableMeta）
 * 3. 流式获取表数据（getDwDataSet）- 支持以对象格式返回每行数据
 * 4. 预置工作空间（presetWorkspace）
 */
public class DataCloudApiClient {

    private static final Log log = LogFactory.getLog(DataCloudApiClient.class);

    /** 单例实例 */
    private static final DataCloudApiClient INSTANCE = new DataCloudApiClient();

    // ==================== API 路径常量 ====================
    /** 获取数据空间和表列表 */
    private static final String API_GET_DW_TABLES = "/kapi/v2/qing_dw/getDwTables";
    /** 获取表元数据 */
    private static final String API_GET_DW_TABLE_META = "/kapi/v2/qing_dw/getDwTableMeta";
    /** 流式获取表数据 */
    private static final String API_GET_DW_DATA_SET = "/kapi/v2/qing_dw/stream/getDwDataSet";
    /** 预置工作空间 */
    private static final String API_PRESET_WORKSPACE = "/kapi/v2/qing_dw/presetWorkspace";

    // ==================== HttpClient 配置常量 ====================
    /** 连接超时时间（毫秒） */
    private static final int CONNECT_TIMEOUT = 5000;

    /** 读取超时时间（毫秒） */
    private static final int SOCKET_TIMEOUT = 30000;

    /** 从连接池获取连接的超时时间（毫秒） */
    private static final int CONNECTION_REQUEST_TIMEOUT = 3000;

    /** 最大重试次数 */
    private static final int MAX_RETRIES = 2;
    /** 基础重试延迟 */
    private static final long RETRY_BASE_DELAY = 1000;

    // ==================== 缓存实例变量 ====================
    /** 连接信息缓存 */
    private final ConcurrentHashMap<String, DataCloudConnectionInfo> connectionInfoCache;
    /** 连接信息过期时间缓存 */
    private final ConcurrentHashMap<String, Long> connectionInfoExpireTimeCache;
    /** 连接信息缓存过期时间 */
    private static final long CONNECTION_INFO_TTL = 10 * 60 * 1000;

    /** AccessToken 缓存 */
    private final ConcurrentHashMap<String, String> accessTokenCache;
    /** AccessToken 过期时间缓存 */
    private final ConcurrentHashMap<String, Long> accessTokenExpireTimeCache;
    /** AccessToken 缓存过期时间 */
    private static final long ACCESS_TOKEN_TTL = 8 * 60 * 1000;

    /**
     * 私有构造函数（单例模式）
     *
     * 功能：
     * - 初始化连接信息缓存
     * - 初始化连接信息过期时间缓存
     * - 初始化 AccessToken 缓存
     * - 初始化 AccessToken 过期时间缓存
     */
    private DataCloudApiClient() {
        // All four maps are keyed by the tenant|user|mode string from buildCacheKey.
        // getConnectionInfo and getAccessToken always write a value map and its expiry map
        // together for the same key, and executePost, executePostForStream and clearCache remove
        // them together.
        this.connectionInfoCache = new ConcurrentHashMap<>();
        this.connectionInfoExpireTimeCache = new ConcurrentHashMap<>();
        this.accessTokenCache = new ConcurrentHashMap<>();
        this.accessTokenExpireTimeCache = new ConcurrentHashMap<>();
    }

    /**
     * 获取单例实例
     *
     * @return DataCloudApiClient 实例
     */
    public static DataCloudApiClient getInstance() {
        // The instance is built eagerly when the class loads, so every caller shares the same
        // caches. ConcurrentHashMap lets threads read and write entries without extra locking, but
        // two threads that miss at the same moment may each fetch and store their own entry, and
        // the last write wins.
        return INSTANCE;
    }

    /**
     * 获取缓存的 DataCloud 连接信息（委托给私有方法）
     * <p>
     * 返回包含 baseUrl、appId、appSecret、identity 等信息的连接对象，
     * 调用方可通过 {@link DataCloudConnectionInfo#getIdentity()} 获取 x-acgw-identity 值。
     *
     * @return DataCloudConnectionInfo 连接信息，包含 identity 字段
     */
    public DataCloudConnectionInfo getCachedConnectionInfo() {
        // Uses the same cache and mode switch as the API calls, so a miss triggers a remote fetch.
        // The result can be null, or an info object that failed isValid; such an object is
        // returned but never cached.
        return getConnectionInfo();
    }

    // ==================== 对外 API 方法 ====================

    /**
     * 获取数据空间和表列表
     *
     * 功能：
     * - 调用 DataCloud getDwTables API
     *
     * @return JSONObject 数据源数据
     */
    public JSONObject getDwTables() {
        log.info("DataCloudApiClient - 开始获取数据空间和表列表");
        // No body is sent: executePost receives null, so sendPostInternal attaches no entity and
        // the request carries only headers.
        return executePost(API_GET_DW_TABLES, null);
    }

    /**
     * 获取表元数据
     *
     * 功能：
     * - 调用 DataCloud getDwTableMeta API
     * - 获取指定表的元数据信息
     *
     * @param dataspaceName 数据空间名称
     * @param tableName 表名称
     * @param preset 是否预置（可选）
     * @return JSONObject 表元数据
     */
    public JSONObject getDwTableMeta(String dataspaceName, String tableName, Boolean preset) {
        log.info("DataCloudApiClient - 开始获取表元数据: dataspaceName={}, tableName={}", dataspaceName, tableName);

        // A null or empty name returns null before any network work. A caller can tell this apart
        // from a failed request only by the error log.
        if (dataspaceName == null || dataspaceName.isEmpty()) {
            log.error("DataCloudApiClient - dataspaceName 不能为空");
            return null;
        }
        if (tableName == null || tableName.isEmpty()) {
            log.error("DataCloudApiClient - tableName 不能为空");
            return null;
        }

        JSONObject requestBody = new JSONObject();
        requestBody.put("dataspaceName", dataspaceName);
        requestBody.put("tableName", tableName);
        // preset is added only when non-null, so passing null leaves the key out of the body
        // entirely instead of sending false.
        if (preset != null) {
            requestBody.put("preset", preset);
        }

        // Returns null when no base URL or token can be obtained or every attempt fails. It
        // returns an object with errorCode for a non-200 status, and otherwise the parsed server
        // JSON.
        return executePost(API_GET_DW_TABLE_META, requestBody.toJSONString());
    }



    /**
     * 流式获取表数据
     *
     * 功能：
     * - 调用 DataCloud getDwDataSet 流式 API
     * - 以 List<JSONObject> 格式返回每行数据的完整 JSONObject
     *
     * @param dataspaceName 数据空间名称
     * @param tableName 表名称
     * @param selectFields 需要查询的字段列表（可选，不传则不限定字段）
     * @param filters 过滤条件数组（可选）
     * @param preset 是否预置（可选）
     * @return 表数据（流式读取）
     */
    public List<JSONObject> getDwDataSet(String dataspaceName, String tableName, List<String> selectFields, JSONArray filters, Boolean preset) {
        log.info("DataCloudApiClient - 开始流式获取表数据: dataspaceName={}, tableName={}", dataspaceName, tableName);

        // Uses the same early null return as getDwTableMeta, so no request is made without both
        // names.
        if (dataspaceName == null || dataspaceName.isEmpty()) {
            log.error("DataCloudApiClient - dataspaceName 不能为空");
            return null;
        }
        if (tableName == null || tableName.isEmpty()) {
            log.error("DataCloudApiClient - tableName 不能为空");
            return null;
        }

        JSONObject requestBody = new JSONObject();
        requestBody.put("dataspaceName", dataspaceName);
        requestBody.put("tableName", tableName);
        // An empty list or array is treated like null and left out of the body, so an empty
        // selectFields sends no field list at all.
        if (selectFields != null && !selectFields.isEmpty()) {
            requestBody.put("selectFields", selectFields);
        }
        if (filters != null && !filters.isEmpty()) {
            requestBody.put("filters", filters);
        }
        if (preset != null) {
            requestBody.put("preset", preset);
        }
        // The list holds one JSONObject for each non-blank line of the stream. On an error event
        // or a non-200 status it holds a single error object instead. null means no base URL or
        // token was available, or every connection attempt failed.
        return executePostForStream(API_GET_DW_DATA_SET, requestBody.toJSONString());
    }

    /**
     * 预置工作空间
     *
     * 功能：
     * - 调用 DataCloud presetWorkspace API
     * - 预置指定的工作空间
     *
     * @param names 工作空间名称列表
     * @return JSONObject 预置结果数据
     */
    public JSONObject presetWorkspace(List<String> names) {
        log.info("DataCloudApiClient - 开始预置工作空间: names={}", names);

        // An empty list is rejected the same way as null, so no request is ever sent with an empty
        // names array.
        if (names == null || names.isEmpty()) {
            log.error("DataCloudApiClient - names 不能为空");
            return null;
        }

        JSONObject requestBody = new JSONObject();
        requestBody.put("names", names);

        return executePost(API_PRESET_WORKSPACE, requestBody.toJSONString());
    }

    // ==================== 缓存 key 构建 ====================

    /**
     * 构建缓存 key
     * <p>
     * 格式：tenantId|userId|mode，确保不同租户/用户/模式之间缓存隔离。
     * <p>
     * tenantId 和 userId 通过反射从 RequestContext 获取，获取失败时使用空字符串。
     *
     * @return 缓存 key
     */
    private String buildCacheKey() {
        // Both ids start empty. If reflection throws, or RequestContext.get() returns null, they
        // stay empty, and all such callers share one cache entry per mode.
        String tenantId = "";
        String userId = "";
        try {
            // 通过反射获取当前请求上下文
            Class<?> requestContextClass = TypesContainer.getOrRegister("kd.bos.context.RequestContext");
            Method getMethod = requestContextClass.getMethod("get");
            Object ctx = getMethod.invoke(null);
            if (ctx != null) {
                Method getTenantIdMethod = ctx.getClass().getMethod("getTenantId");
                Object tenantIdValue = getTenantIdMethod.invoke(ctx);
                if (tenantIdValue != null) {
                    tenantId = tenantIdValue.toString();
                }
                Method getCurrUserIdMethod = ctx.getClass().getMethod("getCurrUserId");
                Object userIdValue = getCurrUserIdMethod.invoke(ctx);
                if (userIdValue != null) {
                    userId = userIdValue.toString();
                }
            }
        } catch (Exception e) {
            log.warn("DataCloudApiClient - 获取租户/用户ID失败，使用默认缓存key", e);
        }
        // The mode is part of the key, so info fetched in IGA mode is never served after a switch
        // to K_AGENT, or the other way round. For example, tenant 1001 and user 42 in IGA mode
        // give "1001|42|IGA".
        String mode = EightDAgentConfigService.getInstance().isIgaMode() ? "IGA" : "KAGENT";
        return tenantId + "|" + userId + "|" + mode;
    }

    /**
     * 清除所有缓存
     *
     * 功能：
     * - 清除连接信息缓存
     * - 清除连接信息过期时间缓存
     * - 清除 AccessToken 缓存
     * - 清除 AccessToken 过期时间缓存
     */
    public void clearCache() {
        // Clears the entries of every tenant, user and mode, not only the caller's. The next call
        // for any key fetches connection info again and logs in again.
        connectionInfoCache.clear();
        connectionInfoExpireTimeCache.clear();
        accessTokenCache.clear();
        accessTokenExpireTimeCache.clear();
        log.info("DataCloudApiClient - 缓存已全部清除");
    }

    // ==================== 私有方法 ====================

    /**
     * 获取连接信息（带缓存）
     * 功能：
     * - 检查缓存是否有效
     * - 缓存有效则直接返回
     * - 缓存失效则从 K_AGENT 或 IGA 获取
     * - 更新缓存和过期时间
     * @return DataCloudConnectionInfo 连接信息
     */
    private DataCloudConnectionInfo getConnectionInfo() {
        // The key is recomputed on every call, so it follows whatever tenant, user and mode are
        // current when the call is made.
        String cacheKey = buildCacheKey();
        long now = System.currentTimeMillis();

        // 检查缓存是否有效
        Long expireTime = connectionInfoExpireTimeCache.get(cacheKey);
        DataCloudConnectionInfo cached = connectionInfoCache.get(cacheKey);
        // The object and its expiry must both be present, and the expiry must lie in the future.
        // With the 10-minute TTL, info stored at t=0 is reused up to t=599999 ms and fetched again
        // at t=600000.
        if (cached != null && expireTime != null && now < expireTime) {
            return cached;
        }

        DataCloudConnectionInfo connInfo;
        // 根据认证模式获取连接信息
        EightDAgentConfigService config = EightDAgentConfigService.getInstance();
        // Both sources catch their own failures and return null instead of throwing, so a failed
        // fetch leaves the cache as it was.
        if (config.isIgaMode()) {
            connInfo = getConnectionInfoFromIga();
        } else {
            connInfo = getConnectionInfoFromKAgent();
        }

        // spaceName 和 preset 未设置时使用配置参数
        if (connInfo != null && connInfo.isValid()) {
            // Defaults are applied and the entry cached only for valid info. Invalid info is still
            // returned, but it is fetched again on the next call. A blank space name falls back to
            // the configured DataCloud space.
            if (connInfo.getSpaceName() == null || connInfo.getSpaceName().isEmpty()) {
                connInfo.setSpaceName(config.getDataCloudSpaceName());
            }
            // A false preset setting becomes null rather than Boolean.FALSE, so this path only
            // ever stores TRUE or null.
            if (connInfo.getPreset() == null) {
                connInfo.setPreset(config.isDataCloudPreset() ? Boolean.TRUE : null);
            }
            connectionInfoCache.put(cacheKey, connInfo);
            // Expiry counts from the time read at the top of the method, before the remote fetch,
            // so the time spent fetching is part of the 10 minutes.
            connectionInfoExpireTimeCache.put(cacheKey, now + CONNECTION_INFO_TTL);
        }

        return connInfo;
    }

    /**
     * 从 IGA 获取连接信息
     * @return DataCloudConnectionInfo 连接信息
     */
    private DataCloudConnectionInfo getConnectionInfoFromIga() {
        // The outer catch turns any unexpected exception from the steps below into null, the same
        // result every explicit failure branch gives.
        try {
            String userCenterBaseUrl = EightDAgentConfigService.getInstance().getUserCenterBaseUrl();

            if (userCenterBaseUrl == null || userCenterBaseUrl.isEmpty()) {
                log.error("DataCloudApiClient - IGA模式：用户中心地址未配置");
                return null;
            }

            // This token authenticates both the product lookup and the credential lookup below, so
            // it is fetched once and reused for both.
            String igaToken = IgaClientUtils.getERPAccessToken(userCenterBaseUrl);
            if (igaToken == null || igaToken.isEmpty()) {
                log.error("DataCloudApiClient - IGA模式：获取IGA Token失败");
                return null;
            }

            // 使用SDK方式获取当前产品实例信息
            String baseUrl = null;
            String accountId = null;
            try {
                UserCenterSdkResult<ProductInstance> productResult = UserCenterSdk.getCurrentProduct(igaToken, false);
                // A null result is not treated as an error here: baseUrl stays null and the check
                // below rejects it. Only an explicit unsuccessful result returns early, with its
                // message logged.
                if (productResult != null) {
                    if (!productResult.isSuccess()) {
                        log.error("DataCloudApiClient - IGA模式：获取产品实例信息失败: {}", productResult.getMessage());
                        return null;
                    }
                    ProductInstance productInstance = productResult.getData();
                    if (productInstance != null) {
                        baseUrl = productInstance.getUrl();
                        accountId = productInstance.getAccountId();
                    }
                }
            } catch (Exception e) {
                log.error("DataCloudApiClient - IGA模式：调用getCurrentProduct异常", e);
                return null;
            }

            if (baseUrl == null || baseUrl.isEmpty()) {
                log.error("DataCloudApiClient - IGA模式：无法获取服务地址");
                return null;
            }

            // 使用UserCenterSdkHelper获取DC产品凭证
            String appId = null;
            String appSecret = null;
            String identity = null;
            try {
                // Credentials are requested for "dc" within the account found above. accountId may
                // still be null if the product instance had none, and it is passed on unchanged.
                ProductCredential credential = UserCenterSdkHelper.getProductCredential(
                        userCenterBaseUrl,
                        igaToken,
                        "dc",
                        accountId);
                if (credential != null) {
                    appId = credential.getAppId();
                    appSecret = credential.getAppSecret();
                    identity = credential.getXAcgwIdentity();
                }
            } catch (Exception e) {
                log.error("DataCloudApiClient - IGA模式：调用getProductCredential异常", e);
                return null;
            }

            // identity is not required. A credential with only appId and appSecret still succeeds,
            // and buildHeaders then leaves out the x-acgw-identity header.
            if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
                log.error("DataCloudApiClient - IGA模式：获取DataCloud产品凭证失败");
                return null;
            }

            log.info("DataCloudApiClient - IGA模式：成功获取DataCloud连接信息, baseUrl={}", baseUrl);
            // The K_AGENT path fills the fifth constructor argument with its space name. Here it
            // is null, so getConnectionInfo falls back to the configured space name.
            DataCloudConnectionInfo info = new DataCloudConnectionInfo(
                    baseUrl, appId, appSecret, accountId, null, null);
            info.setIdentity(identity);
            // Both modes take the tenant header name and value from KAgentAPISyncUtils.
            // buildHeaders adds the header only when both are non-null.
            info.setTenantIdKey(KAgentAPISyncUtils.getTenantidKey());
            info.setTenantIdValue(KAgentAPISyncUtils.getTenantidValue());
            return info;
        } catch (Exception e) {
            log.error("DataCloudApiClient - IGA模式获取连接信息异常", e);
            return null;
        }
    }

    /**
     * Copies the K_AGENT sync model's fields into connection info without checking them.
     * getConnectionInfo's isValid check then decides whether the result is cached. A null model or
     * any exception gives null.
     */
    private DataCloudConnectionInfo getConnectionInfoFromKAgent() {
        try {
            KAgentAPISyncModel model = KAgentAPISyncModelServiceImpl.getInstance().getKAgentAPISyncModel("K_AGENT");
            if (model == null) {
                log.error("DataCloudApiClient - KAGENT模式：获取K_AGENT配置失败");
                return null;
            }

            log.info("DataCloudApiClient - KAGENT模式：成功获取DataCloud连接信息, baseUrl={}", model.getDataCloudUrl());
            DataCloudConnectionInfo info = new DataCloudConnectionInfo(
                    model.getDataCloudUrl(),
                    model.getAppId(),
                    model.getAppSecret(),
                    model.getAccountId(),
                    model.getSpaceName(),
                    null);
            info.setIdentity(model.getIdentity());
            info.setTenantIdKey(KAgentAPISyncUtils.getTenantidKey());
            info.setTenantIdValue(KAgentAPISyncUtils.getTenantidValue());
            return info;
        } catch (Exception e) {
            log.error("DataCloudApiClient - KAGENT模式获取连接信息异常", e);
            return null;
        }
    }

    /**
     * 获取用户中心基础地址
     * @return String 用户中心基础地址
     */
    private String getUserCenterBaseUrl() {
        return EightDAgentConfigService.getInstance().getUserCenterBaseUrl();
    }

    /**
     * 获取 OpenAPI AccessToken
     * 功能：
     * - 检查缓存是否有效
     * - 缓存有效则直接返回
     * - 缓存失效则从 OpenAPI 获取新的 AccessToken
     * - 更新缓存和过期时间
     *
     * @param forceRefresh 是否强制刷新
     * @return String AccessToken
     */
    private String getAccessToken(boolean forceRefresh) {
        // The token is cached under the same key as the connection info, so a token never crosses
        // tenants, users or modes.
        String cacheKey = buildCacheKey();

        // 检查缓存是否有效
        if (!forceRefresh) {
            String cached = accessTokenCache.get(cacheKey);
            Long expireTime = accessTokenExpireTimeCache.get(cacheKey);
            // The 8-minute TTL is shorter than the 10-minute connection TTL. A token fetched at
            // t=0 is reused up to t=479999 ms.
            if (cached != null && expireTime != null && System.currentTimeMillis() < expireTime) {
                log.debug("DataCloudApiClient - 使用缓存的 AccessToken");
                return cached;
            }
        }

        // Connection info is resolved on a cache miss or a forced refresh, because both login
        // steps need its base URL and credentials. A forced refresh still accepts cached
        // connection info, so only the login is repeated.
        DataCloudConnectionInfo connInfo = getConnectionInfo();
        if (connInfo == null || !connInfo.isValid()) {
            log.error("DataCloudApiClient - 获取连接信息失败，无法获取AccessToken");
            return null;
        }

        String accessToken;
        try {
            // 第一步：获取app_token
            // 使用 /api/getAppToken.do 获取应用令牌（appId + appSecret）
            String appTokenUrl = connInfo.getBaseUrl() + "/api/getAppToken.do";
            // The first step posts the app credentials as form data. The reply must be JSON with
            // status true and a non-empty data.app_token. A reply that is not JSON makes
            // JSON.parseObject throw, which the outer catch turns into null.
            String appTokenBody = "appId=" + URLEncoder.encode(connInfo.getAppId(), "UTF-8")
                    + "&appSecret=" + URLEncoder.encode(connInfo.getAppSecret(), "UTF-8");
            String appTokenResponse = sendFormPost(appTokenUrl, appTokenBody);
            if (appTokenResponse == null || appTokenResponse.isEmpty()) {
                log.error("DataCloudApiClient - 获取AppToken请求失败");
                return null;
            }

            JSONObject appTokenJson = JSON.parseObject(appTokenResponse);
            // Boolean.TRUE.equals treats a missing or null status the same as false.
            if (!Boolean.TRUE.equals(appTokenJson.getBoolean("status"))) {
                log.error("DataCloudApiClient - 获取AppToken失败: {}", appTokenResponse);
                return null;
            }

            JSONObject appTokenData = appTokenJson.getJSONObject("data");
            String appToken = appTokenData != null ? appTokenData.getString("app_token") : null;
            if (appToken == null || appToken.isEmpty()) {
                log.error("DataCloudApiClient - 获取AppToken失败，响应中无app_token: {}", appTokenResponse);
                return null;
            }

            // 第二步：使用app_token获取access_token
            // 使用 /api/login.do 获取用户令牌（user + app_token）
            String loginUrl = connInfo.getBaseUrl() + "/api/login.do";
            // The login uses the appId as the user together with the app token. A successful
            // reply's data.access_token is the value later sent in the accesstoken header.
            String loginBody = "user=" + URLEncoder.encode(connInfo.getAppId(), "UTF-8")
                    + "&apptoken=" + URLEncoder.encode(appToken, "UTF-8");
            String loginResponse = sendFormPost(loginUrl, loginBody);
            if (loginResponse == null || loginResponse.isEmpty()) {
                log.error("DataCloudApiClient - 获取AccessToken请求失败");
                return null;
            }

            JSONObject loginJson = JSON.parseObject(loginResponse);
            if (!Boolean.TRUE.equals(loginJson.getBoolean("status"))) {
                log.error("DataCloudApiClient - 获取AccessToken失败: {}", loginResponse);
                return null;
            }

            JSONObject loginData = loginJson.getJSONObject("data");
            accessToken = loginData != null ? loginData.getString("access_token") : null;
            if (accessToken == null || accessToken.isEmpty()) {
                log.error("DataCloudApiClient - 获取AccessToken失败，响应中无access_token: {}", loginResponse);
                return null;
            }
            // 更新缓存
            accessTokenCache.put(cacheKey, accessToken);
            accessTokenExpireTimeCache.put(cacheKey, System.currentTimeMillis() + ACCESS_TOKEN_TTL);
            log.info("DataCloudApiClient - 成功获取OpenAPI AccessToken");
            return accessToken;
        } catch (Exception e) {
            log.error("DataCloudApiClient - 获取AccessToken异常", e);
            return null;
        }
    }

    /**
     * 发送 application/x-www-form-urlencoded 格式的 POST 请求
     *
     * @param url 请求 URL
     * @param formBody 表单数据（如 "appId=xxx&appSecret=xxx"）
     * @return 响应字符串
     */
    private String sendFormPost(String url, String formBody) {
        // Unlike sendPostInternal, this makes a single attempt with no retry. Any non-200 status
        // or IOException gives null, which getAccessToken logs as a failed request.
        log.debug("DataCloudApiClient - 表单POST请求: {}", url);
        // A new client is built and closed for every request, so no pooled connections carry over
        // between calls.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            if (formBody != null && !formBody.isEmpty()) {
                httpPost.setEntity(new StringEntity(formBody, StandardCharsets.UTF_8));
            }
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The body is read before the status check so the error log can include it.
                String responseStr = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;

                if (statusCode == 200) {
                    return responseStr;
                }
                log.error("DataCloudApiClient - 表单POST请求HTTP错误，状态码: {}, 响应: {}", statusCode, responseStr);
                return null;
            }
        } catch (IOException e) {
            log.error("DataCloudApiClient - 表单POST请求异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 构建请求头
     *
     * @param accessToken 访问令牌
     * @return Map 请求头
     */
    private Map<String, String> buildHeaders(String accessToken) {
        Map<String, String> headers = new HashMap<>();
        // The access token travels in a header named accesstoken. Content-Type is always JSON,
        // even for getDwTables, which sends no body.
        headers.put("accesstoken", accessToken);
        headers.put("Content-Type", "application/json");

        // 添加 x-acgw-identity 和 tenantId（仅在有值时添加）
        String cacheKey = buildCacheKey();
        // The map is read directly instead of through getConnectionInfo, and expiry is not
        // checked. If the entry is absent, for example after a 401 clean-up, only the two base
        // headers are sent.
        DataCloudConnectionInfo connInfo = connectionInfoCache.get(cacheKey);
        if (connInfo != null) {
            if (connInfo.getIdentity() != null && !connInfo.getIdentity().isEmpty()) {
                headers.put("x-acgw-identity", connInfo.getIdentity());
            }
            if (connInfo.getTenantIdKey() != null && connInfo.getTenantIdValue() != null) {
                headers.put(connInfo.getTenantIdKey(), connInfo.getTenantIdValue());
            }
        }
        return headers;
    }

    /**
     * 获取 DataCloud 基础地址
     *
     * @return DataCloud 服务地址
     */
    private String getDataCloudBaseUrl() {
        // Resolving the base URL is the first step of every API call, so this is where connection
        // info is first fetched or served from the cache.
        DataCloudConnectionInfo connInfo = getConnectionInfo();
        if (connInfo == null || connInfo.getBaseUrl() == null) {
            log.error("DataCloudApiClient - DataCloud 服务地址未获取");
            return null;
        }
        String baseUrl = connInfo.getBaseUrl();
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return baseUrl;
    }

    /**
     * 创建 HttpClient
     *
     * 功能：
     * - 使用配置的超时时间创建 HTTP 客户端
     * - 支持连接超时、读取超时、连接请求超时
     *
     * 超时时间说明：
     * - CONNECT_TIMEOUT (5000ms): 建立 TCP 连接的超时时间
     * - SOCKET_TIMEOUT (30000ms): 等待数据返回的超时时间
     * - CONNECTION_REQUEST_TIMEOUT (3000ms): 从连接池获取连接的超时时间
     *
     * @return CloseableHttpClient 实例
     */
    private CloseableHttpClient createHttpClient() {
        // Timeouts: 5 s to connect, 30 s of silence between reads, and 3 s to obtain a connection
        // from the client's pool. The socket timeout counts between reads, so a long stream that
        // keeps sending data is not cut off by it.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)                         // 连接超时
                .setSocketTimeout(SOCKET_TIMEOUT)                           // 读取超时
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)    // 连接请求超时
                .build();
        return HttpClients.custom()
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * 执行 POST 请求（带401重试）
     *
     * 功能：
     * - 构建完整的 API URL
     * - 包含 accesstoken 认证头的请求
     * - 支持 401 错误时刷新 token 并重试一次
     * - 返回解析后的 JSON 响应
     *
     * @param apiPath API 路径
     * @param body 请求体（JSON 字符串）
     * @return JSONObject 解析后的响应数据
     */
    private JSONObject executePost(String apiPath, String body) {
        // The base URL is resolved before the token, so a missing connection fails before any
        // login is tried. Both steps reuse the same cached connection info.
        String baseUrl = getDataCloudBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + apiPath;
        String accessToken = getAccessToken(false);

        if (accessToken == null || accessToken.isEmpty()) {
            log.error("DataCloudApiClient - AccessToken 为空，无法发送请求");
            return null;
        }

        Map<String, String> headers = buildHeaders(accessToken);
        // sendPostInternal turns any non-200 status into an errorCode holding the status text, and
        // a 200 body may also carry its own errorCode. Either form of "401" triggers one forced
        // token refresh and one resend.
        JSONObject result = sendPostInternal(url, headers, body);

        // 检查是否需要 401 重试
        if (result != null && "401".equals(result.getString("errorCode"))) {
            log.info("DataCloudApiClient - 收到 401 错误，刷新 Token 后重试");
            // forceRefresh bypasses the token cache but not the connection-info cache, so the same
            // base URL and credentials are used to log in again.
            accessToken = getAccessToken(true);
            if (accessToken != null && !accessToken.isEmpty()) {
                headers = buildHeaders(accessToken);
                result = sendPostInternal(url, headers, body);
                log.info("DataCloudApiClient - 401 重试完成");
            } else {
                log.error("DataCloudApiClient - 刷新 AccessToken 失败");
                // The 401 result is returned without clearing any cache, so the next call tries
                // the still-cached token again.
                return result;
            }
        }
        // 如果结果为空或重试后仍然是 401，清除连接信息缓存
        if (result == null || "401".equals(result.getString("errorCode"))) {
            // A null result (every attempt failed) or a second 401 removes all four entries for
            // this key, so the next call fetches connection info from IGA or K_AGENT and logs in
            // again. Other codes, such as 500, leave the caches alone.
            log.warn("DataCloudApiClient - 401 重试后仍失败，清除连接信息缓存");
            String cacheKeyToClear = buildCacheKey();
            connectionInfoCache.remove(cacheKeyToClear);
            connectionInfoExpireTimeCache.remove(cacheKeyToClear);
            accessTokenCache.remove(cacheKeyToClear);
            accessTokenExpireTimeCache.remove(cacheKeyToClear);
        }
        return result;
    }


    /**
     * 执行 POST 流式请求（带401重试，以 List 格式返回每行 JSONObject）
     *
     * 功能：
     * - 构建完整的 API URL
     * - 包含 accesstoken 认证头的请求
     * - 支持 401 错误时刷新 token 并重试一次
     * - 逐行读取流式响应中的 JSON 数据
     * - 支持 Connection: keep-alive 和 Cache-Control: no-cache 头
     *
     * @param apiPath API 路径
     * @param body 请求体（JSON 字符串）
     * @return List<JSONObject> 表示每行数据的 JSONObject 列表
     */
    private List<JSONObject> executePostForStream(String apiPath, String body) {
        String baseUrl = getDataCloudBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + apiPath;
        String accessToken = getAccessToken(false);

        if (accessToken == null || accessToken.isEmpty()) {
            log.error("DataCloudApiClient - AccessToken 为空，无法发送请求");
            return null;
        }

        Map<String, String> headers = buildHeaders(accessToken);
        // The stream request adds keep-alive and no-cache headers. They must be added again after
        // a refresh, because buildHeaders returns a new map each time.
        headers.put("Connection", "keep-alive");
        headers.put("Cache-Control", "no-cache");

        List<JSONObject> result = sendPostForStreamInternal(url, headers, body);

        // 检查是否需要 401 重试（流式响应返回 List<JSONObject>）
        if (result != null && !result.isEmpty()) {
            // Only the first element is checked. A non-200 status or an error event always yields
            // a one-element list, so its errorCode sits at index 0. An empty list, meaning no data
            // lines, counts as success.
            JSONObject firstRecord = result.get(0);
            if (firstRecord != null && "401".equals(firstRecord.getString("errorCode"))) {
                log.info("DataCloudApiClient - 流式响应收到 401 错误，刷新 Token 后重试");
                accessToken = getAccessToken(true);
                if (accessToken != null && !accessToken.isEmpty()) {
                    headers = buildHeaders(accessToken);
                    headers.put("Connection", "keep-alive");
                    headers.put("Cache-Control", "no-cache");
                    result = sendPostForStreamInternal(url, headers, body);
                    log.info("DataCloudApiClient - 401 重试完成");
                } else {
                    log.error("DataCloudApiClient - 刷新 AccessToken 失败");
                    // As in executePost, the 401 list is returned as it is and the caches are kept
                    // when the forced refresh yields no token.
                    return result;
                }
            }
        }
        // 如果结果为空或重试后仍然是 401，清除连接信息缓存
        if (result == null || (result != null && !result.isEmpty()
                && result.get(0) != null && "401".equals(result.get(0).getString("errorCode")))) {
            // Same rule as executePost: null, or a 401 still in the first element, removes this
            // key's connection info and token so the next call starts from scratch.
            log.warn("DataCloudApiClient - 401 重试后仍失败，清除连接信息缓存");
            String cacheKeyToClear = buildCacheKey();
            connectionInfoCache.remove(cacheKeyToClear);
            connectionInfoExpireTimeCache.remove(cacheKeyToClear);
            accessTokenCache.remove(cacheKeyToClear);
            accessTokenExpireTimeCache.remove(cacheKeyToClear);
        }
        return result;
    }

    /**
     * 内部方法：发送 POST 请求
     *
     * 功能：
     * - 发送 POST 请求
     * - 设置请求头
     * - 解析响应字符串为 JSONObject
     *
     * 错误处理：
     * - IOException：重试机制，最多重试2次，采用线性退避策略；等待被中断时停止重试
     * - HTTP 非200响应：记录错误日志，返回包含错误信息的 JSONObject
     * - 空响应：返回空 JSONObject
     *
     * 重试策略：
     * - 最大重试次数：MAX_RETRIES (2次)
     * - 基础延迟：RETRY_BASE_DELAY (1000ms)
     * - 延迟公式：RETRY_BASE_DELAY * (重试次数 + 1)
     *
     * @param url 请求 URL
     * @param headers 请求头
     * @param body 请求体
     * @return JSONObject 解析后的响应数据，失败时返回 null
     */
    private JSONObject sendPostInternal(String url, Map<String, String> headers, String body) {
        // Each attempt builds and closes its own client, so a retry always starts on a new
        // connection.
        log.info("DataCloudApiClient - POST 请求: {}", url);

        IOException lastException = null;
        // i runs from 0 to MAX_RETRIES, which is three attempts in total. Only an IOException
        // leads to another attempt; any HTTP status returns at once.
        for (int i = 0; i <= MAX_RETRIES; i++) {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpPost httpPost = new HttpPost(url);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        httpPost.setHeader(entry.getKey(), entry.getValue());
                    }
                }
                if (body != null && !body.isEmpty()) {
                    httpPost.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
                }
                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    String responseStr = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;

                    if (statusCode == 200) {
                        if (responseStr != null && !responseStr.isEmpty()) {
                            // A 200 body that cannot be parsed as a JSON object makes
                            // JSON.parseObject throw a runtime exception. Neither this method nor
                            // executePost catches it, so it reaches the public caller.
                            return JSON.parseObject(responseStr);
                        }
                        // An empty 200 body becomes an empty object rather than null, so the
                        // caller sees success with no fields and no cache is cleared.
                        return new JSONObject();
                    }

                    // 非200响应，构建包含 errorCode 的错误响应，确保上层 401 重试逻辑能识别
                    log.error("DataCloudApiClient - HTTP 错误，状态码: {}, 响应: {}", statusCode, responseStr);
                    JSONObject errorResult = new JSONObject();
                    // The status becomes a string errorCode, for example 401 gives "401", to match
                    // the string comparison in executePost. The server's own body is only logged,
                    // never returned.
                    errorResult.put("errorCode", String.valueOf(statusCode));
                    errorResult.put("message", "HTTP error: " + statusCode);
                    return errorResult;
                }
            } catch (IOException e) {
                lastException = e;
                if (i < MAX_RETRIES) {
                    // Linear backoff waits 1000 ms after the first failure and 2000 ms after the
                    // second. The third failure falls through without sleeping, so waits add at
                    // most 3 s.
                    long delay = RETRY_BASE_DELAY * (i + 1);
                    log.warn("DataCloudApiClient - POST 请求连接异常，第{}次重试（等待{}ms）: {}", i + 1, delay, e.getMessage());
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying. The method then logs and
                        // returns null, the same as when all retries are used up.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        log.error("DataCloudApiClient - POST 请求失败，已达最大重试次数: {}", url, lastException);
        return null;
    }

    /**
     * 内部方法：发送 POST 流式请求（以 List 格式返回每行 JSONObject）
     *
     * 功能：
     * - 发送 POST 流式请求
     * - 逐行读取响应，遇到 event: error 行时以其后一行作为错误数据返回
     * - 解析每行 JSON 数据并添加到 List<JSONObject> 结果中
     *
     * 错误处理：
     * - IOException：重试机制，最多重试2次，采用线性退避策略；等待被中断时停止重试
     * - HTTP 非200响应：记录错误日志，返回包含 errorCode 的 List<JSONObject>
     * - 行数据解析异常：抛出异常
     * - 空响应：返回空 List<JSONObject>
     *
     * 重试策略：
     * - 最大重试次数：MAX_RETRIES (2次)
     * - 基础延迟：RETRY_BASE_DELAY (1000ms)
     * - 延迟公式：RETRY_BASE_DELAY * (重试次数 + 1)
     *
     * @param url 请求 URL
     * @param headers 请求头
     * @param body 请求体
     * @return List<JSONObject> 每行数据的 JSONObject 列表，失败时返回 null
     */
    private List<JSONObject> sendPostForStreamInternal(String url, Map<String, String> headers, String body) {
        log.info("DataCloudApiClient - 流式 POST 请求: {}", url);

        IOException lastException = null;
        for (int i = 0; i <= MAX_RETRIES; i++) {
            // The list is recreated for each attempt, so rows read before an IOException partway
            // through the stream are dropped and the retried attempt starts empty.
            List<JSONObject> dataList = new ArrayList<>();
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpPost httpPost = new HttpPost(url);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        httpPost.setHeader(entry.getKey(), entry.getValue());
                    }
                }
                if (body != null && !body.isEmpty()) {
                    httpPost.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
                }
                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // The status is checked before the body is touched. A non-200 body is never
                    // read, only closed along with the response.
                    if (statusCode != 200) {
                        log.error("DataCloudApiClient - HTTP 错误，状态码: {}", statusCode);
                        // 构建包含 errorCode 的错误响应，确保上层 401 重试逻辑能识别
                        JSONObject errorResult = new JSONObject();
                        errorResult.put("errorCode", String.valueOf(statusCode));
                        errorResult.put("message", "HTTP error: " + statusCode);
                        dataList.add(errorResult);
                        return dataList;
                    }

                    HttpEntity entity = response.getEntity();
                    try (InputStream inputStream = entity.getContent();
                         BufferedReader reader = new BufferedReader(
                                 new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        String line;
                        String ERROR_PREFIX = "event: error";
                        boolean isErrorResponse = false;
                        // Reads to the end of the stream and keeps every row in memory before
                        // returning. Any SSE field line other than "event: error", such as an id:
                        // line, goes to the parser and throws.
                        while ((line = reader.readLine()) != null) {
                            if (line.isEmpty()) continue;
                            String trimLine = line.trim();
                            // An "event: error" line only sets the flag. The next non-blank line
                            // is then taken as the error payload.
                            if (trimLine.startsWith(ERROR_PREFIX)) {
                                isErrorResponse = true;
                                continue;
                            }
                            // Parsing happens before the error check. A malformed line throws
                            // IllegalArgumentException or RuntimeException, which are not
                            // IOException, so they bypass the retry loop and reach getDwDataSet's
                            // caller.
                            JSONObject jsonLine = streamLineToJsonObject(trimLine);
                            if (isErrorResponse) {
                                log.error("DataCloudApiClient - 流式响应错误: {}", jsonLine.getString("message"));
                                // Rows already collected are discarded, so the caller gets a
                                // single error object whose errorCode executePostForStream can
                                // check at index 0.
                                dataList.clear();
                                dataList.add(jsonLine);
                                return dataList;
                            }
                            dataList.add(jsonLine);
                        }
                    }
                    // A 200 response with no data lines returns an empty list, which
                    // executePostForStream treats as success and does not retry.
                    return dataList;
                }
            } catch (IOException e) {
                lastException = e;
                if (i < MAX_RETRIES) {
                    // Uses the same 1000 ms, then 2000 ms backoff as sendPostInternal. An
                    // IOException while reading the body lands here too, so the whole request is
                    // sent again.
                    long delay = RETRY_BASE_DELAY * (i + 1);
                    log.warn("DataCloudApiClient - 流式POST请求连接异常，第{}次重试（等待{}ms）: {}", i + 1, delay, e.getMessage());
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

            }
        }
        // Reached after three IOExceptions or an interrupted wait. The last exception is logged
        // together with the URL.
        log.error("DataCloudApiClient - 流式POST请求失败，已达最大重试次数: {}", url, lastException);
        return null;
    }

    /**
     * 流式响应行数据转 JSONObject（兼容带 data: 前缀/无前缀的 JSON 行）
     *
     * 功能：
     * 1. 自动去除首尾空格，兼容无缩进的 JSON 行；
     * 2. 兼容带 data: 前缀（标准 SSE 格式）和无前缀（纯 JSON 行）；
     * 3. 空行或无前缀行解析失败抛 IllegalArgumentException；
     * 4. 带前缀行 JSON 解析失败抛 RuntimeException，携带原始数据便于排查。
     *
     * @param streamLine 流式响应单行原始数据（如 data: {"appName":"test"} 或 {"appName":"test"}）
     * @return 解析后的 JSONObject 对象
     * @throws RuntimeException 空行、格式异常、JSON 解析失败时抛出
     */
    private JSONObject streamLineToJsonObject(String streamLine) {
        // 步骤1：基础校验 - 空行/仅含空格的无效数据直接抛异常
        String trimLine = streamLine.trim();
        // sendPostForStreamInternal skips only lines that are fully empty. A line made only of
        // spaces is trimmed to empty before it arrives here, so this throw ends the whole stream
        // read.
        if (trimLine.isEmpty()) {
            log.error("原始行数据为空或仅含空格");
            throw new IllegalArgumentException("Raw line data is empty or contains only whitespace.");
        }

        // 步骤2：兼容data:前缀/无前缀 - 统一提取纯JSON字符串
        String JSON_PREFIX = "data: ";
        // Example: data: {"a":1} loses its six-character prefix and parses to an object with a=1,
        // while {"a":1} is parsed as it is. data:{"a":1}, with no space, does not match the
        // prefix, so the whole line is parsed and handled as an unprefixed line.
        String pureJsonStr; // 最终提取的纯JSON字符串
        // 分支1：包含data:前缀 → 截取前缀后的部分（兼容 data: { 格式）
        if (trimLine.startsWith(JSON_PREFIX)) {
            // 截取JSON_PREFIX.length()后的字符，再trim去除可能的空格（如 "data: { " 中 {前的空格）
            pureJsonStr = trimLine.substring(JSON_PREFIX.length()).trim();
        }
        // 分支2：无前缀 → 直接使用原字符串（纯JSON行）
        else {
            pureJsonStr = trimLine;
        }

        // 步骤3：解析JSON，异常精准定位
        try {
            return JSON.parseObject(pureJsonStr);
        } catch (Exception e) {
            // 区分格式错误（前缀/结构）和JSON内部错误，方便排查
            if (!trimLine.startsWith(JSON_PREFIX)) {
                log.error("数据行格式异常：{}", trimLine);
                throw new IllegalArgumentException(
                        String.format("Invalid data line format: %s", trimLine));
            } else {
                log.error("JSON 解析失败，原始 JSON：{}", pureJsonStr);
                throw new RuntimeException(
                        String.format("JSON parse failed. Raw JSON: %s", pureJsonStr), e);
            }
        }
    }

}
