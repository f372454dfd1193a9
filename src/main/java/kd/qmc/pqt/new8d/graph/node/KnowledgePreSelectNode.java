/*
 * Builds a graph node that queries a knowledge base for the professional license and writes
 * matching cases into OverAllState as a JSON array under d0_kb_cases_json. The node uses the
 * rewritten query or, failing that, the human feedback text. It then keeps the best hit per title,
 * drops hits below a score threshold, and attaches header text to each case. Headers come first
 * from page-0 hits of the initial query, then from the first few segments of each remaining
 * document. Every failure or empty result returns only outputKey=no_cases, so earlier state is
 * left untouched.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.KnowledgeBaseService;
import kd.qmc.pqt.new8d.knowledge.KnowledgeConfigService;
import kd.qmc.pqt.new8d.knowledge.RagQueryService;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.knowledge.model.RagReference;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;

/**
 * 知识库预选查询自定义节点
 * <p>
 * 功能：如果当前许可为专业版(AI_8D_PRO)，则查询知识库获取预选案例列表，
 * 预选案例结果保存到 OverAllState。
 * </p>
 */
public class KnowledgePreSelectNode {

    private static final Log logger = LogFactory.getLog(KnowledgePreSelectNode.class);

    /**
     * These are the only two values the node ever writes under the caller-supplied outputKey.
     */
    private static final String HAS_CASES = "has_cases";
    private static final String NO_CASES = "no_cases";

    /**
     * Used only when reading the configured threshold throws; hits scoring strictly below the
     * threshold are discarded.
     */
    private static final double DEFAULT_MIN_SCORE_THRESHOLD = 0.5;

    private KnowledgePreSelectNode() {}

    /**
     * 读取分数过滤阈值
     * <p>
     * 从运维参数 {@code EIGHTD_KB_MIN_SCORE_THRESHOLD} 读取，读取失败时降级使用默认值 0.5。
     * </p>
     *
     * @return 分数过滤阈值
     */
    private static double getMinScoreThreshold() {
        try {
            // The threshold is read on every node execution, so a changed setting applies from the
            // next run without a restart.
            return KnowledgeConfigService.getInstance().getKbMinScoreThreshold();
        } catch (Exception e) {
            logger.warn("[KB预选] 读取运维参数 EIGHTD_KB_MIN_SCORE_THRESHOLD 失败，使用默认值 {}", DEFAULT_MIN_SCORE_THRESHOLD, e);
            return DEFAULT_MIN_SCORE_THRESHOLD;
        }
    }

