/*
 * Calls the user-centre HTTP API for the current account and user, taking the base URL from the
 * first comma-separated value of the tenant's bos_svc_iga_config_info property. getERPAccessToken
 * first obtains a ticket from the platform login service through reflection, then exchanges it for
 * an access token by POST. getIgaCheck uses that token in a GET to ask whether the account is a
 * trial for a group, and getLLMSecret uses a caller-supplied token to fetch an API key for an
 * agent. Both GET calls go through sendHttpGetWithRetry, and failures are logged and turned into
 * false, null or empty results instead of being thrown.
 */
package kd.qmc.pqt.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 用户中心调用
 */
public class IGARequestHelper {

    /**
     * The login service is resolved by this class name through TypesContainer, so there is no
     * compile-time reference to it.
     */
    private static final String LOGINAUTHENTICATION_SERVICE_CLASSNAME = "kd.bos.login.service.impl.LoginAuthenticationServiceImpl";

    private static final Log logger = LogFactory.getLog(IGARequestHelper.class);

    /**
     * 通过licensetrial接口，判断当前客户是否是试用用户
     *
     * @param groupNumber 分组编号
     * @return 是否试用
     */
    public static Boolean getIgaCheck(String groupNumber) {
        // 获取租户ID和基础URL
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        // 从系统属性中获取配置信息
        String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", tenantId);
        if (StringUtils.isEmpty(igaConfig)) {
            logger.info("缺少用户中心变量bos_svc_iga_config_info");
            return false;
        }
        // Only the part before the first comma is the base URL, and it is joined to paths with no
        // separator, so it must end with a slash, e.g. <base>/ plus
        // kapi/v3/secm/iga/licensetrial/<account>/<group>.
        String baseUrl = igaConfig.split(",")[0];
        String accountId = RequestContext.get().getAccountId();
        String pathAfter = String.format("kapi/v3/secm/iga/licensetrial/%s/%s",accountId,groupNumber);
        // 构建完整的URL
        String realTokenUrl = baseUrl + pathAfter;
        logger.info("[debugx]用户中心试用url：{}",realTokenUrl);
        // Without a token, the check answers false and never calls the trial endpoint.
        String accessToken = getERPAccessToken(baseUrl);
        if(accessToken == null){
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("Content-Type", "application/json");
        String result = null;
        // An IOException after all retries is only logged; result stays null and the method
        // returns false.
        try {
            result = sendHttpGetWithRetry(realTokenUrl,headers,3);
        }catch (IOException e){
            logger.error("用户中心是否试用请求异常：{}",e.getMessage());
        }
        Boolean isTrial =false;
        if(result!=null){
            JSONObject resultObj = JSON.parseObject(result);
            // The answer is the data field of the JSON response, which fastjson returns as null
            // when that field is absent.
            isTrial = resultObj.getBoolean("data");
        }
        return isTrial;
    }

    /**
     * Sends the GET up to maxRetries + 1 times, turning any status other than 200 into an
     * IOException that is retried like a network error. Waits grow by one second per attempt, so
     * with maxRetries 3 the four tries are separated by 1, 2 and 3 s, and after the last failure
     * the final exception is wrapped and thrown. An interruption during a wait restores the
     * interrupt flag and throws at once.
     */
    public static String sendHttpGetWithRetry(String url, Map<String, String> headers,int maxRetries) throws IOException {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        int attempt = 0;
        IOException lastException = null;
        while (attempt <= maxRetries) {
            HttpGet httpGet = new HttpGet(url);
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    httpGet.setHeader(header.getKey(), header.getValue());
                }
            }
            // try-with-resources closes each response before the next attempt starts.
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                HttpEntity entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    return EntityUtils.toString(entity, "UTF-8");
                }else{
                    throw new IOException("HTTP error,statusCode: " + statusCode);
                }
            }catch (IOException e){
                lastException = e;
                // There is no sleep after the last attempt, so failure is reported as soon as it
                // is known.
                if(attempt<maxRetries){
                    logger.info("请求失败，正在进行第 " + (attempt + 1) + " 次重试...");
                    try {
                        Thread.sleep(1000 * (attempt + 1));
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupt", ex);
                    }
                }
                attempt++;
            }
        }
        throw new IOException("Request failed, maximum retry attempts reached:" + maxRetries, lastException);
    }


    /**
     * 用户中心获取ERP Token
     *
     * @return token
     */
    public static String getERPAccessToken(String baseUrl) {
        // Gets a one-time ticket for the current user and account, then exchanges it for an access
        // token; returns null if either step fails, so callers must check for null.
        String ticket = null;
        try {
            logger.info("开始获取用户中心ticket");
            //通过反射获取LoginAuthenticationService类的实例
            Object ticketService = TypesContainer.getOrRegisterSingletonInstance(LOGINAUTHENTICATION_SERVICE_CLASSNAME);

            if (null != ticketService) {
                //通过反射获取生成授权码的方法
                Method ticketServiceMethod = ticketService.getClass().getMethod("generateAuthorizaCode",
                        TypesContainer.getOrRegister("javax.servlet.http.HttpServletRequest"),
                        TypesContainer.getOrRegister("kd.bos.dc.api.model.Account"),
                        String.class);
                Long userId = RequestContext.get().getCurrUserId();
                Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
                // The servlet request argument is passed as null, and the user id is sent as its
                // decimal string.
                Object ticketObj = ticketServiceMethod.invoke(ticketService, null, account, String.valueOf(userId));

                if (ticketObj instanceof Map) {
                    // Concatenating with an empty string turns the code value into text, so ticket
                    // is non-null whenever the service returns a Map, even one without a code
                    // entry.
                    ticket = ((Map<?, ?>) ticketObj).get("code") + "";
                }

                logger.info("ticket:{},user:{}", ticket != null ? "(not empty)" : "(null)", userId);
            }
        } catch (Exception error) {
            // Any reflection or service error is logged and leaves ticket null.
            logger.error(error);
            logger.error("获取用户中心ticket异常 ", error.getMessage());
        }
        if (ticket == null) {
            return null;
        }
        String url = baseUrl + "kapi/v3/oauth/access_token";
        // 构造请求
        logger.info("用户中心获取token url：{}", url);
        // Body of the ticket-for-token exchange; the field values are fixed and only the ticket
        // varies.
        JSONObject requestData = new JSONObject();
        requestData.put("source_platform", "cosmic_erp");
        requestData.put("iga_client_id", "cosmic_erp");
        requestData.put("ticket", ticket);
        requestData.put("grant_type", "authorization_ticket");

        String access_token = null;
        // 发送请求
        String requestResult = null;
        try {
            requestResult = sendPostRequest(url, requestData);
        } catch (Exception error) {
            logger.error("获取用户中心accesstoken失败",error);
        }
        // A failed exchange leaves requestResult null and the method returns null; otherwise the
        // access_token field is read, which may itself be absent.
        if (requestResult != null) {
            JSONObject resultObj = JSON.parseObject(requestResult);
            access_token = resultObj.getString("access_token");
        }
        logger.info("用户中心获取信息：{}", access_token != null ? "(not empty)" : "(null)");
        return access_token;
    }

    /**
     * 发送 HTTP POST 请求
     *
     * @param url  请求地址
     * @param jsonData 请求数据
     * @return 相应数据
     * @throws Exception 异常
     */

    private static String sendPostRequest(String url, JSONObject jsonData) throws Exception {
        // 最大重试次数
        final int maxRetries = 3;
        // Posts the JSON body with a fresh client on each attempt and returns the body of the
        // first 200 response. Each non-200 status increments retryCount and sleeps 2 s times the
        // count: the first and second failures wait 2 and 4 s and loop, and the third waits 6 s
        // and then throws RuntimeException, so at most three attempts are made. An IOException
        // from execute is not caught here and leaves the method at once.
        int retryCount = 0;
        boolean success = false;
        logger.info("request url:{}",url);
        String result = null;
        while (retryCount <= maxRetries && !success){
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            try {
                // 设置请求头
                httpPost.addHeader("Content-Type", "application/json");
                // 设置请求体
                StringEntity entity = new StringEntity(jsonData.toJSONString(), "UTF-8");
                httpPost.setEntity(entity);
                // 执行请求
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                if(statusCode==200){
                    success =true;
                    result =  EntityUtils.toString(response.getEntity(), "UTF-8");
                }else{
                    retryCount++;
                    if(retryCount<=maxRetries){
                        try{
                            Thread.sleep(2000L*retryCount);
                        }catch (InterruptedException error){
                            logger.error("HTTP请求重试等待被中断",error);
                            // The interruption is logged and the flag restored, but the loop keeps
                            // going.
                            Thread.currentThread().interrupt();
                        }
                    }
                    if(retryCount==maxRetries){
                        throw new RuntimeException("HTTP request failed, status code:" + statusCode);
                    }
                }
            }finally {
                // The client is closed after every attempt, including the one that throws.
                httpClient.close();
                if(retryCount==maxRetries){
                    logger.error("HTTP重试3次失败,请检查请求信息！");
                }
            }
        }
        return result;
    }
    
    /**
     * 从用户中心获取 LLM API 密钥
     *
     * @param token 用户中心 token
     * @param agentNum 智能体编号
     * @return LLM API 密钥
     */
    public static String getLLMSecret(String token, String agentNum) {
        // Returns the key, or an empty string on every failure path, never null; the token is
        // logged only as present or absent.
        logger.info("[MAAS Debug] getLLMSecret - token: {}, agentNum: {}", token != null ? "(not empty)" : "(null)", agentNum);
        if (token == null || token.isEmpty()) {
            logger.error("[MAAS Debug] getLLMSecret - token is null or empty");
            return "";
        }
        if (agentNum == null || agentNum.isEmpty()) {
            logger.error("[MAAS Debug] getLLMSecret - agentNum is null or empty");
            return "";
        }
        
        try {
            // 获取租户ID和基础URL
            RequestContext rc = RequestContext.get();
            String tenantId = rc.getTenantId();
            
            // 从系统属性中获取配置信息
            String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", tenantId);
            if (StringUtils.isEmpty(igaConfig)) {
                logger.error("[MAAS Debug] getLLMSecret - 缺少用户中心变量bos_svc_iga_config_info");
                return "";
            }
            
            // 解析配置信息，获取基础URL
            String baseUrl = igaConfig.split(",")[0];
            // 构造请求URL
            String url = baseUrl + "kapi/v3/secm/iga/llm/getLLMSecret";
            logger.info("[MAAS Debug] getLLMSecret - calling URL: {}?agentNum={}", url, agentNum);
            
            // 构造请求参数
            Map<String, String> params = new HashMap<>();
            params.put("agentNum", agentNum);
            
            // 设置请求头
            Map<String, String> headers = new HashMap<>();
            headers.put("accessToken", token);
            headers.put("Content-Type", "application/json");
            
            // 构造带参数的URL
            StringBuilder urlWithParams = new StringBuilder(url);
            urlWithParams.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each parameter becomes key=value& with its value appended as given; the trailing
                // & is cut below, so the single parameter gives url?agentNum=<agentNum>.
                urlWithParams.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // 移除最后一个&
            String fullUrl = urlWithParams.substring(0, urlWithParams.length() - 1);
            
            // 发送GET请求
            String result = sendHttpGetWithRetry(fullUrl, headers, 3);
            logger.info("[MAAS Debug] getLLMSecret - response: {}", result != null ? "(not empty)" : "(null)");
            
            if (result != null) {
                JSONObject resultObj = JSON.parseObject(result);
                // The key is the data field of the JSON response; a missing or empty field counts
                // as failure.
                String apiKey = resultObj.getString("data");
                if (apiKey != null && !apiKey.isEmpty()) {
                    // Logs only the key length, not the key itself.
                    logger.info("[MAAS Debug] getLLMSecret - successfully obtained API key, length: {}", apiKey.length());
                    return apiKey;
                }
            }
            logger.error("[MAAS Debug] getLLMSecret - failed to get API key from response");
            return "";
        } catch (Exception e) {
            logger.error("[MAAS Debug] getLLMSecret - error: {}", e.getMessage(), e);
            return "";
        }
    }
}
