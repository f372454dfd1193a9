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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.utils.EncryptUtils;

/**
 * 百炼（阿里云）知识库 Provider 实现
 * 调用阿里云百炼 Retrieve API 进行知识库语义查询
 */
public class BailianKnowledgeBaseProvider extends AbstractKnowledgeBaseProvider {

    private static final Log logger = LogFactory.getLog(BailianKnowledgeBaseProvider.class);

    private String accessKeyId;
    private String encryptedAccessKeySecret; // 系统加密存储的 AccessKeySecret（密文）
    private String endpoint;
    private String workspaceId;
    /** 配置中的 indexId，不为空时优先于请求参数中的 datasetId */
    private String indexId;

    public BailianKnowledgeBaseProvider(String accessKeyId, String encryptedAccessKeySecret,
            String endpoint, String workspaceId, String indexId) {
        this.accessKeyId = accessKeyId;
        this.encryptedAccessKeySecret = encryptedAccessKeySecret;
        this.endpoint = endpoint;
        this.workspaceId = workspaceId;
        this.indexId = indexId;
    }

    @Override
    public String getType() {
        return "bailian";
    }

    @Override
    public KnowledgeQueryResult query(KnowledgeQueryRequest request) {
        // 参数校验
        if (isBlank(accessKeyId) || isBlank(encryptedAccessKeySecret) || isBlank(workspaceId)) {
            logger.error("百炼 API 配置缺失: accessKeyId={}, workspaceId={}", 
                    isBlank(accessKeyId) ? "empty" : "***", 
                    isBlank(workspaceId) ? "empty" : workspaceId);
            return new KnowledgeQueryResult();
        }
        
        try {
            // 构建百炼 Retrieve API 请求
            String url = endpoint + "/" + workspaceId + "/index/retrieve";
            
            // 构建请求体
            JSONObject body = new JSONObject();
            // 优先使用配置中的 indexId，其次使用 request 中的 datasetId
            String effectiveIndexId = !isBlank(indexId) ? indexId : request.getDatasetId();
            body.put("IndexId", effectiveIndexId);
            body.put("Query", request.getQuestion());
            // 密集检索：语义相似度检索参数
            Integer topK = request.getTopK() != null ? request.getTopK() : 5;
            body.put("DenseSimilarityTopK", topK);
            // 开启重排序
            body.put("EnableReranking", true);
            // 相似度分数阈值
            Double minScore = request.getMinScore() != null ? request.getMinScore() : 0.2;
            body.put("RerankMinScore", minScore);
            // 重排序后返回 Top N 条结果
            body.put("RerankTopN", topK);
            // 稀疏检索参数
            body.put("SparseSimilarityTopK", 5);
            
            logger.debug("百炼知识库查询请求: url={}, body={}", url, body.toJSONString());
            
            String response = doPostWithAction(url, body.toJSONString(), "Retrieve");
            
            return parseQueryResult(response);
            
        } catch (Exception e) {
            logger.error("百炼知识库查询失败: {}", e.getMessage(), e);
            return new KnowledgeQueryResult();
        }
    }

    // ===================== 阿里云通用签名 V3 =====================
    
