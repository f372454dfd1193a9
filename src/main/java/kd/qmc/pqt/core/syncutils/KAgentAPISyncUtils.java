/*
 * Calls the data-center endpoints of the service configured under appid K_AGENT, adding
 * access-token, identity and tenant headers to each request. The three endpoint wrappers pass a
 * path to startPost or startPostDataSet. Those call boxPostParam, which loads the configuration,
 * fetches a token through getToken and expands the path into a full URL, and then send the request
 * through HttpClientUtils. The tenant header's name and value come from cached pqt_8d_param
 * records, with fallbacks when these are blank. Failures are logged and come back as a null or
 * empty result rather than an exception.
 */
package kd.qmc.pqt.core.syncutils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.pqt.core.model.kagent.KAgentAPISyncModel;
import kd.qmc.pqt.core.service.api.IKAgentAPISyncModelService;
import kd.qmc.pqt.core.service.impl.KAgentAPISyncModelServiceImpl;

/**
 * 第三方集成平台应用同步API接口处理
 */
public class KAgentAPISyncUtils {
    //日志
    public static final Log logger = LogFactory.getLog(KAgentAPISyncUtils.class);
    //获取数据源列表
    public static final String GET_DW_TABLES = "/kapi/v2/qing_dw/getDwTables";
    //获取数据源字段列表
    public static final String GET_DW_TABLE_META = "/kapi/v2/qing_dw/getDwTableMeta";
    //获取数据集详情
    public static final String GET_DW_DATA_SET = "/kapi/v2/qing_dw/stream/getDwDataSet";
    //同步配置的APPID
    public static final String DEFAULT_APPID = "K_AGENT";

    /**
     * 获取第三方应用接口同步服务对象
     * @return IKAgentAPISyncModelService
     */
    public static IKAgentAPISyncModelService getKAgentAPISyncModelServiceImpl(){
        return KAgentAPISyncModelServiceImpl.getInstance();
    }
    /**
     * 获取数据源列表
     * 用于获取数据中心中的对象列表，methodType为POST。
     * @return
     */
    public static JSONObject getDwTables() {
        // No body is sent, so the POST carries no entity. The null headers are replaced with an
        // empty map inside startPost.
        return startPost(GET_DW_TABLES, null, null);
    }
    /**
     * 获取数据源字段列表
     * 用于获取对象中的属性字段列表，methodType为POST。
     * @param body
     * @return
     */
    public static JSONObject getDwTableMeta(String body) {
        Map<String, String> header = new HashMap<String, String>();
        // HttpClientUtils already sets this Content-Type on POSTs; this entry overwrites it with
        // the same value.
        header.put("Content-Type", "application/json");
        return startPost(GET_DW_TABLE_META, header, body);

    }

