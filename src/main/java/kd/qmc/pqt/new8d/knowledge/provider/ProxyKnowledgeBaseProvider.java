/*
 * Implements the knowledge-base provider on top of an HTTP relay service. Each supported operation
 * builds a small JSON body, posts it through doPost to proxyApiUrl plus API_PREFIX plus an
 * operation path, and hands the returned text to a parser for that operation. doPost attaches the
 * cookie and the timeouts, and readResponse turns any status outside 2xx into an exception. Every
 * public method catches all exceptions and returns an empty DTO or list, so callers never see a
 * failure thrown. Document creation, deletion and indexing status only log a warning, and the two
 * fields are set once in the constructor and only read afterwards.
 */
package kd.qmc.pqt.new8d.knowledge.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentPageDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO;

/**
 * 中转模式 Provider 实现
 *
 * <p>通过中转服务访问知识库</p>
 */
public class ProxyKnowledgeBaseProvider extends AbstractKnowledgeBaseProvider {

    private static final Log logger = LogFactory.getLog(ProxyKnowledgeBaseProvider.class);

    /** 中转 API 的统一前缀 */
    private static final String API_PREFIX = "/kwc/v1/kd/pqt/eightd";

    /**
     * Base address of the relay; when it is null or empty, every remote operation returns an empty
     * result without sending any request.
     */
    private final String proxyApiUrl;
    /**
     * Raw Cookie header value sent on every POST; when it is null or empty, no Cookie header is
     * added.
     */
    private final String cookie;

    public ProxyKnowledgeBaseProvider(String proxyApiUrl, String cookie) {
        this.proxyApiUrl = proxyApiUrl;
        this.cookie = cookie;
    }

    @Override
    public String getType() {
        // Returns the constant "proxy" as this provider's type key.
        return "proxy";
    }

