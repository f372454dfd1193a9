/*
 * Sends MCP tool calls as JSON-RPC 2.0 messages over plain HTTP POST and returns the text of the
 * first content item in each reply. callTool first makes sure an initialize request has succeeded
 * on this instance, then builds a tools/call request. sendRequest numbers every message from a
 * shared counter, doPost and readResponse carry it over a fresh connection, and the JSON reply is
 * checked for an error member before the text is pulled out. The initialized flag and the request
 * counter are the only state shared between calls, and both are guarded by locking or atomics so
 * several threads can use one instance; resetInitialized makes the next call repeat the handshake.
 */
package kd.qmc.pqt.new8d.knowledge.mcp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MCP (Model Context Protocol) Streamable HTTP 客户端。
 * <p>
 * 通过 JSON-RPC 2.0 over HTTP POST 协议与 MCP Server 通信，
 * 使用 JDK HttpURLConnection 发送请求。
 * <p>
 * 协议流程：
 * <ol>
 *     <li>initialize：握手阶段，建立 Session，协商协议版本和能力</li>
 *     <li>tools/call：调用具体工具</li>
 * </ol>
 * <p>
 * 响应格式：
 * {
 *   "jsonrpc": "2.0",
 *   "id": 1,
 *   "result": { ... }          // 成功时
 * }
 * 或
 * {
 *   "jsonrpc": "2.0",
 *   "id": 1,
 *   "error": { "code": -32600, "message": "..." }  // 失败时
 * }
 */
public class McpHttpClient {

    private static final Log logger = LogFactory.getLog(McpHttpClient.class);

    /** 连接超时（毫秒） */
    private static final int CONNECT_TIMEOUT = 10_000;

    /** 读取超时（毫秒） */
    private static final int READ_TIMEOUT = 120_000;

    /** MCP 协议版本（与服务器协商） */
    private static final String PROTOCOL_VERSION = "2024-11-05";

    /** MCP 客户端名称标识 */
    private static final String CLIENT_NAME = "qmc-pqt";

    /** MCP 客户端版本 */
    private static final String CLIENT_VERSION = "1.0";

    /** MCP 方法名 */
    private static final String METHOD_INITIALIZE = "initialize";
    private static final String METHOD_TOOLS_CALL = "tools/call";

    /** MCP 端点 URL */
    private final String endpoint;

    /** Session 是否已初始化 */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /** JSON-RPC 请求 ID 自增计数器 */
    private volatile int requestId = 0;