    /**
     * 设置阿里云 API 签名 V3 认证头
     * 包含 x-acs-action 头（标识具体的 API 操作）
     * 
     * @param conn HTTP 连接
     * @param method HTTP 方法
     * @param url 请求 URL
     * @param body 请求体
     * @param acsAction API 操作名称（如 Retrieve, ListChunks）
     */
    private void setAuthHeadersWithAction(HttpURLConnection conn, String method, String url, 
            String body, String acsAction) {
        try {
            String hashedPayload = sha256Hex(body != null ? body : "");
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            String canonicalUri = urlObj.getPath();
            
            // 时间戳：UTC 格式 yyyy-MM-dd'T'HH:mm:ss'Z'
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = dateFormat.format(new Date());
            String signatureNonce = UUID.randomUUID().toString();
            
            // 请求头（按字典序排列）- 包含 x-acs-action 头
            TreeMap<String, String> headers = new TreeMap<>();
            headers.put("content-type", "application/json");
            headers.put("host", host);
            headers.put("x-acs-action", acsAction);
            headers.put("x-acs-content-sha256", hashedPayload);
            headers.put("x-acs-date", dateStr);
            headers.put("x-acs-signature-nonce", signatureNonce);
            headers.put("x-acs-version", "2023-12-29");
            
            // 构建 CanonicalHeaders 字符串
            StringBuilder canonicalHeaders = new StringBuilder(256);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                canonicalHeaders.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
            }
            String signedHeaders = String.join(";", headers.keySet());
            String canonicalHeadersStr = canonicalHeaders.toString();
            
            String canonicalRequest = method.toUpperCase() + "\n"
                + canonicalUri + "\n"
                + "\n"
                + canonicalHeadersStr + "\n"
                + signedHeaders + "\n"
                + hashedPayload;
            
            logger.debug("百炼签名 CanonicalRequest:\n{}", canonicalRequest);

            String stringToSign = "ACS3-HMAC-SHA256\n" + sha256Hex(canonicalRequest);
            String signature = hmacSha256Hex(EncryptUtils.decrypt(encryptedAccessKeySecret), stringToSign);
            String authorization = "ACS3-HMAC-SHA256 Credential=" + accessKeyId
                + ",SignedHeaders=" + signedHeaders
                + ",Signature=" + signature;
            
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Host", host);
            conn.setRequestProperty("x-acs-date", dateStr);
            conn.setRequestProperty("x-acs-action", acsAction);
            conn.setRequestProperty("x-acs-version", "2023-12-29");
            conn.setRequestProperty("x-acs-signature-nonce", signatureNonce);
            conn.setRequestProperty("x-acs-content-sha256", hashedPayload);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("构建百炼认证头失败", "BailianKnowledgeBaseProvider_2", "qmc-pqt-8dcore", new Object[0]), e);
        }
    }

    private String sha256Hex(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("SHA-256 计算失败", "BailianKnowledgeBaseProvider_3", "qmc-pqt-8dcore", new Object[0]), e);
        }
    }

    private String hmacSha256Hex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("HMAC-SHA256 计算失败", "BailianKnowledgeBaseProvider_4", "qmc-pqt-8dcore", new Object[0]), e);
        }
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 百炼 ListChunks API — 分页获取指定文档下的全部知识块信息
     * <p>API 路径: POST /{workspace_id}/index/list_chunks
     * <p>请求头 x-acs-action: ListChunks
     *
     * @param datasetId  数据集 ID（在百炼中为 IndexId，优先使用 config 中的 indexId）
     * @param documentId 文档 ID（FileId）
     * @return 段落列表；配置或参数缺失时返回空列表，请求出错时返回已获取的段落
     */
    @Override
    public List<KnowledgeSegment> getDocumentSegments(String datasetId, String documentId) {
        if (isBlank(accessKeyId) || isBlank(encryptedAccessKeySecret) || isBlank(workspaceId)) {
            logger.error("百炼 API 配置缺失，无法获取文档段落");
            return new ArrayList<>();
        }

        if (isBlank(documentId)) {
            logger.error("百炼 getDocumentSegments: documentId 为空");
            return new ArrayList<>();
        }

        // 优先使用配置中的 indexId，其次使用参数中的 datasetId
        String effectiveIndexId = !isBlank(indexId) ? indexId : datasetId;
        if (isBlank(effectiveIndexId)) {
            logger.error("百炼 getDocumentSegments: 无有效的 indexId 或 datasetId, " +
                    "configIndexId='{}', paramDatasetId='{}', documentId='{}'", indexId, datasetId, documentId);
            return new ArrayList<>();
        }

        logger.info("百炼 getDocumentSegments: effectiveIndexId='{}' (source: {}), documentId='{}'",
                effectiveIndexId, (!isBlank(indexId) ? "config.indexId" : "param.datasetId"), documentId);

        List<KnowledgeSegment> segments = new ArrayList<>();
        int pageNumber = 1;
        int pageSize = 100; // 每页 100 条

        try {
            while (true) {
                String url = endpoint + "/" + workspaceId + "/index/list_chunks";

                // 构建请求体
                JSONObject body = new JSONObject();
                body.put("IndexId", effectiveIndexId);
                body.put("FileId", documentId);
                body.put("PageNumber", pageNumber);
                body.put("PageSize", pageSize);

                logger.debug("百炼 getDocumentSegments 请求: url={}, indexId={}, documentId={}, page={}",
                        url, effectiveIndexId, documentId, pageNumber);

                String response = doPostWithAction(url, body.toJSONString(), "ListChunks");
                List<KnowledgeSegment> pageSegments = parseChunksResult(response, documentId);

                if (pageSegments.isEmpty()) {
                    break;
                }

                segments.addAll(pageSegments);

                // 如果当前页返回的数量小于请求的页大小，说明已到最后一页
                if (pageSegments.size() < pageSize) {
                    break;
                }

                pageNumber++;
            }

            logger.info("百炼 getDocumentSegments 完成: documentId={}, 共 {} 个段落",
                    documentId, segments.size());
            return segments;

        } catch (Exception e) {
            logger.error("百炼 getDocumentSegments 失败: documentId={}, 错误: {}", documentId, e.getMessage(), e);
            return segments;
        }
    }

    // ===================== HTTP 工具方法 =====================

    /**
     * 发送 POST 请求到百炼 API，自动设置对应的 x-acs-action 头
     */
    private String doPostWithAction(String url, String jsonBody, String acsAction) throws Exception {
        validateUrl(url);

        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        setAuthHeadersWithAction(conn, "POST", url, jsonBody, acsAction);
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        return readResponse(conn);
    }

    /**
     * 读取 HTTP 响应体
     */
    private String readResponse(HttpURLConnection conn) throws Exception {
        int responseCode = conn.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            StringBuilder response = new StringBuilder(1024);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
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
            logger.error("百炼 HTTP 请求失败, 状态码: {}", responseCode);
            throw new RuntimeException("Bailian HTTP request failed: " + responseCode);
        }
    }

    // ===================== 响应解析 =====================

    /**
     * 解析 list_chunks API 返回结果
     * <p>响应结构:
     * <pre>
     * {
     *   "Success": true,
     *   "Data": {
     *     "Chunks": [
     *       {
     *         "ChunkId": "...",
     *         "Content": "段落文本",
     *         "Position": 0,
     *         "DocumentName": "xxx.pdf",
     *         "Metadata": {...},
     *         "Keywords": [...]
     *       }
     *     ]
     *   }
     * }
     * </pre>
     *
     * @param response    API 原始 JSON 响应
     * @param documentId  文档 ID（当前页所属文档）
     * @return 段落列表
     */
    private List<KnowledgeSegment> parseChunksResult(String response, String documentId) {
        List<KnowledgeSegment> segments = new ArrayList<>();

        try {
            JSONObject json = JSON.parseObject(response);

            Boolean success = json.getBoolean("Success");
            if (success == null || !success) {
                String message = json.getString("Message");
                logger.error("百炼 list_chunks 请求失败: {}", message);
                return segments;
            }

            JSONObject data = json.getJSONObject("Data");
            if (data == null) {
                logger.warn("百炼 list_chunks 响应中无 Data 字段");
                return segments;
            }

            // 兼容多种可能的 key 名称
            JSONArray chunksArray = data.getJSONArray("Chunks");
            if (chunksArray == null) {
                chunksArray = data.getJSONArray("Nodes");
            }
            if (chunksArray == null) {
                chunksArray = data.getJSONArray("Items");
            }

            if (chunksArray == null || chunksArray.isEmpty()) {
                logger.debug("百炼 list_chunks 返回空数据， documentId={}", documentId);
                return segments;
            }

            for (int i = 0; i < chunksArray.size(); i++) {
                JSONObject chunk = chunksArray.getJSONObject(i);

                KnowledgeSegment seg = new KnowledgeSegment();

                // ChunkId 或 Id
                String chunkId = chunk.getString("ChunkId");
                if (chunkId == null) {
                    chunkId = chunk.getString("Id");
                }
                if (chunkId == null) {
                    chunkId = chunk.getString("id");
                }
                seg.setSegmentId(chunkId);

                // Content 或 Text
                String content = chunk.getString("Content");
                if (content == null) {
                    content = chunk.getString("Text");
                }
                if (content == null) {
                    content = chunk.getString("text");
                }
                seg.setContent(content);

                // Position，缺失时使用数组下标
                Integer pos = chunk.getInteger("Position");
                if (pos == null) {
                    pos = chunk.getInteger("position");
                }
                if (pos == null) {
                    pos = i;
                }
                seg.setPosition(pos);

                // 文档信息
                seg.setDocumentId(documentId);
                String docName = chunk.getString("DocumentName");
                if (docName == null) {
                    // 尝试从 Metadata 中获取
                    JSONObject meta = chunk.getJSONObject("Metadata");
                    if (meta != null) {
                        docName = meta.getString("doc_name");
                    }
                }
                seg.setDocumentName(docName);

                // 关键词
                JSONArray kws = chunk.getJSONArray("Keywords");
                if (kws != null && !kws.isEmpty()) {
                    List<String> kwList = new ArrayList<>(kws.size());
                    for (int j = 0; j < kws.size(); j++) {
                        kwList.add(kws.getString(j));
                    }
                    seg.setKeywords(kwList);
                }

                segments.add(seg);
            }

            logger.debug("百炼 list_chunks 解析完成: documentId={}, 本次获得 {} 个段落",
                    documentId, segments.size());

        } catch (Exception e) {
            logger.error("解析百炼 list_chunks 响应失败: {}", e.getMessage(), e);
        }

        return segments;
    }

    /**
     * 解析百炼 API 返回的 JSON 结果
     * 响应示例:
     * {
     *   "Success": true,
     *   "Data": {
     *     "Nodes": [
     *       {
     *         "Score": 0.359375,
     *         "Text": "片段文本内容",
     *         "Metadata": {
     *           "doc_id": "...",
     *           "doc_name": "文档名称",
     *           "doc_url": "",
     *           "page_number": [1]
     *         }
     *       }
     *     ]
     *   }
     * }
     */
    private KnowledgeQueryResult parseQueryResult(String response) {
        KnowledgeQueryResult result = new KnowledgeQueryResult();
        List<KnowledgeQueryResult.Record> records = new ArrayList<>();

        try {
            JSONObject json = JSON.parseObject(response);
            
            // 检查是否成功
            Boolean success = json.getBoolean("Success");
            if (success == null || !success) {
                String message = json.getString("Message");
                logger.error("百炼查询请求失败: {}", message);
                result.setRecords(records);
                return result;
            }

            // 解析 Data.Nodes
            JSONObject data = json.getJSONObject("Data");
            if (data == null) {
                logger.warn("百炼查询响应中无 Data 字段");
                result.setRecords(records);
                return result;
            }

            JSONArray nodesArray = data.getJSONArray("Nodes");
            if (nodesArray == null || nodesArray.isEmpty()) {
                logger.debug("百炼查询无匹配结果");
                result.setRecords(records);
                return result;
            }

            for (int i = 0; i < nodesArray.size(); i++) {
                JSONObject node = nodesArray.getJSONObject(i);
                KnowledgeQueryResult.Record queryRecord = new KnowledgeQueryResult.Record();
                
                // 相似度分数
                queryRecord.setScore(node.getDouble("Score"));
                
                // 文本内容（片段内容）
                queryRecord.setContent(node.getString("Text"));

                // 解析 Metadata 中的文档信息
                JSONObject metadata = node.getJSONObject("Metadata");
                if (metadata != null) {
                    String docName = metadata.getString("doc_name");
                    queryRecord.setDocumentName(docName);

                    queryRecord.setTitle(docName != null ? docName : metadata.getString("title"));

                    String docId = metadata.getString("doc_id");
                    queryRecord.setId(docId);
                    queryRecord.setDocumentId(docId);
                    if (docId == null || docId.isEmpty()) {
                        logger.warn("百炼 metadata 中 doc_id 为空, 可用key: {}, title: {}", metadata.keySet(), queryRecord.getTitle());
                    }

                    String docUrl = metadata.getString("doc_url");
                    queryRecord.setJumpLink(docUrl);

                    JSONArray pageNumbers = metadata.getJSONArray("page_number");
                    if (pageNumbers != null && !pageNumbers.isEmpty()) {
                        queryRecord.setPageNumber(pageNumbers.getInteger(0));
                    }

                    // 推断文件类型（从文档名，无文档名时从片段内容）
                    String text = docName != null ? docName : queryRecord.getContent();
                    String docType = inferDocType(text);
                    queryRecord.setDocType(docType);

                    // 构造来源信息（有序结构，key 按插入顺序排列）
                    JSONObject sourceInfoObj = new JSONObject(true);
                    sourceInfoObj.put("indexId", !isBlank(indexId) ? indexId : "");
                    sourceInfoObj.put("documentId", docId);
                    sourceInfoObj.put("documentName", docName);
                    sourceInfoObj.put("docUrl", docUrl);
                    queryRecord.setSourceInfo(sourceInfoObj.toJSONString());
                }

                records.add(queryRecord);
            }

            result.setRecords(records);
            logger.debug("百炼查询成功，返回 {} 条记录", records.size());

        } catch (Exception e) {
            logger.error("解析百炼查询结果失败: {}", e.getMessage(), e);
        }

        return result;
    }
}
