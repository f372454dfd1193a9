/*
 * Sends HTTP GET or POST requests with Apache HttpClient and parses the reply as JSON, either as
 * one object or as a stream of event lines. The public start methods fill in 5000 ms timeouts and
 * a JSON content type, then delegate to sendRequest or sendRequestDataSet. Each of these builds a
 * fresh client per call, applies default headers before the caller's, executes the request, parses
 * the reply and always closes the response and client. Every failure inside a request, including
 * an unsupported method, is rethrown as a RuntimeException wrapping the cause.
 */
package kd.qmc.pqt.core.syncutils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Http接口公共方法类
 */
public class HttpClientUtils {
    private static final Log logger = LogFactory.getLog(HttpClientUtils.class);

    // 请求方法常量
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    // 默认超时时间(毫秒)
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    /**
     * All three defaults are 5000 ms. getRequestConfig uses one to limit establishing the TCP
     * connection, the socket one to limit the gap between data packets, and the request one to
     * limit waiting for a connection from the client's pool.
     */
    private static final int DEFAULT_CONNECT_REQUEST_TIMEOUT = 5000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 5000;

    /**
     * GET请求
     * @param url 请求地址
     * @param headers 请求头
     * @return JSON响应体
     */
    public static JSONObject startGet(String url, Map<String, String> headers) throws Exception {
        // GET sends no content type and no body, and headers may be null.
        return sendRequest(url, METHOD_GET, null, null, headers,
                DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_REQUEST_TIMEOUT);
    }

    /**
     * POST请求（JSON格式）
     * @param url 请求地址
     * @param headers 请求头
     * @param body JSON请求体
     * @return JSON响应体
     */
    public static JSONObject startPost(String url, Map<String, String> headers, String body) throws Exception {
        // The body may be null, in which case setRequestBody attaches no entity and the POST goes
        // out with only the Content-Type header.
        return sendRequest(url, METHOD_POST, "application/json", body, headers,
                DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_REQUEST_TIMEOUT);
    }
    /**
     * POST请求（JSON格式，流式响应）
     * @param url 请求地址
     * @param headers 请求头
     * @param body JSON请求体
     * @return 按行解析的JSON响应列表
     */
    public static List<JSONObject> startPostDataSet(String url, Map<String, String> headers, String body) throws Exception {
        // Uses the same defaults as startPost, but the response is read line by line and returned
        // as a list instead of one object.
        return sendRequestDataSet(url, METHOD_POST, "application/json", body, headers, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_REQUEST_TIMEOUT);
    }

