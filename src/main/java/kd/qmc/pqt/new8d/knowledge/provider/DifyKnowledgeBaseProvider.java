/*
 * Sends knowledge-base operations to the Dify REST API over plain HttpURLConnection and maps the
 * fastjson replies onto the shared knowledge DTOs. Each public operation first checks that the
 * endpoint and key are configured, then builds a URL under apiUrl + "/datasets/{datasetId}" and
 * sends it through doGet, doPost or doDelete. File upload writes its own multipart request
 * instead. Every request path calls validateUrl, adds the bearer header through setAuthHeaders,
 * sets the same timeouts and ends in readResponse. Public methods catch every exception, log it,
 * and return an empty DTO, an empty list or null. The only shared state is the two fields set in
 * the constructor.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentPageDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.utils.EncryptUtils;

/**
 * Dify 知识库提供者实现
 * <p>
 * 使用 Dify REST API 进行知识库操作。
 */
public class DifyKnowledgeBaseProvider extends AbstractKnowledgeBaseProvider {

    /**
     * One static logger shared by all instances; failures are reported only through it, never
     * rethrown to callers.
     */
    private static final Log logger = LogFactory.getLog(DifyKnowledgeBaseProvider.class);

    private String apiUrl;
    /**
     * Held in encrypted form for the provider's lifetime; setAuthHeaders decrypts it again for
     * every single request.
     */
    private String encryptedApiKey;

    public DifyKnowledgeBaseProvider(String apiUrl, String encryptedApiKey) {
        // Only one trailing slash is removed, so "x//" becomes "x/"; a null URL is kept and later
        // rejected by each method's configuration check.
        this.apiUrl = (apiUrl != null && apiUrl.endsWith("/")) ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        this.encryptedApiKey = encryptedApiKey;
    }

    @Override
    public String getType() {
        // Constant identifier the provider reports for itself through getType.
        return "dify";
    }

    /**
     * Issues a GET request and returns the raw body text; non-2xx statuses surface as the
     * RuntimeException thrown by readResponse.
     */
    private String doGet(String url) throws Exception {
        // validateUrl is inherited and runs before any connection is opened; if it throws, nothing
        // is sent and the caller's catch block handles it.
        validateUrl(url);
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json");
        setAuthHeaders(conn);
        // Timeouts are in milliseconds: 30 s to connect and 120 s to read, the same values used by
        // every request in this class.
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        return readResponse(conn);
    }

    /**
     * Sends jsonBody as a UTF-8 encoded POST body and returns the reply text from readResponse.
     */
    private String doPost(String url, String jsonBody) throws Exception {
        validateUrl(url);
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        setAuthHeaders(conn);
        // Output must be enabled before getOutputStream is called, otherwise the body cannot be
        // written.
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        // The stream is closed before readResponse calls getResponseCode, which is where the
        // request is completed and the status is read.
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        return readResponse(conn);
    }

    /**
     * Sends a DELETE request and returns the reply text; deleteDocument discards that text and
     * relies only on the absence of an exception.
     */
    private String doDelete(String url) throws Exception {
        validateUrl(url);
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Content-Type", "application/json");
        setAuthHeaders(conn);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        return readResponse(conn);
    }

    /**
     * Decrypts the key on every call and sets "Authorization: Bearer <key>". If decryption returns
     * null, it only logs, the request is sent without the header, and a non-2xx reply then makes
     * readResponse throw.
     */
    private void setAuthHeaders(HttpURLConnection conn) {
        byte[] decryptedBytes = EncryptUtils.decryptToBytes(encryptedApiKey);
        if (decryptedBytes == null) {
            logger.error("Failed to decrypt API key for Dify authentication");
            return;
        }
        try {
            // 将 byte[] 转换为 String 后设置请求头
            String bearer = new String(decryptedBytes, StandardCharsets.UTF_8);
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
        } finally {
            // 立即清除内存中的敏感数据
            Arrays.fill(decryptedBytes, (byte) 0);
        }
    }

