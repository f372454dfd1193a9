/*
 * Forwards a knowledge-base question to an HTTP service and returns the service's JSON response
 * serialized under "data". Every request detail comes from the input map with a default: URL,
 * method, content type, body, headers and three timeouts. A non-blank "question" replaces any
 * supplied body with {"question": ...}. Timeouts are parsed by parseTimeout, which falls back to
 * the 5000 ms constants.
 */
package kd.qmc.pqt.core.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.syncutils.HttpClientUtils;

/**
 * RAG知识库查询Action
 */
public class GetRagAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(GetRagAction.class);

    // 超时常量定义
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    /**
     * All three timeout defaults are in milliseconds.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 5000;
    private static final int DEFAULT_REQUEST_TIMEOUT = 5000;

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        // 参数校验
        if (ObjectUtils.isEmpty(inputParam) || StringUtils.isEmpty(script)) {
            logger.warn("【GetRagAction】Input parameters are null");
            return inputParam;
        }

        // The map is created before the request so that the only key, "data", can be added once
        // the call succeeds.
        Map<String, String> mapOutput = new HashMap<>(16);

        // 1. 提取入参
        String url = inputParam.getOrDefault("url", "http://rag-service.example/api/rag/query");
        String method = inputParam.getOrDefault("method", "POST");
        String contentType = inputParam.getOrDefault("contentType", "application/json");
        String body = inputParam.getOrDefault("body", "{}");

        // A blank question leaves the "body" input or "{}" in place.
        if (inputParam.containsKey("question")) {
            String question = inputParam.get("question");
            if (StringUtils.isNotBlank(question)) {
                // 由JSON库转义问题文本
                JSONObject questionBody = new JSONObject();
                questionBody.put("question", question);
                body = questionBody.toJSONString();
            }
        }
        // The headers input must be a JSON object of string pairs. Without it, only a JSON
        // Content-Type header is sent.
        String headersStr = inputParam.getOrDefault("headers", "{\"Content-Type\":\"application/json\"}");
        // Malformed headers JSON makes this parse throw before any request is sent.
        Map<String, String> headers = JSON.parseObject(headersStr, new TypeReference<Map<String, String>>() {
        });

        // 使用常量作为默认值
        int connectTimeout = parseTimeout(inputParam.get("connectTimeout"), DEFAULT_CONNECT_TIMEOUT);
        int socketTimeout = parseTimeout(inputParam.get("socketTimeout"), DEFAULT_SOCKET_TIMEOUT);
        int requestTimeout = parseTimeout(inputParam.get("requestTimeout"), DEFAULT_REQUEST_TIMEOUT);

        // Any failure of the request is rethrown unchecked, so the caller gets an exception
        // instead of an output map.
        try {
            // 执行HTTP请求
            JSONObject jsonObject = HttpClientUtils.sendRequest(
                    url, method, contentType, body, headers,
                    connectTimeout, socketTimeout, requestTimeout
            );

            mapOutput.put("data", SerializationUtils.toJsonString(jsonObject));

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return mapOutput;
    }

    /**
     * 辅助方法：解析超时时间字符串
     *
     * @param timeoutStr   配置的超时字符串
     * @param defaultValue 默认值
     * @return 解析后的超时时间 (ms)
     */
    private int parseTimeout(String timeoutStr, int defaultValue) {
        // A null or empty value takes the default. For example, a missing "socketTimeout" gives
        // 5000.
        if (StringUtils.isEmpty(timeoutStr)) {
            return defaultValue;
        }
        try {
            // The value is passed through unchecked, so "0" or "-1" is used exactly as given.
            return Integer.parseInt(timeoutStr);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "5s" is logged and replaced by the default.
            logger.warn("Invalid timeout value: {}, using default value: {}", timeoutStr, defaultValue);
            return defaultValue;
        }
    }
}