    /**
     * 核心请求方法
     * @param url 请求地址
     * @param method HTTP方法（GET/POST等）
     * @param contentType 请求体类型（application/json 或 application/xml）
     * @param body 请求体数据
     * @param headers 请求头
     * @param connectTimeout 连接超时时间
     * @param socketTimeout 套接字超时时间
     * @param requestTimeout 连接请求超时时间
     * @return JSON响应体
     */
    public static JSONObject sendRequest(String url, String method, String contentType, String body,
                                         Map<String, String> headers, int connectTimeout, int socketTimeout, int requestTimeout)
            throws Exception {

        RequestConfig config = getRequestConfig(connectTimeout, socketTimeout, requestTimeout);
        // A new client is built for every call and closed in the finally block, so no connection
        // is reused between requests.
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(config);
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            // 构建HTTP客户端
            httpClient = httpClientBuilder.build();
            HttpUriRequest request;
            // Method matching is case-insensitive, so "post" works. Anything other than GET or
            // POST throws, and the catch below wraps that in a RuntimeException.
            switch (method.toUpperCase()) {
                case METHOD_GET:
                    request = new HttpGet(url);
                    break;
                case METHOD_POST:
                    HttpPost httpPost = new HttpPost(url);
                    // These defaults are set before the caller's headers, and setHeader replaces
                    // an existing value, so a Content-Type or Connection entry from the caller
                    // wins.
                    httpPost.setHeader("connection","Keep-Alive");
                    httpPost.setHeader("Content-Type", contentType);
                    setRequestBody(httpPost, contentType, body);
                    request = httpPost;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported HTTP method: " + method);
            }
            // 设置请求头
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.setHeader(entry.getKey(), entry.getValue());
                }
            }
            // 执行请求
            response = httpClient.execute(request);
            // 处理响应
            HttpEntity entity = response.getEntity();
            // An absent entity or an empty body becomes an empty JSONObject rather than null, so
            // callers can read fields from it directly. A body that is not a JSON object makes
            // parseObject throw, and the catch below wraps that.
            String returnValue = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
            // 确保响应数据也使用UTF-8编码
            return returnValue != null && !returnValue.isEmpty()
                    ? JSONObject.parseObject(new String(returnValue.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The response is closed before the client. A failure while closing is only logged, so
            // it never replaces the returned value or an exception already being thrown.
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Streaming counterpart of sendRequest: it builds and sends the request the same way, then
     * reads the body as UTF-8 text line by line and returns one JSONObject per data line, in
     * arrival order.
     */
    public static List<JSONObject> sendRequestDataSet(String url, String method, String contentType, String body,
                                                      Map<String, String> headers, int connectTimeout,
                                                      int socketTimeout, int requestTimeout)throws Exception {
        RequestConfig config = getRequestConfig(connectTimeout, socketTimeout, requestTimeout);

        HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(config);

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        BufferedReader reader = null;

        try {
            // 构建HTTP客户端
            httpClient = httpClientBuilder.build();
            HttpUriRequest request;
            switch (method.toUpperCase()) {
                case METHOD_GET:
                    request = new HttpGet(url);
                    break;
                case METHOD_POST:
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setHeader("connection","Keep-Alive");
                    httpPost.setHeader("Content-Type", contentType);
                    setRequestBody(httpPost, contentType, body);
                    request = httpPost;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported HTTP method: " + method);
            }
            // 设置请求头
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.setHeader(entry.getKey(), entry.getValue());
                }
            }
            response = httpClient.execute(request);
            // 处理响应
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return new ArrayList<>(8);
            }
            // The whole stream is consumed before returning, so the method blocks until the server
            // ends the body or a single read waits longer than the socket timeout.
            InputStream inputStream = entity.getContent();
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            List<JSONObject> dataList = new ArrayList<>(8);
            String line;
            String errorPrefix = "event: error";
            boolean isError = false;
            // 出现错误事件行后，下一行数据即为异常信息
            while ((line = reader.readLine()) != null) {
                // Blank separator lines are skipped. For example, the lines "data: {\"a\":1}", "",
                // "data: {\"a\":2}" yield two objects. A line starting with "event: error" sets
                // the flag instead, and the next data line's message field is thrown, which
                // discards everything collected so far.
                if (!line.isEmpty()) {
                    String trimLine = StringUtils.trim(line);
                    if (trimLine.startsWith(errorPrefix)) {
                        isError = true;
                        continue;
                    }
                    // Any other non-empty line without the "data: " prefix, such as a different
                    // event line, makes streamLineToJsonObject throw, and that ends the whole
                    // read.
                    JSONObject data = streamLineToJsonObject(trimLine);
                    if (isError) {
                        // This RuntimeException is wrapped once more by the catch below, so
                        // callers find the server's message on the cause.
                        throw new RuntimeException(data.getString("message"));
                    }
                    dataList.add(data);
                }
            }
            return dataList;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }finally {
            try {
                // The reader, the response and the client are closed in separate try blocks, so a
                // failure closing the reader still lets the HTTP resources be closed.
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                logger.error("关闭reader异常: " + e.getMessage());
            }
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error("HTTP资源关闭异常: " + e.getMessage());
            }
        }
    }

    /**
     * 构建请求配置
     */
    private static RequestConfig getRequestConfig(int connectTimeout, int socketTimeout, int requestTimeout) {
        return RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .build();
    }

    /**
     * 设置请求体
     */
    private static void setRequestBody(HttpEntityEnclosingRequestBase request, String contentType, String body) {
        // 无请求体时不设置实体
        if (body == null) {
            return;
        }
        // Only the exact string application/xml selects the XML entity. Any other content type,
        // including null, sends the body as JSON.
        if ("application/xml".equals(contentType)) {
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_XML));
        } else {
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
    }
    /**
     * 将Stream行数据转成JSONObject
     * @param streamLine 原始流行数据
     * @return 解析后的JSON对象
     */
    public static JSONObject streamLineToJsonObject(String streamLine) {
        // Expects one event line of the form "data: {...}". Because the line is trimmed first,
        // surrounding spaces are tolerated: "  data: {\"k\":1} " parses to {"k":1}.
        String trimLine = StringUtils.trim(streamLine);
        if (StringUtils.isEmpty(trimLine)) {
            throw new IllegalArgumentException(ResManager.loadKDString("原始行数据为空或仅含空格", "HttpClientUtils_0",
                    "qmc-pqt-8dcore", new Object[0]));
        }
        String jsonPrefix = "data: ";
        // The prefix check is case-sensitive and requires the space after the colon, so
        // "data:{...}" is rejected.
        if (!trimLine.startsWith(jsonPrefix)) {
            String msg = String.format(ResManager.loadKDString("数据行无指定前缀，格式异常：%s", "HttpClientUtils_1",
                    "qmc-pqt-8dcore", new Object[0]), trimLine);
            throw new IllegalArgumentException(msg);
        }
        String pureJsonStr = trimLine.substring(jsonPrefix.length()).trim();
        try {
            // 确保数据以UTF-8编码解析
            return JSONObject.parseObject(new String(pureJsonStr.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Parse errors are rethrown with the offending JSON text in the message, and the
            // original exception is kept as the cause.
            String msg = String.format(ResManager.loadKDString("JSON解析失败，原始JSON：%s", "HttpClientUtils_2",
                    "qmc-pqt-8dcore", new Object[0]), pureJsonStr);
            throw new RuntimeException(msg, e);
        }
    }
}
