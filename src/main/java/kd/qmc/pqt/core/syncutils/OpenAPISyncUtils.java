/*
 * Obtains access tokens for an external OpenAPI through two flows and caches them per user in the
 * distributed "qmc-pqt" cache. The older flow first posts for an appToken and then exchanges it
 * together with the user for an accessToken. The OAuth2 flow posts client credentials with a nonce
 * and a timestamp. Both public getters build the same cache key with getTokenKey, so they share
 * one cache entry for a given appId, appSecret and accountId. Each stores a JSON map of
 * access_token and effectime, where effectime is the token's end time minus BEFORE_TIME.
 */
package kd.qmc.pqt.core.syncutils;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class OpenAPISyncUtils {

    /**应用ID*/
    public static final String APP_ID = "appId";
    /**应用密钥*/
    public static final String APP_SECRET ="appSecret";
    /**获取令牌URL，Oauth2令牌*/
    public static final String GET_OAUTH2_TOKEN ="/kapi/oauth2/getToken";
    /**获取应用令牌URL，appToken*/
    public static final String GET_APP_TOKEN ="/api/getAppToken.do";
    /**获取访问令牌URL，accessToken*/
    public static final String GET_ACCESS_TOKEN ="/api/login.do";
    /**用户*/
    public static final String USER ="user";

    /**租户ID*/
    public static final String TENANT_ID ="tenantid";
    /**客户端ID*/
    public static final String CLIENT_ID ="client_id";
    /**客户端密钥*/
    public static final String CLIENT_SECRET ="client_secret";
    /**身份标识请求头*/
    public static final String IDENTITY ="x-acgw-identity";
    /**用户名*/
    public static final String USERNAME ="username";
    /**帐号ID*/
    public static final String ACCOUNT_ID ="accountId";
    /**一次性随机值*/
    public static final String NONCE ="nonce";
    /**时间戳*/
    public static final String TIMESTAMP ="timestamp";
    /**语言*/
    public static final String LANGUAGE ="language";
    /**中文简体*/
    public static final String ZH_CN ="zh_CN";
    /**用户类型*/
    public static final String USERTYPE ="usertype";
    /**Mobile*/
    public static final String USERTYPE_MOBILE ="Mobile";
    /**过期时间戳*/
    public static final String EFFECTIME ="effectime";
    /**令牌*/
    public static final String ACCESS_TOKEN ="access_token";
    /**令牌有效期*/
    public static final String EXPIRES_IN ="expires_in";
    /**令牌失效时间*/
    public static final String EXPIRE_TIME ="expire_time";

    /**
     * 当请求成功时，本字段值为true。本字段为true时可获取 data 字段中的返回信息。
     */
    public static final String STATUS ="status";
    /**应用令牌*/
    public static final String APP_TOKEN ="app_token";
    /**应用令牌*/
    public static final String APPTOKEN ="apptoken";
    /**返回的数据*/
    public static final String DATA ="data";

    /**获取令牌时，要提前减少300秒*/
    public static final long BEFORE_TIME = 300000;
    /**随机数上限*/
    public static final int RANDOM_SIZE = 1000000;
    public static final Log logger = LogFactory.getLog(OpenAPISyncUtils.class);

    /**oauth2令牌标志*/
    public static final String ISOAUTH2TOKEN_KEY = "isOauth2Token";

    /** 缓存**/
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("qmc-pqt");

    /**
     * 采用旧接口获取appToken。
     */
    private static String getAppToken(String headUrl, String appId, String appSecret, String tenantId,
                                      String accountId){
        // Builds the request body from the app credentials, tenant and account; headUrl is posted
        // to as given, with no path appended.
        JSONObject dataJSON = new JSONObject();
        dataJSON.put(APP_ID, appId);
        dataJSON.put(APP_SECRET, appSecret);
        dataJSON.put(TENANT_ID, tenantId);
        dataJSON.put(ACCOUNT_ID, accountId);
        String body =dataJSON.toJSONString();
        String appToken = null;
        try {
            // A false status, an empty data object or any exception all end in a logged error and
            // a null result, so callers must handle null.
            JSONObject result = HttpClientUtils.startPost(headUrl, null, body);
            if (!result.getBoolean(STATUS)) {
                logger.error(String.format("调用获取AppToken接口失败：errorCode为%1$s，message为%2$s;",
                        result.getString("errorCode"),
                        result.getString("message")));
                return null;
            }
            JSONObject data = result.getJSONObject(DATA);
            if(data == null){
                logger.error("调用获取token接口成功但data为空。");
                return null;
            }
            appToken = data.getString(APP_TOKEN);
        } catch (Exception e) {
            // Exceptions are only logged here; appToken is still null, so the method returns null.
            logger.error("调用获取AppToken接口失败;" + e.getMessage());
        }
        return appToken;
    }

    /**
     * 根据AppToken，采用旧接口获取token,返回accessToken。
     */
    private static Map<String, Object> getAccessTokenByAppToken(String headUrl, String userCell, String appToken,
                                                               String tenantId,String accountId, String userType){
        JSONObject dataJSON = new JSONObject();
        // The user identifier and userType are sent together with the appToken returned by
        // getAppToken.
        dataJSON.put(USER, userCell);
        dataJSON.put(APPTOKEN, appToken);
        dataJSON.put(TENANT_ID, tenantId);
        dataJSON.put(ACCOUNT_ID, accountId);
        dataJSON.put(USERTYPE ,userType);

        String body =dataJSON.toJSONString();
        try {
            // Failure paths match getAppToken: a false status, missing data or an exception
            // returns null instead of throwing.
            JSONObject result = HttpClientUtils.startPost(headUrl, null, body);
            if (!result.getBoolean(STATUS)) {
                logger.error(String.format("调用获取AccessToken接口失败：errorCode为%1$s，message为%2$s;",
                        result.getString("errorCode"),
                        result.getString("message")));
                return null;
            }
            JSONObject data = result.getJSONObject(DATA);
            if(data == null){
                logger.error("调用获取token接口成功但data为空。");
                return null;
            }
            String access_token = data.getString(ACCESS_TOKEN);
            // This flow reads the lifetime from expire_time, while the OAuth2 flow reads
            // expires_in; a missing value fails on unboxing and falls into the catch.
            long expires_in = data.getLong(EXPIRE_TIME);
            long effectTime = System.currentTimeMillis() + expires_in;
            //返回accessToken和有效期
            Map<String, Object> tokenInfo = new HashMap<>(2);
            tokenInfo.put(ACCESS_TOKEN,access_token);
            // The stored effectime is brought forward by BEFORE_TIME, so the cached token is
            // refreshed before it runs out; with now = 1,000,000 and expire_time = 7,200,000 the
            // stored value is 8,200,000 - 300,000 = 7,900,000.
            tokenInfo.put(EFFECTIME,effectTime - BEFORE_TIME);
            return tokenInfo;
        } catch (Exception e) {
            logger.error("调用获取AccessToken接口失败;"  + e.getMessage());
            return null;
        }
    }

    public static String getAccessToken (String appTokenUrl, String accessTokenUrl, String appId, String appSecret,
                                         String tenantId, String accountId, String userCell, String userType) {
        // Delegates with refreshToken false, so an entry that is still valid in the cache is
        // reused.
        return getAccessToken( appTokenUrl,  accessTokenUrl,  appId,appSecret,
                 tenantId,  accountId,  userCell,  userType, false);
    }

    /**
     * 获取accessToken
     */
    public static String getAccessToken (String appTokenUrl, String accessTokenUrl, String appId, String appSecret,
                                         String tenantId, String accountId, String userCell, String userType,boolean refreshToken) {
        String tokenKey = getTokenKey(appId,appSecret,accountId);
        String tokenInfoStr = (String)cache.get(tokenKey);
        // When refreshToken is true, the cached value is discarded and a new token is always
        // fetched and written back.
        if (refreshToken) {
            tokenInfoStr = null;
        }
        Map<String, Object> tokenInfo = StringUtils.isEmpty(tokenInfoStr) ? null : SerializationUtils.fromJsonString(tokenInfoStr, Map.class);
        boolean tokenValid = false;
        if(tokenInfo != null){
            Object effectTimeObj = tokenInfo.get(EFFECTIME);
            // A cached map without effectime counts as 0, so it never passes the time check and a
            // new token is fetched.
            long effectTime = effectTimeObj == null ? 0 : Long.parseLong(String.valueOf(effectTimeObj));
            long currentTimeMillis = System.currentTimeMillis();
            // tokenValid becomes true only while the cached effectime has not yet passed; true
            // means the cached token is reused as is.
            if (effectTime >= currentTimeMillis){
                tokenValid = true;
            }
        }
        if(!tokenValid){
            // getAccessTokenByAppToken is called even when getAppToken returned null, and then
            // depends on the remote call to fail.
            String appToken = getAppToken(appTokenUrl, appId, appSecret, tenantId, accountId);
            tokenInfo = getAccessTokenByAppToken(accessTokenUrl, userCell, appToken, tenantId, accountId, userType);
            // Only a successful result is cached; after a failure the old cache entry stays in
            // place and the caller receives an empty string.
            if(tokenInfo != null){
                cache.put(tokenKey, SerializationUtils.toJsonString(tokenInfo));
            }
        }

        if (tokenInfo == null) {
            return "";
        }
        // String.valueOf turns a null access_token in a successful response into the text "null"
        // rather than an empty string.
        return String.valueOf(tokenInfo.get(ACCESS_TOKEN));
    }

    /**
     * 获取令牌
     */
    public static String getOauth2Token(String headUrl, String appId, String appSecret, String userName,
                                        String accountId) {
        // Delegates with refreshToken false so that a cached, still-valid token is returned.
        return getOauth2Token( headUrl,  appId,  appSecret,  userName,
                accountId, false);

    }

    @SuppressWarnings("unchecked")
    public static String getOauth2Token(String headUrl, String appId, String appSecret, String userName,
                                        String accountId,boolean refreshToken) {
        String tokenKey = getTokenKey(appId,appSecret,accountId);
        String tokenInfoStr = (String)cache.get(tokenKey);
        if (refreshToken) {
            tokenInfoStr = null;
        }
        // Reads the same cache entry as getAccessToken, because both use getTokenKey with the same
        // three arguments.
        Map<String, Object> tokenInfo = StringUtils.isEmpty(tokenInfoStr) ? null : SerializationUtils.fromJsonString(tokenInfoStr, Map.class);
        boolean tokenValid = false;
        if(tokenInfo != null){
            Object effectTimeObj = tokenInfo.get(EFFECTIME);
            long effectTime = effectTimeObj == null ? 0 : Long.parseLong(String.valueOf(effectTimeObj));
            long currentTimeMillis = System.currentTimeMillis();
            if (effectTime >= currentTimeMillis){
                tokenValid = true;
            }
        }
        // This branch runs when there is no cache entry, the entry is past its effectime, or a
        // refresh was forced.
        if(!tokenValid){
            tokenInfo = sendOauth2Token( headUrl,  appId,  appSecret,  userName,  accountId);
            if(tokenInfo != null){
                cache.put(tokenKey, SerializationUtils.toJsonString(tokenInfo));
            }
        }

        if (tokenInfo == null) {
            return "";
        }
        return String.valueOf(tokenInfo.get(ACCESS_TOKEN));
    }
    /**
     *调用接口获取oauth2Token
     */
    private static Map<String, Object> sendOauth2Token(String headUrl, String appId, String appSecret, String userName,
            String accountId) {
        JSONObject dataJSON = new JSONObject();
        dataJSON.put(CLIENT_ID, appId);
        dataJSON.put(CLIENT_SECRET, appSecret);
        dataJSON.put(USERNAME, userName);
        dataJSON.put(ACCOUNT_ID, accountId);
        // The nonce is a random integer from 0 to RANDOM_SIZE - 1, so values run from 0 to
        // 999,999.
        SecureRandom secureRandom = new SecureRandom();
        // 生成nonce
        String nonce = String.valueOf(secureRandom.nextInt(RANDOM_SIZE));
        dataJSON.put(NONCE, nonce);
        // The timestamp is put into the JSON as a Timestamp object, so its wire form depends on
        // how fastjson serializes it.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        dataJSON.put(TIMESTAMP, timestamp);

        dataJSON.put(LANGUAGE, ZH_CN);
        try {
            JSONObject result = HttpClientUtils.startPost(headUrl, null, dataJSON.toJSONString());
            if (!result.getBoolean(STATUS)) {
                logger.error(String.format("调用获取token接口失败：errorCode为%1$s，message为%2$s;",
                        result.getString("errorCode"),
                        result.getString("message")));
                return null;
            }
            JSONObject data = result.getJSONObject(DATA);
            if(data == null){
                logger.error("调用获取token接口成功但data为空。");
                return null;
            }
            String access_token = data.getString(ACCESS_TOKEN);
            // A missing expires_in fails on unboxing to int; the exception is caught and the
            // method returns null.
            int expires_in = data.getInteger(EXPIRES_IN);
            long effectTime = System.currentTimeMillis() + expires_in;

            //返回accessToken和有效期
            Map<String, Object> tokenInfo = new HashMap<>(2);
            tokenInfo.put(ACCESS_TOKEN,access_token);
            tokenInfo.put(EFFECTIME,effectTime - BEFORE_TIME);
            return tokenInfo;

        } catch (Exception e) {
            logger.error("调用获取token接口失败;" + e.getMessage());

            return null;
        }
    }

    /**
     * 获取缓存key
     * @return 用户ID_appId_appSecret_accountId
     */
    public static String getTokenKey(String appId,String appSecret,String accountId) {
        // The current request user is part of the key, so the same app credentials give each user
        // a separate token; user 42 with appId A, secret S and account C gives 42_A_S_C.
        long currUserId = RequestContext.get().getCurrUserId();
        String keyFormat = "%1$s_%2$s_%3$s_%4$s";
        return String.format(keyFormat, currUserId,appId,appSecret,accountId);
    }
}