    /**
     * 构造 MCP HTTP 客户端
     *
     * @param endpoint MCP Streamable HTTP 端点 URL
     * @throws IllegalArgumentException endpoint 为空时
     */
    public McpHttpClient(String endpoint) {
        // Blank input is rejected here so later URL building never sees an empty endpoint;
        // surrounding whitespace is stripped before the value is stored.
        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new IllegalArgumentException("MCP endpoint cannot be null or empty");
        }
        this.endpoint = endpoint.trim();
    }

    /**
     * 调用 MCP 工具
     * <p>
     * 自动处理 initialize 握手（首次调用或 Session 重置后）。
     *
     * @param toolName  工具名称
     * @param arguments 工具参数（Map 类型）
     * @return 工具返回的文本内容（content[0].text）
     */
    public String callTool(String toolName, Map<String, Object> arguments) {
        if (toolName == null || toolName.trim().isEmpty()) {
            throw new IllegalArgumentException("Tool name cannot be null or empty");
        }

        // 首次调用自动初始化 Session
        ensureInitialized();

        // 构建 tools/call 请求参数
        JSONObject params = new JSONObject();
        params.put("name", toolName);

        // Null and empty argument maps both become an empty object, so the request always carries
        // an "arguments" member.
        if (arguments != null && !arguments.isEmpty()) {
            params.put("arguments", new JSONObject(arguments));
        } else {
            params.put("arguments", new JSONObject());
        }

        // 发送请求
        JSONObject response = sendRequest(METHOD_TOOLS_CALL, params);

        // 检查异常响应
        checkJsonRpcError(response, METHOD_TOOLS_CALL);

        // 提取 content[0].text
        return extractContentText(response, toolName);
    }

    /**
     * 确保 Session 已初始化
     * <p>
     * 使用双重检查加同步块保证只初始化一次。
     */
    private void ensureInitialized() {
        // This fast path skips locking once the handshake has succeeded; the flag is read again
        // inside the lock because another thread may have finished initializing while this one
        // waited.
        if (initialized.get()) {
            return;
        }
        synchronized (this) {
            if (initialized.get()) {
                return;
            }
            // If the handshake throws, the flag stays false and the exception reaches callTool's
            // caller, so the next call retries initialize. The lock on this is held throughout, so
            // the nested synchronized block in sendRequest relies on Java monitors being
            // reentrant.
            doInitialize();
            initialized.set(true);
            logger.info("[MCP] Session initialized successfully, endpoint={}", endpoint);
        }
    }

    /**
     * MCP initialize 握手
     * <p>
     * 请求体：
     * {
     *   "jsonrpc": "2.0",
     *   "id": 1,
     *   "method": "initialize",
     *   "params": {
     *     "protocolVersion": "2024-11-05",
     *     "capabilities": {},
     *     "clientInfo": { "name": "qmc-pqt", "version": "1.0" }
     *   }
     * }
     */
    private void doInitialize() {
        JSONObject initParams = new JSONObject();
        initParams.put("protocolVersion", PROTOCOL_VERSION);

        // 客户端能力声明（空）
        initParams.put("capabilities", new JSONObject());

        // 客户端信息
        JSONObject clientInfo = new JSONObject();
        clientInfo.put("name", CLIENT_NAME);
        clientInfo.put("version", CLIENT_VERSION);
        initParams.put("clientInfo", clientInfo);

        // On the first call of a fresh instance this request gets id 1, since the counter starts
        // at 0; after resetInitialized it takes the next id in the sequence instead.
        JSONObject response = sendRequest(METHOD_INITIALIZE, initParams);

        // 检查初始化错误
        checkJsonRpcError(response, METHOD_INITIALIZE);

        // 记录初始化响应
        logger.info("[MCP] Initialize response: {}", abbreviate(response.toJSONString(), 500));
    }

    /**
     * 发送 JSON-RPC 请求
     *
     * @param method JSON-RPC 方法名
     * @param params 请求参数
     * @return JSON-RPC 响应
     */
    private JSONObject sendRequest(String method, JSONObject params) {
        // 生成请求 ID（线程安全）
        int currentId;
        // Incrementing under the same monitor gives each message a distinct, increasing id even
        // when several threads send at once; volatile alone would not make ++ atomic.
        synchronized (this) {
            currentId = ++requestId;
        }

        // 构建 JSON-RPC 2.0 请求
        JSONObject request = new JSONObject();
        request.put("jsonrpc", "2.0");
        request.put("id", currentId);
        request.put("method", method);
        request.put("params", params);

        String requestBody = request.toJSONString();
        logger.info("[MCP] Sending request: method={}, id={}", method, currentId);
        logger.debug("[MCP] Request body: {}", abbreviate(requestBody, 1000));

        // 发送 HTTP POST
        String responseBody = doPost(endpoint, requestBody);

        // 解析 JSON-RPC 响应
        JSONObject response;
        try {
            // A body that is not valid JSON is wrapped with the method name, so the caller can
            // tell which step failed.
            response = JSONObject.parseObject(responseBody);
        } catch (Exception e) {
            logger.error("[MCP] Failed to parse JSON-RPC response, method={}, raw={}",
                    method, abbreviate(responseBody, 500));
            throw new RuntimeException("MCP JSON-RPC response parse failed: " + method, e);
        }

        // A body that parses to null is treated as a failure rather than returned, so callers
        // always get a non-null object.
        if (response == null) {
            logger.error("[MCP] JSON-RPC response is null after parsing, method={}", method);
            throw new RuntimeException("MCP JSON-RPC response is null: " + method);
        }

        return response;
    }

    /**
     * HTTP POST 发送 JSON-RPC 请求
     *
     * @param url      目标 URL
     * @param jsonBody JSON 请求体
     * @return HTTP 响应体文本
     */
    private String doPost(String url, String jsonBody) {
        // Every request opens its own connection and releases it in the finally block; no
        // connection is reused between calls.
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();

            // 设置请求方法
            conn.setRequestMethod("POST");

            // 设置请求头
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            // 允许输出（发送请求体）
            conn.setDoOutput(true);

            // 设置超时
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            // Connecting must finish within 10 seconds, while waiting for the reply may take up to
            // 120 seconds before a timeout exception is raised and wrapped below.
            conn.setReadTimeout(READ_TIMEOUT);

            // 写入请求体（UTF-8 编码）
            try (OutputStream os = conn.getOutputStream()) {
                // Encoded explicitly as UTF-8, so non-ASCII text in arguments does not depend on
                // the platform default charset.
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // 读取响应
            return readResponse(conn);

        } catch (RuntimeException e) {
            // Runtime exceptions, including the status error raised by readResponse, pass through
            // unwrapped; only checked exceptions such as I/O failures or timeouts are wrapped
            // below.
            throw e;
        } catch (Exception e) {
            logger.error("[MCP] HTTP POST failed, url={}, error={}", url, e.getMessage(), e);
            throw new RuntimeException("MCP HTTP request failed: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 读取 HTTP 响应体
     */
    private String readResponse(HttpURLConnection conn) throws Exception {
        // getResponseCode blocks until the status line arrives, bounded by the read timeout.
        int responseCode = conn.getResponseCode();

        // 2xx 为成功响应
        if (responseCode >= 200 && responseCode < 300) {
            StringBuilder response = new StringBuilder(1024);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without separators; this drops line breaks but leaves a JSON
                // body parseable, because JSON needs none between tokens.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            return response.toString();
        }

        // 非 2xx 响应：读取错误流
        String errorBody = "";
        // getErrorStream can return null when the server sent no body; the resulting failure is
        // swallowed by the catch below and errorBody stays empty.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder(512);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            errorBody = sb.toString();
        } catch (Exception ignored) {
            // 忽略错误流读取失败
        }

        logger.error("[MCP] HTTP request failed, status={}, errorBody={}", responseCode,
                abbreviate(errorBody, 500));
        // The thrown message carries at most 200 characters of the body, while the log above keeps
        // up to 500.
        throw new RuntimeException("MCP HTTP request failed with status " + responseCode
                + ": " + abbreviate(errorBody, 200));
    }

    /**
     * 检查 JSON-RPC 响应中的错误字段
     *
     * @param response JSON-RPC 响应
     * @param method   方法名（用于日志标识）
     */
    private void checkJsonRpcError(JSONObject response, String method) {
        // Only the presence of an "error" object is tested; a reply lacking both error and result
        // passes here and is handled by the caller.
        JSONObject error = response.getJSONObject("error");
        if (error != null) {
            // getIntValue yields 0 when the code is absent, so a code of 0 in the message can mean
            // the server sent none.
            int code = error.getIntValue("code");
            String message = error.getString("message");
            logger.error("[MCP] JSON-RPC error: method={}, code={}, message={}, raw={}",
                    method, code, message, abbreviate(response.toJSONString(), 500));
            throw new RuntimeException("MCP JSON-RPC error [" + method + "]: code=" + code
                    + ", message=" + message);
        }
    }

    /**
     * 从 tools/call 响应中提取 content[0].text
     * <p>
     * 响应结构：
     * {
     *   "result": {
     *     "content": [
     *       { "type": "text", "text": "返回内容..." }
     *     ]
     *   }
     * }
     *
     * @param response JSON-RPC 响应
     * @param toolName 工具名称（用于日志标识）
     * @return 文本内容，提取失败时返回空字符串
     */
    private String extractContentText(JSONObject response, String toolName) {
        // A missing result, an empty content array, a null first item or a missing text field all
        // return an empty string instead of throwing, the same value as a tool that replied with
        // empty text.
        JSONObject result = response.getJSONObject("result");
        if (result == null) {
            logger.warn("[MCP] tools/call response has no 'result' field, toolName={}, response={}",
                    toolName, abbreviate(response.toJSONString(), 500));
            return "";
        }

        JSONArray content = result.getJSONArray("content");
        if (content == null || content.isEmpty()) {
            logger.warn("[MCP] tools/call response has empty 'content' array, toolName={}",
                    toolName);
            return "";
        }

        // Only the first content item is read; any further items, including text ones, are
        // ignored.
        JSONObject firstItem = content.getJSONObject(0);
        if (firstItem == null) {
            logger.warn("[MCP] tools/call response content[0] is null, toolName={}", toolName);
            return "";
        }

        String text = firstItem.getString("text");
        if (text == null) {
            logger.warn("[MCP] tools/call response content[0] has no 'text' field, toolName={}, type={}",
                    toolName, firstItem.getString("type"));
            return "";
        }

        logger.info("[MCP] tools/call succeeded, toolName={}, responseLen={}",
                toolName, text.length());
        return text;
    }

    /**
     * 重置 Session（下次调用时重新 initialize）
     */
    public void resetInitialized() {
        // Only the flag is cleared; the request counter keeps counting, and the flag is the only
        // session state this client holds.
        initialized.set(false);
        logger.info("[MCP] Initialized state reset, will re-initialize on next call");
    }

    /**
     * 获取 MCP 端点 URL
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * 安全 abbreviate 字符串（避免 NPE）
     */
    private static String abbreviate(String str, int maxLen) {
        // Returns the text "null" so log and exception messages never fail on a missing body.
        if (str == null) {
            return "null";
        }
        if (str.length() <= maxLen) {
            return str;
        }
        // For example, a 600-character body with maxLen 500 becomes its first 500 characters
        // followed by "...(truncated)".
        return str.substring(0, maxLen) + "...(truncated)";
    }
}