    /**
     * getResponseCode sends the request. For 2xx replies, the body is read as UTF-8 line by line;
     * readLine drops line breaks, so a multi-line body is joined into one line, which fastjson
     * still parses. Any other status closes the error body unread, disconnects, and is logged and
     * thrown as a RuntimeException.
     */
    private String readResponse(HttpURLConnection conn) throws Exception {
        int responseCode = conn.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            // 1024 is only an initial capacity; larger bodies grow the builder as usual.
            StringBuilder response = new StringBuilder(1024);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            return response.toString();
        } else {
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                errorStream.close();
            }
            conn.disconnect();
            logger.error("Dify HTTP 请求失败, 状态码: {}", responseCode);
            throw new RuntimeException("Dify HTTP request failed: " + responseCode);
        }
    }

    @Override
    public KnowledgeQueryResult query(KnowledgeQueryRequest request) {
        // A missing URL or key returns an empty result instead of null; the log masks the key as
        // "***", or prints "null" when it is absent.
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失: apiUrl={}, apiKey={}", apiUrl, encryptedApiKey == null ? "null" : "***");
            return new KnowledgeQueryResult();
        }

        try {
            // The dataset id is concatenated into the path as given, without URL encoding.
            String url = apiUrl + "/datasets/" + request.getDatasetId() + "/retrieve";

            JSONObject body = new JSONObject();
            body.put("query", request.getQuestion());

            JSONObject retrievalModel = new JSONObject();
            // Retrieval is fixed to semantic search with reranking switched off and an empty
            // reranking_mode object.
            retrievalModel.put("search_method", "semantic_search");
            retrievalModel.put("reranking_enable", false);
            retrievalModel.put("reranking_mode", new JSONObject());
            // top_k falls back to 3 when the request leaves it null.
            retrievalModel.put("top_k", request.getTopK() != null ? request.getTopK() : 3);
            // The threshold is enabled only when minScore is set. For example, minScore 0.5 sends
            // enabled=true and threshold 0.5; null sends enabled=false and threshold 0.
            retrievalModel.put("score_threshold_enabled", request.getMinScore() != null);
            if (request.getMinScore() != null) {
                retrievalModel.put("score_threshold", request.getMinScore());
            } else {
                retrievalModel.put("score_threshold", 0);
            }
            body.put("retrieval_model", retrievalModel);

            String response = doPost(url, body.toJSONString());
            // The dataset id is passed along so parseQueryResult can record it in each record's
            // sourceInfo JSON.
            return parseQueryResult(response, request.getDatasetId());
        } catch (Exception e) {
            logger.error("Dify 知识库查询失败: {}", e.getMessage(), e);
            return new KnowledgeQueryResult();
        }
    }

    @Override
    public KnowledgeDocumentPageDTO listDocuments(String datasetId, int page, int limit, String keyword) {
        // Returns an empty page DTO when configuration is missing. page and limit are passed
        // through without any range checks.
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return new KnowledgeDocumentPageDTO();
        }

        try {
            StringBuilder urlBuilder = new StringBuilder(apiUrl)
                    .append("/datasets/").append(datasetId)
                    .append("/documents?page=").append(page)
                    .append("&limit=").append(limit);

            // A keyword is added only when it is not blank. The untrimmed value is form-encoded,
            // so "quality report" becomes "quality+report".
            if (keyword != null && !keyword.trim().isEmpty()) {
                urlBuilder.append("&keyword=").append(URLEncoder.encode(keyword, "UTF-8"));
            }

            String response = doGet(urlBuilder.toString());
            // Parse failures inside parseDocumentPage are caught there, so only transport or
            // status errors reach the catch below.
            return parseDocumentPage(response);
        } catch (Exception e) {
            logger.error("Dify 文档列表查询失败: {}", e.getMessage(), e);
            return new KnowledgeDocumentPageDTO();
        }
    }

    @Override
    public KnowledgeDocumentDTO createDocumentByText(String datasetId, String name, String text) {
        // Returns null in three cases: configuration is missing, the request fails, or the reply
        // has no "document" object.
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return null;
        }

        try {
            String url = apiUrl + "/datasets/" + datasetId + "/document/create-by-text";

            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("text", text);
            // Uses high_quality indexing and the automatic process rule, the same settings
            // createDocumentByFile sends.
            body.put("indexing_technique", "high_quality");
            body.put("process_rule", buildDefaultProcessRule());

            String response = doPost(url, body.toJSONString());

            JSONObject json = JSON.parseObject(response);
            JSONObject document = json.getJSONObject("document");
            // Dify 在响应顶层返回 batch（查询索引状态所用），文档对象中没有 batch_id
            if (document != null) {
                document.putIfAbsent("batch_id", json.getString("batch"));
            }
            return document != null ? parseDifyDocument(document) : null;
        } catch (Exception e) {
            logger.error("Dify 文本创建文档失败: {}", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public KnowledgeDocumentDTO createDocumentByFile(String datasetId, String name, byte[] fileBytes, String fileName) {
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return null;
        }

        try {
            String url = apiUrl + "/datasets/" + datasetId + "/document/create-by-file";
            // Called explicitly here because this path opens its own connection rather than going
            // through the doX helpers.
            validateUrl(url);

            // A random UUID with its dashes removed gives a 32-character hex boundary, new for
            // every upload.
            String boundary = UUID.randomUUID().toString().replace("-", "");

            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            // The boundary in this header must match the delimiter lines written by the two part
            // writers and the closing line below.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Auth and timeouts mirror doPost, so uploads behave like the other requests apart
            // from the body format.
            setAuthHeaders(conn);
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            try (OutputStream os = conn.getOutputStream()) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("name", name);
                dataJson.put("indexing_technique", "high_quality");
                dataJson.put("process_rule", buildDefaultProcessRule());

                // Part order is the JSON "data" field, then the "file" part. Each writer begins
                // with CRLF before "--boundary", so the body starts with a short preamble and each
                // earlier part is ended by the next delimiter.
                writeMultipartField(os, boundary, "data", dataJson.toJSONString());
                writeMultipartFile(os, boundary, "file", fileName, fileBytes);

                // Closing delimiter "--boundary--" placed directly after the file bytes; it must
                // be written before the stream is closed.
                os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }

            // Read only after the try block has closed the stream and the full multipart body has
            // been flushed.
            String response = readResponse(conn);
            JSONObject json = JSON.parseObject(response);
            JSONObject document = json.getJSONObject("document");
            // Dify 在响应顶层返回 batch（查询索引状态所用），文档对象中没有 batch_id
            if (document != null) {
                document.putIfAbsent("batch_id", json.getString("batch"));
            }
            return document != null ? parseDifyDocument(document) : null;
        } catch (Exception e) {
            logger.error("Dify 文件上传创建文档失败: {}", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void deleteDocument(String datasetId, String documentId) {
        // Returns nothing, so callers cannot tell success from failure; missing configuration and
        // request errors are only logged.
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return;
        }

        try {
            String url = apiUrl + "/datasets/" + datasetId + "/documents/" + documentId;
            doDelete(url);
            // Reached only when readResponse saw a 2xx status, because any other status throws
            // first.
            logger.info("Dify 文档删除成功: datasetId={}, documentId={}", datasetId, documentId);
        } catch (Exception e) {
            logger.error("Dify 文档删除失败: {}", e.getMessage(), e);
        }
    }

    @Override
    public String getDocumentIndexingStatus(String datasetId, String batchId) {
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return null;
        }

        try {
            String url = apiUrl + "/datasets/" + datasetId + "/documents/" + batchId + "/indexing-status";
            String response = doGet(url);

            JSONObject json = JSON.parseObject(response);
            JSONArray dataArray = json.getJSONArray("data");
            if (dataArray == null || dataArray.isEmpty()) {
                return null;
            }

            JSONObject first = dataArray.getJSONObject(0);
            // If the reply lists several documents for the batch, the status of every entry after
            // the first is ignored.
            return first.getString("indexing_status");
        } catch (Exception e) {
            logger.error("Dify 获取索引状态失败: {}", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO getStats(String datasetId) {
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return new kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO();
        }

        try {
            String url = apiUrl + "/datasets/" + datasetId;
            String response = doGet(url);

            JSONObject json = JSON.parseObject(response);

            kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO stats = new kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO();
            stats.setDatasetId(datasetId);
            stats.setName(json.getString("name"));
            // getInteger returns null for absent keys, so missing counts stay null rather than
            // becoming 0.
            stats.setDocumentCount(json.getInteger("document_count"));
            stats.setWordCount(json.getInteger("word_count"));
            stats.setHitCount(json.getInteger("hit_count"));
            // related_app_count is read as a string, as the DTO setter expects.
            stats.setRelatedAppCount(json.getString("related_app_count"));

            return stats;
        } catch (Exception e) {
            logger.error("Dify 获取统计信息失败: {}", e.getMessage(), e);
            return new kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO();
        }
    }

    @Override
    public java.util.List<kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment> getDocumentSegments(String datasetId, String documentId) {
        if (apiUrl == null || apiUrl.isEmpty() || encryptedApiKey == null || encryptedApiKey.isEmpty()) {
            logger.error("Dify API 配置缺失");
            return new java.util.ArrayList<>();
        }

        // The document id is part of the request path, so an empty id returns an empty list
        // without sending any request.
        if (documentId == null || documentId.isEmpty()) {
            logger.error("Dify getDocumentSegments: documentId 为空");
            return new java.util.ArrayList<>();
        }

        // 分页获取全部段落，每页 100 条
        java.util.List<kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment> segments = new java.util.ArrayList<>();
        // Pages are 1-based. With 100 segments per page and at most 100 pages, one call gathers at
        // most 10,000 segments.
        int page = 1;
        final int limit = 100;
        final int maxPage = 100; // 最多 100 页，防止无限循环

        try {
            // The loop ends on an empty page, when no next page is signalled, or once page 100 has
            // been processed.
            while (true) {
                String url = apiUrl + "/datasets/" + datasetId + "/documents/" + documentId + "/segments?page=" + page + "&limit=" + limit;
                logger.debug("Dify getDocumentSegments 请求: url={}", url);
                String response = doGet(url);

                // 提取 has_more 字段
                Boolean hasMore = null;
                // has_more is parsed on its own so a failure here leaves it null and page-size
                // detection takes over, while the segment list is still parsed below.
                try {
                    JSONObject respJson = JSON.parseObject(response);
                    if (respJson.containsKey("has_more")) {
                        hasMore = respJson.getBoolean("has_more");
                    }
                } catch (Exception ex) {
                    // 解析失败不影响主流程
                    logger.error("解析 has_more 字段失败: {}", ex.getMessage());
                }

                // parseDifySegments catches its own errors and returns an empty list, which ends
                // the loop through the empty-page check.
                java.util.List<kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment> pageSegs = parseDifySegments(response, documentId);

                // 如果当前页为空，直接停止，避免无限循环
                if (pageSegs.isEmpty()) {
                    logger.info("Dify getDocumentSegments 终止: 当前页为空, page={}", page);
                    break;
                }
                segments.addAll(pageSegs);

                // 判断是否还有下一页：优先使用 has_more，缺失时按本页是否满页判断
                boolean shouldContinue = (hasMore != null) ? hasMore : (pageSegs.size() >= limit);
                if (!shouldContinue) {
                    logger.info("Dify getDocumentSegments 终止: has_more={}, pageSize={}, page={}", hasMore, pageSegs.size(), page);
                    break;
                }

                // 防止无限循环：达到最大页数时停止
                if (page >= maxPage) {
                    logger.info("Dify getDocumentSegments 终止: 已达最大页数 maxPage={}", maxPage);
                    break;
                }

                page++;
            }

            logger.info("Dify getDocumentSegments 完成: datasetId={}, documentId={}, 共 {} 个段落", datasetId, documentId, segments.size());
        } catch (Exception e) {
            logger.error("Dify getDocumentSegments 失败: documentId={}, 错误: {}", documentId, e.getMessage(), e);
        }

        return segments;
    }

    /**
     * 解析 Dify segments 列表响应
     */
    private List<KnowledgeSegment> parseDifySegments(String response, String documentId) {
        // Entries parsed before an exception stay in the returned list, so a malformed entry
        // truncates the result instead of emptying it.
        List<KnowledgeSegment> segments = new ArrayList<>();
        try {
            JSONObject json = JSON.parseObject(response);
            JSONArray dataArray = json.getJSONArray("data");
            if (dataArray == null || dataArray.isEmpty()) {
                return segments;
            }

            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                KnowledgeSegment seg = new KnowledgeSegment();
                seg.setSegmentId(item.getString("id"));
                seg.setContent(item.getString("content"));
                // getIntValue yields 0 when position is absent, so such segments cannot be told
                // apart from a real position 0.
                seg.setPosition(item.getIntValue("position"));
                // The id passed in takes precedence; the nested document id is used only when that
                // argument is null, which getDocumentSegments never passes.
                seg.setDocumentId(documentId);

                JSONObject doc = item.getJSONObject("document");
                if (doc != null) {
                    seg.setDocumentName(doc.getString("name"));
                    if (seg.getDocumentId() == null) {
                        seg.setDocumentId(doc.getString("id"));
                    }
                }

                // Keywords are set only for a non-empty array; otherwise the segment keeps its
                // default keyword value.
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
        } catch (Exception e) {
            logger.error("解析 Dify segments 响应失败: {}", e.getMessage(), e);
        }
        return segments;
    }

    /**
     * Maps each retrieval record onto a Record. Records are attached only if the whole array is
     * read; an exception skips setRecords and returns the result without them.
     */
    private KnowledgeQueryResult parseQueryResult(String response, String datasetId) {
        KnowledgeQueryResult result = new KnowledgeQueryResult();
        List<KnowledgeQueryResult.Record> records = new ArrayList<>();

        try {
            JSONObject json = JSON.parseObject(response);
            JSONArray recordsArray = json.getJSONArray("records");

            if (recordsArray != null) {
                for (int i = 0; i < recordsArray.size(); i++) {
                    JSONObject record = recordsArray.getJSONObject(i);
                    KnowledgeQueryResult.Record queryRecord = new KnowledgeQueryResult.Record();

                    // A record without a segment object still gets added, carrying only its score.
                    JSONObject segment = record.getJSONObject("segment");
                    if (segment != null) {
                        queryRecord.setId(segment.getString("id"));
                        String content = segment.getString("content");
                        queryRecord.setContent(content);
                        queryRecord.setWordCount(segment.getInteger("word_count"));

                        JSONArray keywords = segment.getJSONArray("keywords");
                        if (keywords != null) {
                            List<String> keywordList = new ArrayList<>(keywords.size());
                            for (int j = 0; j < keywords.size(); j++) {
                                keywordList.add(keywords.getString(j));
                            }
                            queryRecord.setKeywords(keywordList);
                        }

                        // The segment's "answer" text is used as the title; below, it is replaced
                        // by the document name when it is null or empty.
                        String title = segment.getString("answer");
                        queryRecord.setTitle(title);

                        JSONObject doc = segment.getJSONObject("document");
                        String docName = doc != null ? doc.getString("name") : null;
                        // inferDocType gets the document name, or the segment content when the
                        // name is missing, so a type is derived even without a document object.
                        String docType = inferDocType(docName != null ? docName : content);
                        queryRecord.setDocType(docType);

                        if (doc != null) {
                            queryRecord.setDocumentId(doc.getString("id"));
                            queryRecord.setDocumentName(doc.getString("name"));
                            if (queryRecord.getTitle() == null || queryRecord.getTitle().isEmpty()) {
                                queryRecord.setTitle(doc.getString("name"));
                            }

                            // 构建 sourceInfo JSON（知识库ID、文档ID 等来源信息）
                            JSONObject sourceInfoObj = new JSONObject(true);
                            sourceInfoObj.put("datasetId", datasetId);
                            sourceInfoObj.put("documentId", doc.getString("id"));
                            sourceInfoObj.put("documentName", doc.getString("name"));
                            sourceInfoObj.put("dataSourceType", doc.getString("data_source_type"));
                            sourceInfoObj.put("docForm", doc.getString("doc_form"));
                            queryRecord.setSourceInfo(sourceInfoObj.toJSONString());
                        } else {
                            // 即使没有 document 对象，也尝试从 segment.document_id 字段获取
                            String fallbackDocId = segment.getString("document_id");
                            if (fallbackDocId != null && !fallbackDocId.isEmpty()) {
                                queryRecord.setDocumentId(fallbackDocId);
                            }
                            logger.warn("[Dify] segment 缺少 document 对象, segmentId={}, fallbackDocId={}",
                                    segment.getString("id"), fallbackDocId);
                        }
                    }

                    // getDouble returns null when score is absent, so the record's score stays
                    // null rather than 0.
                    queryRecord.setScore(record.getDouble("score"));
                    records.add(queryRecord);
                }
            }

            result.setRecords(records);

        } catch (Exception e) {
            logger.error("解析 Dify 查询结果失败: {}", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Fields set before a parse error stay on the returned DTO; documents are set only when the
     * "data" array was read without error.
     */
    private KnowledgeDocumentPageDTO parseDocumentPage(String response) {
        KnowledgeDocumentPageDTO pageDTO = new KnowledgeDocumentPageDTO();

        try {
            JSONObject json = JSON.parseObject(response);

            // Boxed getters keep missing paging values as null instead of defaulting them to 0 or
            // false.
            pageDTO.setTotal(json.getInteger("total"));
            pageDTO.setPage(json.getInteger("page"));
            pageDTO.setLimit(json.getInteger("limit"));
            pageDTO.setHasMore(json.getBoolean("has_more"));

            JSONArray dataArray = json.getJSONArray("data");
            if (dataArray != null) {
                List<KnowledgeDocumentDTO> documents = new ArrayList<>(dataArray.size());
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject doc = dataArray.getJSONObject(i);
                    documents.add(parseDifyDocument(doc));
                }
                pageDTO.setDocuments(documents);
            }

        } catch (Exception e) {
            logger.error("解析 Dify 文档分页结果失败: {}", e.getMessage(), e);
        }

        return pageDTO;
    }

    /**
     * Returns null for null input. Boxed getters leave absent fields null, and created_at is taken
     * as a Long.
     */
    private KnowledgeDocumentDTO parseDifyDocument(JSONObject json) {
        if (json == null) {
            return null;
        }

        KnowledgeDocumentDTO doc = new KnowledgeDocumentDTO();
        doc.setId(json.getString("id"));
        doc.setName(json.getString("name"));
        doc.setWordCount(json.getInteger("word_count"));
        doc.setHitCount(json.getInteger("hit_count"));
        doc.setIndexingStatus(json.getString("indexing_status"));
        doc.setCreatedAt(json.getLong("created_at"));
        doc.setBatchId(json.getString("batch_id"));
        doc.setEnabled(json.getBoolean("enabled"));
        doc.setDataSourceType(json.getString("data_source_type"));

        return doc;
    }

    /**
     * Each call builds a fresh object, so the JSON bodies that embed it never share one instance.
     */
    private JSONObject buildDefaultProcessRule() {
        JSONObject rule = new JSONObject();
        rule.put("mode", "automatic");
        return rule;
    }

    /**
     * Writes the delimiter, headers and UTF-8 value of a text part. It writes no trailing CRLF,
     * because the next delimiter's leading CRLF ends the part.
     */
    private void writeMultipartField(OutputStream os, String boundary, String fieldName, String value) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"\r\n");
        sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        sb.append(value);
        os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the part headers as UTF-8 text, then the raw file bytes unchanged, as
     * application/octet-stream.
     */
    private void writeMultipartFile(OutputStream os, String boundary, String fieldName,
                                    String fileName, byte[] fileBytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"\r\n");
        sb.append("Content-Type: application/octet-stream\r\n\r\n");
        os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        os.write(fileBytes);
    }
}