    /**
     * 创建知识库预选节点
     *
     * @param nodeId      节点ID
     * @param outputKey   输出状态键名，值为 has_cases / no_cases
     * @return 配置好的自定义节点
     */
    @SuppressWarnings("unchecked")
    public static CustomNode create(String nodeId, String outputKey) {
        // The lambda runs each time the graph reaches this node and returns a map holding only the
        // keys to update, never the whole state.
        return new CustomNode(nodeId, state -> {
            try {
                logger.info("[KB预选] 节点[{}] - 开始执行", nodeId);
                // 1. 写前缓存校验：检查 state 中是否已存在案例数据
                String existingCases = state.value("d0_kb_cases_json", "");
                // A non-empty stored case list means an earlier run already queried the knowledge
                // base, so no query is made; the route reported is has_cases and the earlier cases
                // stay in state.
                if (existingCases != null && !existingCases.isEmpty()) {
                    logger.info("[KB预选] 节点[{}] - state 中已存在案例数据，跳过重复查询", nodeId);
                    return Collections.singletonMap(outputKey, HAS_CASES);
                }
                // 2. 许可检查：仅专业版执行
                if (!checkLicense(state)) {
                    logger.warn("[KB预选] 节点[{}] - 许可检查未通过，跳过预选", nodeId);
                    return Collections.singletonMap(outputKey, NO_CASES);
                }
                logger.info("[KB预选] 节点[{}] - 许可检查通过", nodeId);
                // 3. 提取查询文本（独立变量，不修改 state 中的原始文本）
                String queryText = state.value("d0_kb_rewritten_query", "");
                if (queryText == null || queryText.trim().isEmpty()) {
                    // 兜底：使用 human_feedback
                    queryText = state.value("human_feedback", "");
                }
                if (queryText == null || queryText.trim().isEmpty()) {
                    logger.warn("[KB预选] 节点[{}] - 查询文本为空，跳过知识库检索", nodeId);
                    return Collections.singletonMap(outputKey, NO_CASES);
                }
                // Only the first 100 characters are logged; for example, a 250-character query
                // logs 100 characters followed by "...".
                logger.info("[KB预选] 节点[{}] - 开始知识库检索，queryText长度={}, 内容={}", nodeId, queryText.length(),
                        queryText.length() > 100 ? queryText.substring(0, 100) + "..." : queryText);
                // 4. 查询知识库
                List<RagReference> references = RagQueryService.getInstance().queryAsRagReferences(queryText);
                if (references == null || references.isEmpty()) {
                    logger.warn("[KB预选] 节点[{}] - 知识库检索结果为空", nodeId);
                    return Collections.singletonMap(outputKey, NO_CASES);
                }
                logger.info("[KB预选] 节点[{}] - 知识库检索到 {} 条结果", nodeId, references.size());
                // 5. 从首次查询中提取 page=0 的完整内容（作为头部）
                Map<String, String> headerContentMap = extractHeaderFromFirstQuery(references);
                logger.info("[KB预选] 节点[{}] - 从首次查询中提取到 {} 个头部", nodeId, headerContentMap.size());
                // 6. 按标题去重（保留最高分）
                references = deduplicateByTitle(references);
                logger.info("[KB预选] 节点[{}] - 去重后剩余 {} 条结果", nodeId, references.size());
                // 7. 分数阈值过滤：从运维参数读取阈值
                double minScoreThreshold = getMinScoreThreshold();
                int beforeFilterCount = references.size();
                // 先记录被过滤的低分案例（用于调试）
                List<RagReference> filteredOut = references.stream()
                        .filter(ref -> ref.getScore() < minScoreThreshold)
                        .collect(Collectors.toList());
                // The threshold is inclusive: with 0.5, a score of 0.5 is kept and 0.49 is
                // dropped. The list is scanned twice, once to record the dropped hits for logging
                // and once to keep the rest.
                references = references.stream()
                        .filter(ref -> ref.getScore() >= minScoreThreshold)
                        .collect(Collectors.toList());
                logger.info("[KB预选] 节点[{}] - 分数过滤：过滤前={}, 过滤后={}, 阈值={}",
                        nodeId, beforeFilterCount, references.size(), minScoreThreshold);
                // 记录被过滤的案例（INFO级别）
                if (!filteredOut.isEmpty()) {
                    for (RagReference ref : filteredOut) {
                        logger.info("[KB预选] 节点[{}] - 被过滤案例: title={}, score={}",
                                nodeId, ref.getTitle(), ref.getScore());
                    }
                }
                // If every hit falls below the threshold, the node routes as if nothing was found
                // and writes no case JSON.
                if (references.isEmpty()) {
                    logger.warn("[KB预选] 节点[{}] - 分数过滤后结果为空，降级为 no_cases", nodeId);
                    return Collections.singletonMap(outputKey, NO_CASES);
                }
                // 8. 对未命中 page=0 的案例，通过 getDocumentSegments 补齐前几个段落作为头部
                Map<String, String> secondaryHeaders = fetchHeaderContents(references, headerContentMap);
                headerContentMap.putAll(secondaryHeaders);
                // 9. 构建 caseJson（含 headerContent 和 sourceInfo）
                String casesJson = buildCasesJson(references, headerContentMap);
                logger.info("[KB预选] 节点[{}] - 构建完成，casesJson长度={}", nodeId, casesJson.length());
                // 10. 写入状态并返回
                Map<String, Object> result = new HashMap<>(2);
                result.put("d0_kb_cases_json", casesJson);
                result.put(outputKey, HAS_CASES);
                logger.info("[KB预选] 节点[{}] - 返回 has_cases", nodeId);
                return result;
            } catch (Exception e) {
                // Any exception from the query or the JSON building lands here; errors while
                // fetching a single document's header are caught inside fetchHeaderContents and do
                // not reach this handler.
                logger.error("[KB预选] 节点[{}] - 知识库预选查询异常，降级为 no_cases", nodeId, e);
                return Collections.singletonMap(outputKey, NO_CASES);
            }
        });
    }