    /**
     * 发送 POST 请求（共用方法，自动处理认证头）
     *
     * @param url 请求地址
     * @param jsonBody JSON 格式的请求体
     * @return 响应内容
     */
    private String doPost(String url, String jsonBody) throws Exception {
        // Runs the inherited URL check before any connection is opened; whatever it throws reaches
        // the catch block of the public caller.
        validateUrl(url);
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        if (cookie != null && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        // setDoOutput must be enabled before getOutputStream is called, otherwise the JSON body
        // cannot be written.
        conn.setDoOutput(true);
        // The connection may take up to 30 seconds to open and each read up to 120 seconds; when a
        // timeout is hit, an exception goes back to the caller's catch block.
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        // try-with-resources closes the output stream, which finishes the request body before
        // readResponse asks for the status.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        return readResponse(conn);
    }

    /**
     * 读取 HTTP 响应内容
     *
     * @param conn HTTP 连接
     * @return 响应内容字符串
     */
    private String readResponse(HttpURLConnection conn) throws Exception {
        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status line arrives.
        int responseCode = conn.getResponseCode();
        // Only statuses 200 to 299 are read as a body; a 204 with no body, for example, yields an
        // empty string, which the parsers treat as an empty response.
        if (responseCode >= 200 && responseCode < 300) {
            StringBuilder response = new StringBuilder(1024);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine strips line terminators, so the lines are joined with no separator;
                // JSON still parses, because line breaks can only appear between tokens.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            return response.toString();
        }
        InputStream errorStream = conn.getErrorStream();
        if (errorStream != null) {
            errorStream.close();
        }
        conn.disconnect();
        logger.error("[Proxy] HTTP 请求失败, 状态码: {}", responseCode);
        // The exception message carries only the status code, because the error body is closed
        // unread.
        throw new RuntimeException("Proxy HTTP request failed: " + responseCode);
    }

    /**
     * 知识库查询
     *
     * @param request 查询请求参数
     * @return 知识库查询结果
     */
    @Override
    public KnowledgeQueryResult query(KnowledgeQueryRequest request) {
        // Without a base URL no request is attempted, and the caller gets an empty result instead
        // of an error.
        if (proxyApiUrl == null || proxyApiUrl.isEmpty()) {
            logger.error("Proxy API URL 未配置");
            return new KnowledgeQueryResult();
        }

        try {
            String url = proxyApiUrl + API_PREFIX + "/kb/rag-query";
            JSONObject body = new JSONObject();
            // Only the question text is forwarded; no other field of the request reaches the
            // relay.
            body.put("question", request.getQuestion());

            logger.info("[Proxy KB] 查询请求: url={}, question={}", url, request.getQuestion());
            String response = doPost(url, body.toJSONString());
            return parseRagQueryResult(response);
        } catch (Exception e) {
            // Network errors, non-2xx statuses and URL check failures all end here, so an empty
            // result can mean either a failure or no matches.
            logger.error("[Proxy KB] 查询失败: {}", e.getMessage(), e);
            return new KnowledgeQueryResult();
        }
    }

    /**
     * 解析 RAG 查询结果
     *
     * @param response 原始响应内容
     * @return 解析后的查询结果
     */
    private KnowledgeQueryResult parseRagQueryResult(String response) {
        KnowledgeQueryResult result = new KnowledgeQueryResult();
        logger.info("[Proxy KB] parseRagQueryResult 入口, response是否为null: {}, 长度: {}",
                response == null, response != null ? response.length() : 0);
        if (response == null || response.isEmpty()) {
            logger.error("[Proxy KB] 响应为空");
            return result;
        }

        logger.info("[Proxy KB] 原始响应前200字符: {}",
                response.length() > 200 ? response.substring(0, 200) + "..." : response);

        try {
            String trimmed = response.trim();

            // 检查是否是双重转义的JSON字符串（整个响应是带引号的JSON字符串）
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                logger.info("[Proxy KB] 检测到双重转义的JSON字符串，先解码");
                String innerJson = JSON.parseObject(response, String.class);
                if (innerJson == null || innerJson.isEmpty()) {
                    logger.error("[Proxy KB] 解码后的内部JSON为空");
                    return result;
                }
                logger.info("[Proxy KB] 解码后JSON前200字符: {}",
                        innerJson.length() > 200 ? innerJson.substring(0, 200) + "..." : innerJson);
                trimmed = innerJson.trim();
            }

            // 检查是否是数组格式
            if (trimmed.startsWith("[")) {
                logger.info("[Proxy KB] 检测到数组格式响应，直接解析");
                JSONArray dataArray = JSON.parseArray(trimmed);
                return parseDataArray(dataArray);
            }

            // 标准JSON对象格式
            if (trimmed.startsWith("{")) {
                JSONObject json = JSON.parseObject(trimmed);
                Boolean success = json.getBoolean("success");
                // Only an explicit false aborts the parse; a missing success key is treated as
                // success and data is read anyway.
                if (success != null && !success) {
                    String error = json.getString("error");
                    logger.error("[Proxy KB] API返回失败: {}", error);
                    return result;
                }

                // A missing data key gives null, which parseDataArray turns into an empty result.
                JSONArray dataArray = json.getJSONArray("data");
                return parseDataArray(dataArray);
            }

            // Anything that is not a quoted string, an array or an object is rejected, and only
            // its first 20 characters are logged.
            logger.error("[Proxy KB] 未知的响应格式，开头字符: {}",
                    trimmed.length() > 20 ? trimmed.substring(0, 20) : trimmed);
            return result;
        } catch (Exception e) {
            logger.error("[Proxy KB] 解析响应失败: {}", e.getMessage(), e);
            return result;
        }
    }

