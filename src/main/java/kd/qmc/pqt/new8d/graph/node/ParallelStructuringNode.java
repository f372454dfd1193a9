/*
 * Produces structured case data for one knowledge-base document and returns it as JSON under
 * d0_structured_case_data. It reads segment text from d0_document_segments and takes the first id
 * in selected_knowledge_case_ids as the documentId. It looks up a title for that id in
 * selected_knowledge_cases and uses the configured default dataset id. These values go to
 * KbCaseStructuringService.structureDocument, and the result is serialized with fastjson. Missing
 * segments, a missing documentId or any exception write an empty string under the same key, so the
 * key is always set.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.KbCaseStructuringService;
import kd.qmc.pqt.new8d.knowledge.KnowledgeConfigService;
import kd.qmc.pqt.new8d.knowledge.model.KbCaseStructuredData;

/**
 * 并行结构化节点。
 *
 * <p>执行步骤：
 * <ol>
 *   <li>读取 D0_DOCUMENT_SEGMENTS</li>
 *   <li>调用结构化引擎填充 {@code d0_structured_case_data}</li>
 *   <li>异常时写入空值</li>
 * </ol>
 *
 * @see kd.qmc.pqt.new8d.knowledge.KbCaseStructuringService
 */
public class ParallelStructuringNode {
    private static final Log logger = LogFactory.getLog(ParallelStructuringNode.class);

    private ParallelStructuringNode() {}

    /**
     * 创建结构化节点。
     *
     * @param nodeId 节点 ID
     * @return 节点实例
     */
    public static CustomNode create(String nodeId) {
        // Both early exits come before the configuration lookup and the structuring call, so blank
        // inputs never reach the service.
        return new CustomNode(nodeId, state -> {
            try {
                logger.info("[并行结构化] 节点[{}] - 开始执行", nodeId);

                // 1. 读取 D0_DOCUMENT_SEGMENTS
                String segmentsText = state.value("d0_document_segments", "");
                if (segmentsText == null || segmentsText.trim().isEmpty()) {
                    logger.warn("[并行结构化] 节点[{}] - D0_DOCUMENT_SEGMENTS 为空，跳过结构化", nodeId);
                    return Collections.singletonMap("d0_structured_case_data", "");
                }

                // 2. 从 state 提取 documentId（取第一个）
                String documentId = extractDocumentId(state.value("selected_knowledge_case_ids", ""));
                if (documentId == null || documentId.trim().isEmpty()) {
                    logger.warn("[并行结构化] 节点[{}] - 未能获取到 documentId，跳过结构化", nodeId);
                    return Collections.singletonMap("d0_structured_case_data", "");
                }

                // 3. datasetId 使用配置的默认值
                String datasetId = KnowledgeConfigService.getInstance().getDefaultDatasetId();

                // 4. 从 state 提取 title（selectedKnowledgeCases JSON 中按 id 匹配）
                String title = extractTitleFromCases(
                    state.value("selected_knowledge_cases", ""), documentId);

                logger.info("[并行结构化] 节点[{}] - documentId={}, datasetId={}, title={}, segmentsLen={}",
                    nodeId, documentId, datasetId, title, segmentsText.length());

                // 5. 结构化
                KbCaseStructuredData structured =
                    KbCaseStructuringService.getInstance()
                        .structureDocument(documentId, datasetId, title, segmentsText);

                logger.info("[并行结构化] 节点[{}] - 结构化完成: documentId={}", nodeId, documentId);

                // 6. 写入 state
                String structuredDataJson = JSON.toJSONString(structured);
                Map<String, Object> result = new HashMap<>(1);
                result.put("d0_structured_case_data", structuredDataJson);

                logger.info("[并行结构化] 节点[{}] - 写入 state 完成，structuredDataJsonLen={}",
                    nodeId, structuredDataJson.length());

                return result;

            } catch (Exception e) {
                logger.error("[并行结构化] 节点[{}] - 结构化异常，写入空值防御", nodeId, e);
                // An empty string is written instead of leaving the key out, which matches the
                // early-exit branches.
                Map<String, Object> result = new HashMap<>(1);
                result.put("d0_structured_case_data", "");
                return result;
            }
        });
    }

    /**
     * 从候选知识库列表（注意：非 IDs 列表）中提取指定 ID 的标题。
     * selectedKnowledgeCases 是 JSON 对象数组，每项包含 id 和 title 字段。
     *
     * @param casesJson         selectedKnowledgeCases 的 JSON 字符串
     * @param targetId          目标知识库 ID
     * @return 匹配到的标题；未找到时返回第一项的标题；均无则返回空字符串
     */
    private static String extractTitleFromCases(String casesJson, String targetId) {
        if (casesJson == null || casesJson.trim().isEmpty()) {
            return "";
        }
        try {
            String trimmed = casesJson.trim();
            // Only text that starts with "[" after trimming is parsed; an object or any other form
            // returns an empty title without throwing.
            JSONArray arr = trimmed.startsWith("[") ? JSON.parseArray(trimmed) : null;
            if (arr == null) {
                return "";
            }
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj == null) {
                    continue;
                }
                // Ids are compared as strings, so a numeric id 42 in the JSON matches a targetId
                // of "42".
                String idStr = obj.getString("id");
                if (targetId.equals(idStr)) {
                    String title = obj.getString("title");
                    return title != null ? title : "";
                }
            }
            // 找不到精确匹配，返回第一个知识库的标题作为降级
            if (!arr.isEmpty()) {
                JSONObject first = arr.getJSONObject(0);
                if (first != null) {
                    String title = first.getString("title");
                    return title != null ? title : "";
                }
            }
            return "";
        } catch (Exception e) {
            logger.warn("[并行结构化] 提取标题失败: casesJson长度={}", casesJson.length(), e);
            return "";
        }
    }

    /**
     * 从 caseIdsJson 中提取第一个知识库 ID。
     *
     * @param caseIdsJson JSON 数组字符串，如 "[\"id1\", \"id2\"]"
     * @return 第一个 ID，解析失败返回 null
     */
    private static String extractDocumentId(String caseIdsJson) {
        if (caseIdsJson == null || caseIdsJson.trim().isEmpty()) {
            return null;
        }
        try {
            JSONArray arr = JSON.parseArray(caseIdsJson);
            if (arr == null || arr.isEmpty()) {
                return null;
            }
            // String.valueOf turns a numeric first element such as 123 into "123". A JSON null
            // first element returns null, and the caller then skips structuring.
            Object idVal = arr.get(0);
            return idVal != null ? String.valueOf(idVal) : null;
        } catch (Exception e) {
            logger.warn("[并行结构化] 解析 caseIdsJson 失败: {}", caseIdsJson, e);
            return null;
        }
    }
}
