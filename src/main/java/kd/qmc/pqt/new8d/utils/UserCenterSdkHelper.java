/*
 * Fetches a product credential (appId, appSecret and xAcgwIdentity) from a user-center HTTP API
 * for one product code and account. The single static method checks its four inputs, builds the
 * request URL, sends a GET with the token header through IgaClientUtils.sendHttpGetWithRetry,
 * unwraps the JSON envelope and copies its data object into a ProductCredential. Every failure
 * path logs and returns null instead of throwing, so callers must null-check the result.
 */
package kd.qmc.pqt.new8d.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.model.ProductCredential;

/**
 * 用户中心SDK辅助类
 * 封装用户中心系统的SDK调用逻辑
 */
public class UserCenterSdkHelper {
    private static final Log logger = LogFactory.getLog(UserCenterSdkHelper.class);

    /**
     * 获取产品凭证
     * @param userCenterBaseUrl 用户中心API基础地址
     * @param token 认证token
     * @param productCode 产品编码
     * @param accountId 账号ID
     * @return ProductCredential 产品凭证对象，包含appId、appSecret、xAcgwIdentity
     */
    public static ProductCredential getProductCredential(
            String userCenterBaseUrl,
            String token,
            String productCode,
            String accountId) {

        // Inputs are checked in parameter order, and only the first null or empty one is logged
        // before returning null.
        if (userCenterBaseUrl == null || userCenterBaseUrl.isEmpty()) {
            logger.error("[IGA DC链路] 获取产品凭证失败：userCenterBaseUrl为空");
            return null;
        }

        if (token == null || token.isEmpty()) {
            logger.error("[IGA DC链路] 获取产品凭证失败：token为空");
            return null;
        }

        if (productCode == null || productCode.isEmpty()) {
            logger.error("[IGA DC链路] 获取产品凭证失败：productCode为空");
            return null;
        }

        if (accountId == null || accountId.isEmpty()) {
            logger.error("[IGA DC链路] 获取产品凭证失败：accountId为空");
            return null;
        }

        try {
            // 构建URL: kapi/v3/secm/iga/{productCode}/cred/{accountId}
            String apiPath = String.format("kapi/v3/secm/iga/%s/cred/%s", productCode, accountId);
            // The slash test makes base "x" and base "x/" both yield
            // "x/kapi/v3/secm/iga/P1/cred/A1" for productCode P1 and accountId A1; the two IDs are
            // inserted without encoding.
            String url = userCenterBaseUrl.endsWith("/") ? userCenterBaseUrl + apiPath : userCenterBaseUrl + "/" + apiPath;

            logger.info("[IGA DC链路] 获取产品凭证请求URL: {}", url);

            // 构建请求头
            Map<String, String> headers = new HashMap<>();
            // The token travels in a header named accessToken, not in an Authorization header.
            headers.put("accessToken", token);
            headers.put("Content-Type", "application/json");

            // 发送GET请求
            String response = IgaClientUtils.sendHttpGetWithRetry(url, headers);

            if (response == null || response.isEmpty()) {
                logger.error("[IGA DC链路] 获取产品凭证失败：HTTP响应为空");
                return null;
            }

            // 解析响应
            JSONObject resultObj = JSON.parseObject(response);
            if (resultObj == null) {
                logger.error("[IGA DC链路] 获取产品凭证失败：解析JSON响应失败");
                return null;
            }

            // 检查业务状态
            Boolean success = resultObj.getBoolean("status");
            // A missing status reads as null, so absent and false are both treated as a business
            // failure.
            if (!Boolean.TRUE.equals(success)) {
                String code = resultObj.getString("code");
                String message = resultObj.getString("message");
                logger.error("[IGA DC链路] 获取产品凭证失败, code:{}, message:{}", code, message);
                return null;
            }

            // 解析data字段 (data是JSON对象)
            JSONObject data = resultObj.getJSONObject("data");
            if (data == null) {
                logger.error("[IGA DC链路] 获取产品凭证失败：响应中data字段为空");
                return null;
            }

            // 构建ProductCredential对象
            ProductCredential credential = new ProductCredential();
            // Keys absent from data leave the matching fields null, and nothing here rejects such
            // a partial credential.
            credential.setAppId(data.getString("appId"));
            credential.setAppSecret(data.getString("appSecret"));
            credential.setXAcgwIdentity(data.getString("xAcgwIdentity"));

            // Only appId is written to the log.
            logger.info("[IGA DC链路] 成功获取产品凭证, appId:{}", credential.getAppId());
            return credential;

        } catch (Exception e) {
            // Any exception, including malformed JSON from parseObject or a failure inside the
            // HTTP call, ends here and becomes a null result.
            logger.error("[IGA DC链路] 获取产品凭证异常: {}", e.getMessage(), e);
            return null;
        }
    }
}