    /**
     * 解析数据数组
     *
     * @param dataArray 数据数组
     * @return 解析后的查询结果
     */
    private KnowledgeQueryResult parseDataArray(JSONArray dataArray) {
        KnowledgeQueryResult result = new KnowledgeQueryResult();
        List<KnowledgeQueryResult.Record> records = new ArrayList<>(16);
        // Returns before setRecords is called, so the result keeps whatever records value the DTO
        // starts with.
        if (dataArray == null || dataArray.isEmpty()) {
            logger.info("[Proxy KB] data数组为空");
            return result;
        }

        logger.info("[Proxy KB] data数组大小: {}", dataArray.size());
        for (int i = 0; i < dataArray.size(); i++) {
            // A null or non-object element throws here; the exception reaches
            // parseRagQueryResult's catch block, and the whole response then yields an empty
            // result.
            JSONObject item = dataArray.getJSONObject(i);
            KnowledgeQueryResult.Record record = new KnowledgeQueryResult.Record();
            record.setId(item.getString("id"));
            record.setTitle(item.getString("title"));
            record.setContent(item.getString("content"));
            record.setDocType(item.getString("docType"));
            // getDouble returns null when score is absent, so the record's score can be null.
            record.setScore(item.getDouble("score"));
            record.setJumpLink(item.getString("jumpLink"));

            // pageNumber is set only when the key is present, so a missing key leaves the record's
            // own default in place.
            if (item.containsKey("pageNumber")) {
                record.setPageNumber(item.getInteger("pageNumber"));
            }

            // When the item has no documentId, the record id stands in for it; for example, an
            // item with id "s1" and no documentId gets documentId "s1".
            String documentId = item.getString("documentId");
            if (documentId == null || documentId.isEmpty()) {
                documentId = record.getId();
            }
            record.setDocumentId(documentId);

            // When the relay sends no sourceInfo, one is built from the record: documentId "d1",
            // title "Guide" and an empty jumpLink give {"documentId":"d1","documentName":"Guide"}.
            String sourceInfo = item.getString("sourceInfo");
            if (sourceInfo == null || sourceInfo.isEmpty()) {
                // The true argument makes fastjson keep the keys in insertion order, so documentId
                // always comes first in the output.
                JSONObject sourceInfoObj = new JSONObject(true);
                sourceInfoObj.put("documentId", documentId);
                // The document name falls back to the title whenever the record has no document
                // name of its own.
                sourceInfoObj.put("documentName", record.getDocumentName() != null ? record.getDocumentName() : record.getTitle());
                if (record.getJumpLink() != null && !record.getJumpLink().isEmpty()) {
                    sourceInfoObj.put("docUrl", record.getJumpLink());
                }
                sourceInfo = sourceInfoObj.toJSONString();
            }
            record.setSourceInfo(sourceInfo);

            logger.info("[Proxy KB] 记录[{}]: id={}, title={}, contentLen={}, score={}",
                    i, record.getId(), record.getTitle(),
                    record.getContent() != null ? record.getContent().length() : 0,
                    record.getScore());

            records.add(record);
        }

        result.setRecords(records);
        logger.info("[Proxy KB] 解析完成，返回{}条记录", records.size());
        return result;
    }

    /**
     * 获取知识库文档列表
     *
     * @param datasetId 知识库ID
     * @param page 页码
     * @param limit 每页数量
     * @param keyword 关键字（可选）
     * @return 文档列表
     */
    @Override
    public KnowledgeDocumentPageDTO listDocuments(String datasetId, int page, int limit, String keyword) {
        if (proxyApiUrl == null || proxyApiUrl.isEmpty()) {
            logger.error("Proxy API URL 未配置");
            return new KnowledgeDocumentPageDTO();
        }

        try {
            String url = proxyApiUrl + API_PREFIX + "/kb/listDocuments";
            JSONObject body = new JSONObject();
            body.put("datasetId", datasetId);
            body.put("page", page);
            body.put("limit", limit);
            // keyword is left out of the body entirely when it is null or empty, rather than being
            // sent as an empty string.
            if (keyword != null && !keyword.isEmpty()) {
                body.put("keyword", keyword);
            }

            logger.info("[Proxy KB] 文档列表请求: url={}", url);
            String response = doPost(url, body.toJSONString());
            return parseDocumentPageResult(response);
        } catch (Exception e) {
            logger.error("[Proxy KB] 获取文档列表失败: {}", e.getMessage(), e);
            return new KnowledgeDocumentPageDTO();
        }
    }

