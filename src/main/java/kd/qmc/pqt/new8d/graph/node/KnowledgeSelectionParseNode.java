/*
 * Turns a model's reading of the user's reply into a chosen subset of previously cached knowledge
 * cases. The node reads the intent JSON and the cached case array from the state, acts on the
 * intent's action, and writes the chosen cases plus their document IDs back. Only action select,
 * with selectedAll or valid 1-based selectedIndices, produces data. Skip, requery, unknown
 * actions, missing input and any parse failure or exception return emptySelectionResult, which
 * blanks both case keys and empties the case-ID list, so cases and IDs from an earlier turn are
 * not carried forward in this node's output.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.util.LlmJsonCleaner;

/**
 * 知识库选择解析节点
 * <p>职责：将 LLM 意图识别的结果（action + selectedIndices）与已缓存的知识库案例
 * 进行匹配，注入 selected_knowledge_cases 到上下文中。
 * <p>设计核心：
 * <ul>
 *   <li>使用 LLM 的意图识别结果</li>
 *   <li>基于 selectedIndices 索引匹配案例</li>
 *   <li>静默降级：解析失败不影响业务流程，返回空数据</li>
 * </ul>
 *
 */
public class KnowledgeSelectionParseNode {

    private static final Log logger = LogFactory.getLog(KnowledgeSelectionParseNode.class);

    private KnowledgeSelectionParseNode() {}