    /**
     * 许可检查
     * 只检查许可版本：
     * 1. 获取许可类型
     * 2. 判断是否为专业版(AI_8D_PRO)
     * 3. 专业版则返回 true，否则 false
     *
     * @param state OverAllState
     * @return true-专业版可查询知识库，false-跳过
     */
    public static boolean checkLicense(OverAllState state) {
        // A null state yields an empty code. A license_type value that is not a String throws
        // ClassCastException, which the catch turns into false.
        try {
            // 获取许可类型
            String licenseTypeCode = state != null ? state.value("license_type", "") : "";
            // 判断是否为专业版
            boolean isProVersion = LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseTypeCode);
            logger.info("[KB预选] 许可类型检查 licenseType={}, isProVersion={}", licenseTypeCode, isProVersion);
            return isProVersion;
        } catch (Exception e) {
            logger.warn("[KB预选] 许可检查异常", e);
            return false;
        }
    }

    /**
     * 许可检查（无 state）
     *
     * @return true-专业版可查询知识库，false-跳过
     */
    public static boolean checkLicense() {
        // Delegates with a null state, so no license_type value is read at all.
        return checkLicense(null);
    }

    /**
     * 按标题去重，相同标题的选分数最高的一条；标题为空的各自保留
     */
    private static List<RagReference> deduplicateByTitle(List<RagReference> references) {
        // LinkedHashMap keeps first-seen title order, and replacing an existing key does not move
        // it. For example, A(0.7), B(0.6), A(0.9) gives [A(0.9), B(0.6)]; on equal scores the
        // earlier hit stays.
        LinkedHashMap<String, RagReference> bestByTitle = new LinkedHashMap<>();
        for (RagReference ref : references) {
            String title = ref.getTitle() != null ? ref.getTitle().trim() : "";
            if (title.isEmpty()) {
                // Each blank-titled hit gets its own position-based key, so none of them are
                // merged with each other.
                bestByTitle.put("__empty_" + bestByTitle.size(), ref);
                continue;
            }
            RagReference existing = bestByTitle.get(title);
            if (existing == null || ref.getScore() > existing.getScore()) {
                bestByTitle.put(title, ref);
            }
        }
        return new ArrayList<>(bestByTitle.values());
    }

    /**
     * 从首次查询的 references 中提取 page=0 的完整内容
     * 每个 title 最多取一个 page=0 的内容作为头部（保留特殊符号、换行、空格等原始格式）
     */
    private static Map<String, String> extractHeaderFromFirstQuery(List<RagReference> references) {
        Map<String, String> headerMap = new HashMap<>();
        for (RagReference ref : references) {
            String title = ref.getTitle() != null ? ref.getTitle().trim() : "";
            // Keys are trimmed titles, and the first qualifying page-0 hit per title wins; its
            // content is stored untrimmed.
            if (title.isEmpty() || headerMap.containsKey(title)) continue;
            // 只提取 pageNumber = 0 的内容作为头部，保留原始格式不做修改
            if (ref.getPageNumber() != null && ref.getPageNumber() == 0) {
                String content = ref.getContent();
                if (content != null && !content.trim().isEmpty()) {
                    headerMap.put(title, content);
                    logger.info("[KB预选] 首次查询命中 page0: title={}, contentLen={}", title, content.length());
                }
            }
        }
        return headerMap;
    }

    /**
     * 对于未在首次查询中命中 page=0 的案例，通过 getDocumentSegments 补齐头部内容
     */
    private static Map<String, String> fetchHeaderContents(List<RagReference> references, Map<String, String> existingHeaders) {
        Map<String, String> headerMap = new HashMap<>();
        // A missing dataset id becomes an empty string and is still passed to getDocumentSegments.
        String datasetId = KnowledgeConfigService.getInstance().getDefaultDatasetId();
        if (datasetId == null) {
            datasetId = "";
        }
        // 收集需要补查头部的 documentId（去重）
        // 兜底逻辑：documentId 为空时使用 id
        LinkedHashMap<String, String> docIdToTitle = new LinkedHashMap<>();
        for (RagReference ref : references) {
            String title = ref.getTitle() != null ? ref.getTitle().trim() : "";
            // The document id is resolved in this order: documentId, then a documentId field
            // inside the sourceInfo JSON, then the hit's id.
            if (title.isEmpty() || existingHeaders.containsKey(title)) continue;
            String docId = ref.getDocumentId();
            // 兜底：documentId 为空时从 sourceInfo 中提取
            if (docId == null || docId.trim().isEmpty()) {
                String sourceInfo = ref.getSourceInfo();
                if (sourceInfo != null && !sourceInfo.isEmpty()) {
                    try {
                        // If sourceInfo does not parse as JSON, the error is swallowed and
                        // resolution falls through to the id fallback.
                        JSONObject sourceObj = JSON.parseObject(sourceInfo);
                        if (sourceObj != null && sourceObj.containsKey("documentId")) {
                            docId = sourceObj.getString("documentId");
                        }
                    } catch (Exception e) {
                        // 忽略
                    }
                }
            }
            // 如果仍然为空，使用 id 作为兜底
            if (docId == null || docId.trim().isEmpty()) {
                docId = ref.getId();
                logger.info("[KB预选] 案例 title={} documentId 为空，使用 id={} 兆底", title, docId);
            }
            if (docId != null && !docId.trim().isEmpty()) {
                // When several titles share one document, only the first title is recorded, so
                // only that title receives the fetched header.
                docIdToTitle.putIfAbsent(docId.trim(), title);
            } else {
                logger.warn("[KB预选] 案例 title={} 缺少 documentId 和 id，无法精确补齐头部", title);
            }
        }
        if (docIdToTitle.isEmpty()) {
            logger.info("[KB预选] 所有案例已从首次查询获取头部，跳过补齐");
            return headerMap;
        }
        logger.info("[KB预选] 开始通过 getDocumentSegments 补齐 {} 个文档的头部内容, datasetId='{}'", docIdToTitle.size(), datasetId);
        // 逐个补查（带全局超时控制）
        int headerSegmentLimit = 3;
        long startTime = System.currentTimeMillis();
        // The 30-second budget is checked only before each call; a single slow call is not
        // interrupted, so the total time can exceed the budget.
        long maxDurationMs = 30_000; // 全局最大耗时30秒
        for (Map.Entry<String, String> entry : docIdToTitle.entrySet()) {
            // 全局超时检查
            if (System.currentTimeMillis() - startTime > maxDurationMs) {
                logger.warn("[KB预选] 补齐头部内容总耗时已超过{}ms，跳过剩余{}个文档", maxDurationMs, docIdToTitle.size() - headerMap.size());
                break;
            }
            String docId = entry.getKey();
            String title = entry.getValue();
            try {
                logger.info("[KB预选] 调用 getDocumentSegments: datasetId='{}', documentId='{}'", datasetId, docId);
                // Documents are fetched one at a time, in the order their titles were first seen.
                List<KnowledgeSegment> segments = KnowledgeBaseService.getInstance().getDocumentSegments(datasetId, docId);
                if (segments != null && !segments.isEmpty()) {
                    // 按段落 position 排序，确保顺序
                    segments.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
                    // 取前 N 个段落拼接（保留原始内容）
                    StringBuilder headerBuilder = new StringBuilder();
                    int count = 0;
                    for (KnowledgeSegment seg : segments) {
                        // The limit counts only non-blank segments. For example, with segments at
                        // positions 1 (blank), 2, 3 and 4, the header is the contents of 2, 3 and
                        // 4 joined by newlines.
                        if (count >= headerSegmentLimit) break;
                        String content = seg.getContent();
                        if (content != null && !content.trim().isEmpty()) {
                            if (headerBuilder.length() > 0) {
                                headerBuilder.append("\n");
                            }
                            headerBuilder.append(content);
                            count++;
                        }
                    }
                    String headerContent = headerBuilder.toString();
                    // If every segment is blank, no entry is written, and the case later gets an
                    // empty headerContent.
                    if (!headerContent.isEmpty()) {
                        headerMap.put(title, headerContent);
                        logger.info("[KB预选] 补齐头部成功: title={}, documentId={}, 使用 {}/{} 个段落, contentLen={}",
                                title, docId, count, segments.size(), headerContent.length());
                    } else {
                        logger.warn("[KB预选] 文档 documentId={} 的段落内容全部为空", docId);
                    }
                } else {
                    logger.warn("[KB预选] 文档 documentId={} 未返回任何段落, datasetId='{}'", docId, datasetId);
                }
            } catch (Exception e) {
                // A failure for one document is logged and the loop moves on, so the other headers
                // are still collected.
                logger.warn("[KB预选] 补齐头部失败: title={}, documentId={}", title, docId, e);
            }
        }
        return headerMap;
    }

    /**
     * 构建 caseJson
     * 每个案例包含: id, title, summary, score, jumpLink, sourceInfo, headerContent
     */
    private static String buildCasesJson(List<RagReference> references, Map<String, String> headerContentMap) {
        JSONArray casesArray = new JSONArray();
        for (RagReference ref : references) {
            JSONObject caseObj = new JSONObject();
            caseObj.put("id", ref.getId());
            caseObj.put("title", ref.getTitle());
            // summary holds the matched hit's own content, while headerContent holds the
            // document's opening text.
            caseObj.put("summary", ref.getContent());
            caseObj.put("score", ref.getScore());
            caseObj.put("jumpLink", ref.getJumpLink());
            caseObj.put("sourceInfo", ref.getSourceInfo());
            // 写入头部内容
            caseObj.put("headerContent", headerContentMap.getOrDefault(ref.getTitle() != null ? ref.getTitle().trim() : "", ""));
            casesArray.add(caseObj);
        }
        return casesArray.toJSONString();
    }
}