    /**
     * 解析文档分页结果
     *
     * @param response 响应内容
     * @return 文档分页结果
     */
    private KnowledgeDocumentPageDTO parseDocumentPageResult(String response) {
        KnowledgeDocumentPageDTO pageDTO = new KnowledgeDocumentPageDTO();
        try {
            JSONObject json = JSON.parseObject(response);
            Boolean success = json.getBoolean("success");
            // Unlike the query parser, a missing success key counts as failure here, and the empty
            // page DTO is returned.
            if (success == null || !success) {
                return pageDTO;
            }

            // The documents and the paging counters total, page and limit are copied from data;
            // getInteger leaves each counter null when its key is absent.
            JSONObject data = json.getJSONObject("data");
            if (data != null) {
                JSONArray documents = data.getJSONArray("documents");
                if (documents != null) {
                    pageDTO.setDocuments(documents.toJavaList(KnowledgeDocumentDTO.class));
                }
                pageDTO.setTotal(data.getInteger("total"));
                pageDTO.setPage(data.getInteger("page"));
                pageDTO.setLimit(data.getInteger("limit"));
            }
        } catch (Exception e) {
            logger.error("[Proxy KB] 解析文档列表失败: {}", e.getMessage(), e);
        }
        return pageDTO;
    }

    /**
     * 通过文本创建文档（Proxy 暂不支持）
     */
    @Override
    public KnowledgeDocumentDTO createDocumentByText(String datasetId, String name, String text) {
        logger.warn("[Proxy KB] createDocumentByText 暂不支持");
        // Returns an empty DTO instead of throwing, so callers continue without a created
        // document.
        return new KnowledgeDocumentDTO();
    }

    /**
     * 通过文件创建文档（Proxy 暂不支持）
     */
    @Override
    public KnowledgeDocumentDTO createDocumentByFile(String datasetId, String name, byte[] fileBytes, String fileName) {
        logger.warn("[Proxy KB] createDocumentByFile 暂不支持");
        return new KnowledgeDocumentDTO();
    }

    /**
     * 删除文档（Proxy 暂不支持）
     */
    @Override
    public void deleteDocument(String datasetId, String documentId) {
        logger.warn("[Proxy KB] deleteDocument 暂不支持");
    }

    /**
     * 获取文档索引状态（Proxy 暂不支持）
     */
    @Override
    public String getDocumentIndexingStatus(String datasetId, String batchId) {
        logger.warn("[Proxy KB] getDocumentIndexingStatus 暂不支持");
        // Callers must handle null, because no status is ever available through this provider.
        return null;
    }