    public static CustomNode create(String nodeId) {
        return new CustomNode(nodeId, state -> {
            try {
                // 读取 LLM 意图识别结果和已缓存的案例
                String intentJson = state.value("d0_kb_selection_intent_json", "");
                // Both keys must be filled by earlier nodes; this node only reads them and never
                // writes them back.
                String casesJson = state.value("d0_kb_cases_json", "");

                // 无用户交互，直接跳过
                if (intentJson == null || intentJson.trim().isEmpty()) {
                    logger.info("[KB选择解析] LLM意图识别结果为空，跳过解析, nodeId={}", nodeId);
                    return emptySelectionResult();
                }

                // 无缓存案例，直接跳过
                if (casesJson == null || casesJson.trim().isEmpty()) {
                    logger.info("[KB选择解析] 案例缓存为空，跳过解析, nodeId={}", nodeId);
                    return emptySelectionResult();
                }

                // 解析 LLM 意图 JSON（先清洗）
                JSONObject intent = LlmJsonCleaner.cleanAndParseObject(intentJson);
                // A null from the cleaner means the text could not be read as an object; only its
                // first 200 characters are logged.
                if (intent == null) {
                    logger.warn("[KB选择解析] LLM意图JSON解析失败, nodeId={}, content(前200字符): {}",
                            nodeId, intentJson.length() > 200 ? intentJson.substring(0, 200) : intentJson);
                    return emptySelectionResult();
                }

                String action = intent.getString("action");
                logger.info("[KB选择解析] LLM识别意图: action={}, nodeId={}", action, nodeId);

                // 跳过案例：返回空数据 + 跳过标记
                if ("skip".equals(action)) {
                    logger.info("[KB选择解析] 用户选择跳过案例, nodeId={}", nodeId);
                    Map<String, Object> skipResult = emptySelectionResult();
                    // Skip is the only branch that adds a flag beside the cleared keys, so a
                    // deliberate skip is distinguishable in the state from an empty or failed
                    // selection.
                    skipResult.put("d0_user_skip_kb_cases", "true");
                    return skipResult;
                }

                // 重新查询：返回空数据
                if ("requery".equals(action)) {
                    // Requery only clears the selection here; this node starts no new lookup.
                    logger.info("[KB选择解析] 用户选择重新查询, nodeId={}", nodeId);
                    return emptySelectionResult();
                }

                // 非选择操作：返回空数据
                if (!"select".equals(action)) {
                    logger.info("[KB选择解析] 未知action类型: {}，跳过注入, nodeId={}", action, nodeId);
                    return emptySelectionResult();
                }

                // 解析已缓存的案例数组
                JSONArray allCases;
                try {
                    // Cases are parsed only after the action is known to be select, so a malformed
                    // cache never affects skip or requery.
                    allCases = JSON.parseArray(casesJson);
                } catch (Exception e) {
                    logger.warn("[KB选择解析] 案例缓存JSON解析失败, nodeId={}", nodeId, e);
                    return emptySelectionResult();
                }

                if (allCases == null || allCases.isEmpty()) {
                    logger.info("[KB选择解析] 案例缓存为空数组, nodeId={}", nodeId);
                    return emptySelectionResult();
                }

                // 处理选择操作
                Boolean selectedAll = intent.getBoolean("selectedAll");
                JSONArray selectedCases;

                // selectedAll true takes the whole cached array and ignores selectedIndices; false
                // or absent falls back to the index list.
                if (Boolean.TRUE.equals(selectedAll)) {
                    // 选中全部案例
                    selectedCases = allCases;
                    logger.info("[KB选择解析] 选择全部案例，共{}个, nodeId={}", selectedCases.size(), nodeId);
                } else {
                    // 按索引匹配选中的案例
                    JSONArray selectedIndices = intent.getJSONArray("selectedIndices");
                    if (selectedIndices == null || selectedIndices.isEmpty()) {
                        logger.info("[KB选择解析] selectedIndices为空，不注入案例, nodeId={}", nodeId);
                        return emptySelectionResult();
                    }

                    selectedCases = matchCasesByIndex(allCases, selectedIndices);
                    if (selectedCases.isEmpty()) {
                        logger.info("[KB选择解析] selectedIndices未匹配到案例, nodeId={}", nodeId);
                        return emptySelectionResult();
                    }
                    logger.info("[KB选择解析] 按索引选中{}个案例, nodeId={}", selectedCases.size(), nodeId);
                }

                // 提取案例ID列表，作为持久化引用
                JSONArray caseIds = new JSONArray();
                // Each case's ID comes from documentId, else from a documentId inside the
                // sourceInfo string parsed as JSON, else from id. For example, a case without
                // documentId whose sourceInfo holds an object with documentId D1 yields D1. A
                // sourceInfo that is not valid JSON is ignored by the empty catch. Cases with none
                // of these are still injected but add no ID, so the ID list can be shorter than
                // the case list.
                for (int i = 0; i < selectedCases.size(); i++) {
                    JSONObject caseObj = selectedCases.getJSONObject(i);
                    if (caseObj != null) {
                        String docId = caseObj.getString("documentId");
                        if (docId == null || docId.isEmpty()) {
                            // 尝试从 sourceInfo 中提取
                            String sourceInfo = caseObj.getString("sourceInfo");
                            if (sourceInfo != null && !sourceInfo.isEmpty()) {
                                try {
                                    JSONObject sourceObj = JSON.parseObject(sourceInfo);
                                    if (sourceObj != null) {
                                        docId = sourceObj.getString("documentId");
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                        if (docId == null || docId.isEmpty()) {
                            docId = caseObj.getString("id");
                        }
                        if (docId != null && !docId.isEmpty()) {
                            caseIds.add(docId);
                        }
                    }
                }
                logger.info("[KB选择解析] 提取案例ID列表: {}个, nodeId={}", caseIds.size(), nodeId);

                // 注入到上下文中
                Map<String, Object> result = new HashMap<>(3);
                // The same serialized selection goes to both keys.
                result.put("selected_knowledge_cases", selectedCases.toJSONString());
                // 同时写入 d0_raw_knowledge_cases
                result.put("d0_raw_knowledge_cases", selectedCases.toJSONString());
                // 持久化案例ID引用
                // When no ID was found this writes the empty list "[]", as emptySelectionResult
                // does, so no earlier selection's IDs remain.
                result.put("selected_knowledge_case_ids", caseIds.toJSONString());
                return result;

            } catch (Exception e) {
                // Any failure not handled above ends in the same cleared result as the skip paths.
                logger.error("[KB选择解析] 解析异常, 静默跳过, nodeId={}", nodeId, e);
                return emptySelectionResult();
            }
        });
    }

    /**
     * 按索引匹配选中的案例
     *
     * @param allCases 所有案例列表
     * @param selectedIndices 选中的索引列表（从1开始）
     * @return 匹配到的案例列表
     */
    private static JSONArray matchCasesByIndex(JSONArray allCases, JSONArray selectedIndices) {
        JSONArray selectedCases = new JSONArray();
        // Indices are 1-based: each is checked against 1..size and shifted down by one. For three
        // cases, the list [0, 2, 2, 4] keeps only position 1, once (the second case).
        if (allCases == null || selectedIndices == null) {
            return selectedCases;
        }

        // 去重，防止 LLM 返回重复索引导致案例重复
        Set<Integer> validIndices = new HashSet<>();
        for (int i = 0; i < selectedIndices.size(); i++) {
            // getIntValue reads a null entry as 0, which the range check then drops.
            int idx = selectedIndices.getIntValue(i);
            if (idx >= 1 && idx <= allCases.size()) {
                validIndices.add(idx - 1);
            }
        }

        // Cases are added in the HashSet's iteration order, not in the order the indices were
        // listed.
        for (int idx : validIndices) {
            JSONObject caseObj = allCases.getJSONObject(idx);
            if (caseObj != null) {
                selectedCases.add(caseObj);
            }
        }

        return selectedCases;
    }

    /**
     * 返回空的选择结果
     *
     * @return 空的Map
     */
    private static Map<String, Object> emptySelectionResult() {
        // A new map is built on every call, so the skip branch can add its flag without affecting
        // other results.
        Map<String, Object> result = new HashMap<>(2);
        result.put("selected_knowledge_cases", "");
        // 同时清空d0_raw_knowledge_cases，避免残留旧数据
        result.put("d0_raw_knowledge_cases", "");
        result.put("selected_knowledge_case_ids", "[]");
        return result;
    }
}
