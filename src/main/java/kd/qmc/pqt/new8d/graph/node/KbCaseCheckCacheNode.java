/*
 * Builds a graph node that decides whether structured case data for the selected knowledge case
 * already exists in KbCaseStructuredRepository. It writes cache_hit or cache_miss under a
 * caller-chosen key so the graph can branch on it. The document id is the first element of the
 * JSON array stored under selected_knowledge_case_ids. On a hit, the cached object is also
 * serialized to JSON under d0_structured_case_data. Every other outcome, including any exception,
 * becomes cache_miss.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.KbCaseStructuredRepository;
import kd.qmc.pqt.new8d.knowledge.model.KbCaseStructuredData;

/**
 * 知识库案例缓存检查节点
 * <p>
 * 根据 SELECTED_KNOWLEDGE_CASE_IDS 的 documentId 从缓存中查询结构化案例数据。
 * <p>
 * - cache_hit：将 KbCaseStructuredData 序列化后写入 D0_STRUCTURED_CASE_DATA，供后续节点使用；
 * - cache_miss：表示缓存不存在或检查失败。
 */
public class KbCaseCheckCacheNode {

    private static final Log logger = LogFactory.getLog(KbCaseCheckCacheNode.class);

    /**
     * 缓存命中输出值
     */
    public static final String CACHE_HIT = "cache_hit";

    /**
     * 缓存未命中输出值
     */
    public static final String CACHE_MISS = "cache_miss";

    /**
     * Not instantiable; nodes come only from the static create method.
     */
    private KbCaseCheckCacheNode() {
    }

    /**
     * 创建节点
     *
     * @param nodeId    节点 ID
     * @param outputKey 输出字段名（cache_hit / cache_miss）
     * @return CustomNode 实例
     */
    public static CustomNode create(String nodeId, String outputKey) {
        // nodeId and outputKey are captured by the lambda, which runs on each execution with that
        // run's state.
        return new CustomNode(nodeId, state -> {
            try {
                logger.info("[KB缓存检查] 节点[{}] - 开始执行", nodeId);

                // 1. 从状态中获取 SELECTED_KNOWLEDGE_CASE_IDS（JSON 数组）
                String caseIdsJson = state.value("selected_knowledge_case_ids", "");
                // A non-string value fails the implicit cast to String, and the outer catch turns that into
                // cache_miss.
                if (caseIdsJson == null || caseIdsJson.trim().isEmpty()) {
                    logger.warn("[KB缓存检查] 节点[{}] - SELECTED_KNOWLEDGE_CASE_IDS 为空，走 cache_miss", nodeId);
                    return Collections.singletonMap(outputKey, CACHE_MISS);
                }

                // 2. 提取第一个 documentId
                String documentId = null;
                try {
                    // Example: ["doc1","doc2"] yields "doc1", and a numeric element 123 yields
                    // "123". A parse error leaves documentId null, which leads to cache_miss
                    // below.
                    JSONArray idsArr = JSON.parseArray(caseIdsJson);
                    if (idsArr != null && !idsArr.isEmpty()) {
                        Object idVal = idsArr.get(0);
                        documentId = idVal != null ? String.valueOf(idVal) : null;
                    }
                } catch (Exception e) {
                    logger.warn("[KB缓存检查] 节点[{}] - 解析 SELECTED_KNOWLEDGE_CASE_IDS 失败: {}", nodeId, caseIdsJson, e);
                }

                // Also catches an empty array and a first element that is blank after trimming.
                if (documentId == null || documentId.trim().isEmpty()) {
                    logger.warn("[KB缓存检查] 节点[{}] - 未能获取到有效 documentId，走 cache_miss", nodeId);
                    return Collections.singletonMap(outputKey, CACHE_MISS);
                }

                logger.info("[KB缓存检查] 节点[{}] - 获取到 documentId={}", nodeId, documentId);

                // 3. 从缓存仓库中查询
                KbCaseStructuredData cached = KbCaseStructuredRepository.getInstance().findByDocumentId(documentId);
                if (cached == null) {
                    logger.info("[KB缓存检查] 节点[{}] - 缓存未命中: documentId={}", nodeId, documentId);
                    return Collections.singletonMap(outputKey, CACHE_MISS);
                }

                logger.info("[KB缓存检查] 节点[{}] - 缓存命中: documentId={}", nodeId, documentId);

                // 4. 将结构化数据 JSON 写入 D0_STRUCTURED_CASE_DATA，供后续节点直接读取
                Map<String, Object> result = new HashMap<>(4);
                // A mutable map is used here because a hit writes two keys. Miss paths return an
                // immutable single-entry map.
                result.put(outputKey, CACHE_HIT);
                String structuredDataJson = JSON.toJSONString(cached);
                // Stored as a JSON string, not as the object, so readers must parse it back.
                result.put("d0_structured_case_data", structuredDataJson);

                logger.info("[KB缓存检查] 节点[{}] - 缓存数据已写入 D0_STRUCTURED_CASE_DATA, len={}",
                        nodeId, structuredDataJson.length());

                return result;

            } catch (Exception e) {
                logger.error("[KB缓存检查] 节点[{}] - 执行异常，降级为 cache_miss", nodeId, e);
                return Collections.singletonMap(outputKey, CACHE_MISS);
            }
        });
    }
}