    /**
     * 获取统计信息
     *
     * @param datasetId 知识库ID
     * @return 统计信息，失败时返回空对象
     */
    @Override
    public KnowledgeStatsDTO getStats(String datasetId) {
        // Unlike the other operations, a missing base URL returns silently here, with nothing
        // logged.
        if (proxyApiUrl == null || proxyApiUrl.isEmpty()) {
            return new KnowledgeStatsDTO();
        }

        try {
            String url = proxyApiUrl + API_PREFIX + "/kb/stats";
            JSONObject body = new JSONObject();
            body.put("datasetId", datasetId);

            String response = doPost(url, body.toJSONString());
            // The response is parsed directly, without the quoted-string unwrapping the other
            // parsers do.
            JSONObject json = JSON.parseObject(response);

            Boolean success = json.getBoolean("success");
            // Stats are built only when success is explicitly true and data is present; every
            // other outcome falls through to the empty DTO at the end.
            if (success != null && success) {
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    KnowledgeStatsDTO stats = new KnowledgeStatsDTO();
                    stats.setDatasetId(datasetId);
                    stats.setName(data.getString("name"));
                    // The stats fields use snake_case keys (document_count, word_count), while the
                    // other responses use camelCase keys.
                    stats.setDocumentCount(data.getInteger("document_count"));
                    stats.setWordCount(data.getInteger("word_count"));
                    return stats;
                }
            }
        } catch (Exception e) {
            logger.error("[Proxy KB] 获取统计信息失败: {}", e.getMessage(), e);
        }
        return new KnowledgeStatsDTO();
    }

    /**
     * 获取文档段落（Proxy 通过中转 API 调用）
     *
     * <p>通过中转服务获取文档段落内容</p>
     *
     * @param datasetId 知识库ID
     * @param documentId 文档ID
     * @return 段落列表
     */
    @Override
    public List<KnowledgeSegment> getDocumentSegments(String datasetId, String documentId) {
        if (proxyApiUrl == null || proxyApiUrl.isEmpty()) {
            logger.error("Proxy API URL 未配置");
            return new ArrayList<>();
        }

        // An empty documentId is rejected locally, so no request is sent for it.
        if (documentId == null || documentId.isEmpty()) {
            logger.error("[Proxy KB] getDocumentSegments: documentId 为空");
            return new ArrayList<>();
        }

        try {
            String url = proxyApiUrl + API_PREFIX + "/kb/getDocumentSegments";
            JSONObject body = new JSONObject();
            body.put("datasetId", datasetId);
            body.put("documentId", documentId);

            logger.info("[Proxy KB] getDocumentSegments 请求: url={}, documentId={}", url, documentId);
            String response = doPost(url, body.toJSONString());
            return parseDocumentSegmentsResult(response, documentId);
        } catch (Exception e) {
            logger.error("[Proxy KB] getDocumentSegments 失败: documentId={}, 错误: {}",
                    documentId, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * 解析文档段落结果
     *
     * @param response 响应内容
     * @param documentId 文档ID
     * @return 段落列表
     */
    private List<KnowledgeSegment> parseDocumentSegmentsResult(String response, String documentId) {
        List<KnowledgeSegment> segments = new ArrayList<>();
        try {
            if (response == null || response.isEmpty()) {
                logger.error("[Proxy KB] getDocumentSegments 响应为空");
                return segments;
            }

            String jsonStr = response.trim();
            // Unwraps a response that arrives as a quoted JSON string, as parseRagQueryResult
            // does; after unwrapping, the text must be a JSON object, because there is no array
            // branch here.
            if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                jsonStr = JSON.parseObject(jsonStr, String.class);
            }

            JSONObject json = JSON.parseObject(jsonStr);
            Boolean success = json.getBoolean("success");
            // As in the query parser, only an explicit false counts as failure, and a missing
            // success key lets parsing go on.
            if (success != null && !success) {
                String error = json.getString("error");
                logger.error("[Proxy KB] getDocumentSegments API 返回失败: {}", error);
                return segments;
            }

            JSONArray dataArray = json.getJSONArray("data");
            if (dataArray == null || dataArray.isEmpty()) {
                logger.info("[Proxy KB] getDocumentSegments 返回空数据, documentId={}", documentId);
                return segments;
            }

            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                KnowledgeSegment seg = new KnowledgeSegment();
                seg.setSegmentId(item.getString("segmentId"));
                seg.setContent(item.getString("content"));
                // getIntValue returns 0 when position is absent, so segments without it all report
                // position 0.
                seg.setPosition(item.getIntValue("position"));
                // documentId comes from the method argument, not from the response, so every
                // segment carries the id that was requested.
                seg.setDocumentId(documentId);
                seg.setDocumentName(item.getString("documentName"));

                // Keywords are copied one by one only when the array is present and not empty;
                // otherwise the segment's keywords are left unset.
                JSONArray kws = item.getJSONArray("keywords");
                if (kws != null && !kws.isEmpty()) {
                    List<String> kwList = new ArrayList<>(kws.size());
                    for (int j = 0; j < kws.size(); j++) {
                        kwList.add(kws.getString(j));
                    }
                    seg.setKeywords(kwList);
                }

                segments.add(seg);
            }

            logger.info("[Proxy KB] getDocumentSegments 解析完成: documentId={}, 共 {} 个段落",
                    documentId, segments.size());
        } catch (Exception e) {
            // The list is returned after this catch block, so a failure partway through the loop
            // still returns the segments parsed before it.
            logger.error("[Proxy KB] 解析 getDocumentSegments 响应失败: {}", e.getMessage(), e);
        }
        return segments;
    }
}