    /**
     * 获取数据集详情
     * 返回的是一行行JSON文本。
     * 如果出现异常，会先返回event: error行，随后的数据行为异常信息。
     * @param body
     * @return
     */
    public static List<JSONObject> getDwDataSet(String body) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        header.put("Connection", "keep-alive");
        header.put("Cache-Control", "no-cache");
        // Results arrive as a list of parsed data lines. On any failure, including an error event
        // from the server, the list is empty; when the configuration is missing, the result is
        // null.
        return startPostDataSet(GET_DW_DATA_SET, header, body);
    }

    /**
     * 调用第三方应用接口进行同步
     * @param url
     * @param headers
     * @param body
     */
    public static JSONObject startPost(String url, Map<String, String> headers, String body) {
        // The header map is filled in place by boxPostParam and by the retry, so a map passed in
        // by the caller comes back holding the token and tenant entries.
        if (headers == null) {
            headers = new HashMap<String, String>(8);
        }
        String postUrl = boxPostParam(url, headers, body);
        if (StringUtils.isEmpty(postUrl)) {
            return null;
        }
        JSONObject result = null;
        try {
            result = HttpClientUtils.startPost(postUrl, headers, body);
            // A 401 is detected from an errorCode field in the JSON body, not from the HTTP
            // status. The request is then retried exactly once with a token fetched with the
            // refresh flag set, which replaces the accessToken and tenant headers. The identity
            // header from the first attempt is kept.
            if(result!=null&&"401".equals(result.getString("errorCode"))){
                logger.info("errorCode:401 ,retry start.");
                IKAgentAPISyncModelService kAgentAPISyncModelService = getKAgentAPISyncModelServiceImpl();
                KAgentAPISyncModel kAgentModel = kAgentAPISyncModelService.getKAgentAPISyncModel(DEFAULT_APPID);
                if (kAgentModel == null) {
                    logger.error("获取第三方应用同步配置信息失败。");
                    return null;
                }

                String token = getToken(kAgentModel,true);
                headers.put("accessToken", token);
                headers.put(getTenantidKey(), getTenantidValue());
                result = HttpClientUtils.startPost(postUrl, headers, body);
                logger.info("errorCode:401 ,retry end.");
                return result;
            }
        } catch (Exception e) {
            // If the first call throws, result is still null. If only the retry throws, the
            // original 401 response is returned.
            logger.error(String.format("第三方应用接口同步失败%s。", e.getMessage()), e);
        }
        return result;
    }

    /**
     * 调用第三方应用接口进行同步
     * @param url
     * @param headers
     * @param body
     */
    public static List<JSONObject> startPostDataSet(String url, Map<String, String> headers, String body) {
        if (headers == null) {
            headers = new HashMap<String, String>(8);
        }
        String postUrl = boxPostParam(url, headers, body);
        if (StringUtils.isEmpty(postUrl)) {
            return null;
        }
        // Unlike startPost, there is no 401 retry here, and when the call throws, the caller
        // receives this initial empty list.
        List<JSONObject> result = new ArrayList<JSONObject>(8);
        try {
            result = HttpClientUtils.startPostDataSet(postUrl, headers, body);

        } catch (Exception e) {
            logger.error(String.format("第三方应用接口同步失败%s。", e.getMessage()), e);
        }
        return result;
    }

    /**
     * 装箱处理
     * @param url
     * @param headers
     * @param body
     * @return
     */
    private static String boxPostParam(String url, Map<String, String> headers, String body) {
        if (headers ==null){
            logger.error("请求头为空。");
            return null;
        }
        // The configuration is reloaded and a token requested on every call, with the refresh flag
        // off.
        IKAgentAPISyncModelService kAgentAPISyncModelService = getKAgentAPISyncModelServiceImpl();
        KAgentAPISyncModel kAgentModel = kAgentAPISyncModelService.getKAgentAPISyncModel(DEFAULT_APPID);
        if (kAgentModel == null) {
            logger.error("获取第三方应用同步配置信息失败。");
            return null;
        }
        String dataCloudUrl = kAgentModel.getDataCloudUrl();
        String token = getToken(kAgentModel, false);
        // The path constant is appended to the configured base URL, so a base X with GET_DW_TABLES
        // gives X/kapi/v2/qing_dw/getDwTables.
        String postUrl = dataCloudUrl + url;
        headers.put("accessToken", token);
        headers.put("x-acgw-identity", kAgentModel.getIdentity());
        headers.put(getTenantidKey(), getTenantidValue());
        return postUrl;
    }

    /**
     * 获取Token
     * 根据配置使用OAuth2方式或AccessToken方式获取
     *
     * @return
     */
    private static String getToken(KAgentAPISyncModel kAgentModel ,boolean refreshToken) {
        if (kAgentModel == null) {
            logger.error("获取第三方应用同步配置信息失败。");
            return null;
        }
        String dataCloudUrl = kAgentModel.getDataCloudUrl();
        // The isOauth2 flag chooses between the single OAuth2 token URL and the app-token plus
        // login URL pair. All three URLs come from the same data-cloud base, and refreshToken is
        // passed through unchanged.
        boolean isOauth2Token = kAgentModel.isOauth2();
        String appTokenUrl = dataCloudUrl + "/api/getAppToken.do";
        String accessTokenUrl = dataCloudUrl + "/api/login.do";
        String oauth2TokenUrl = dataCloudUrl + "/kapi/oauth2/getToken";
        String token;
        if (isOauth2Token) {
            token = OpenAPISyncUtils.getOauth2Token(oauth2TokenUrl, kAgentModel.getAppId(), kAgentModel.getAppSecret(),
                    kAgentModel.getUserName(), kAgentModel.getAccountId(), refreshToken);
        } else {
            token = OpenAPISyncUtils.getAccessToken(appTokenUrl, accessTokenUrl, kAgentModel.getAppId(),
                    kAgentModel.getAppSecret(), kAgentModel.getTenantId(), kAgentModel.getAccountId(),
                    kAgentModel.getUserCell(), kAgentModel.getUsertype(), refreshToken);
        }
        return token;
    }

    /**
     * 获取配置值
     * @param configCode
     * @return
     */
    private static String getConfigValue(String configCode) {
        String selectFields = "value";
        QFilter[] filters = {new QFilter("number", QCP.equals, configCode)};
        // Reads from the cache rather than querying on each call. A missing record and a blank
        // value both yield null.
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

    /**
     * 获取TenantidKey
     * @return
     */
    public static String getTenantidKey() {
        String value = getConfigValue("8D_TenantidKey");
        // With no 8D_TenantidKey value, the header name defaults to tenantid.
        return StringUtils.isBlank(value) ? "tenantid" : value;
    }
    /**
     * 获取TenantidValue
     * @return
     */
    public static String getTenantidValue() {
        String value = getConfigValue("8D_TenantidValue");
        // With no 8D_TenantidValue value, the current request's tenant id is sent.
        return StringUtils.isBlank(value) ? RequestContext.get().getTenantId() : value;
    }

}
