/*
 * Creates a node that loads the text of one knowledge document into the state. The node reads the
 * JSON array in selected_knowledge_case_ids and takes its first element as the document id. It
 * asks KnowledgeBaseService for that document's segments in the default dataset from
 * KnowledgeConfigService, then joins their contents with blank lines. Every outcome, errors
 * included, writes d0_document_segments and uses the empty string when nothing is found, so later
 * nodes always see that key.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.KnowledgeBaseService;
import kd.qmc.pqt.new8d.knowledge.KnowledgeConfigService;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;

/**
 * 文档 Segments 获取节点工厂类
 * <p>
 * 根据 selected_knowledge_case_ids 解析出的首个 documentId，通过 KnowledgeBaseService
 * 获取文档全部 segments，拼接为纯文本后置入 State 的 d0_document_segments 字段。
 * <p>
 * State 字段：
 * - 输入：selected_knowledge_case_ids（JSON 数组字符串）
 * - 输出：d0_document_segments（字符串，拼接后的 segments 文本）
 */
public class FetchDocumentSegmentsNode {

    private static final Log logger = LogFactory.getLog(FetchDocumentSegmentsNode.class);

    private FetchDocumentSegmentsNode() {
        // 工厂类，不可实例化
    }

    /**
     * 创建 segments 获取节点
     *
     * @param nodeId 节点 ID
     * @return CustomNode
     */
    public static CustomNode create(String nodeId) {
        // The lambda captures nodeId only for log messages; each run depends only on the state
        // passed in and the two services.
        return new CustomNode(nodeId, state -> {
            try {
                logger.info("[Fetch Segments] \u8282\u70b9[{}] - \u5f00\u59cb\u6267\u884c", nodeId);

                // 1. 从 State 获取 selected_knowledge_case_ids（JSON 字符串）
                String caseIdsJson = state.value("selected_knowledge_case_ids", "");
                // Only the first id is used; any further ids in the array are ignored.
                String documentId = extractFirstId(caseIdsJson);
                // An id that is blank after trimming is treated the same as no id and yields an
                // empty result.
                if (documentId == null || documentId.trim().isEmpty()) {
                    logger.warn("[Fetch Segments] \u8282\u70b9[{}] - \u672a\u80fd\u83b7\u53d6\u5230\u6709\u6548 documentId\uff0c\u8fd4\u56de\u7a7a", nodeId);
                    return Collections.singletonMap("d0_document_segments", "");
                }

                // The dataset is always the configured default and never comes from the state.
                String datasetId = KnowledgeConfigService.getInstance().getDefaultDatasetId();

                logger.info("[Fetch Segments] \u8282\u70b9[{}] - documentId={}, datasetId={}",
                        nodeId, documentId, datasetId);

                // 2. 调用 KnowledgeBaseService.getDocumentSegments
                List<KnowledgeSegment> segments = KnowledgeBaseService
                        .getInstance()
                        .getDocumentSegments(datasetId, documentId);

                if (segments == null || segments.isEmpty()) {
                    logger.warn("[Fetch Segments] \u8282\u70b9[{}] - \u672a\u83b7\u53d6\u5230 segments: documentId={}", nodeId, documentId);
                    return Collections.singletonMap("d0_document_segments", "");
                }

                logger.info("[Fetch Segments] \u8282\u70b9[{}] - \u83b7\u53d6\u5230 {} \u4e2a segments", nodeId, segments.size());

                // 3. 拼接 segments 为纯文本（用双换行分隔）
                String segmentsText = buildSegmentsText(segments);

                // 4. 通过 HashMap 返回节点执行结果
                Map<String, Object> result = new HashMap<>(2);
                // segmentsText can be empty when every segment is blank; it is still stored and
                // logged with length 0.
                result.put("d0_document_segments", segmentsText);
                logger.info("[Fetch Segments] \u8282\u70b9[{}] - \u62fc\u63a5\u5b8c\u6210\uff0c\u603b\u957f\u5ea6={}", nodeId, segmentsText.length());
                return result;

            } catch (Exception e) {
                // 任何异常均捕获并降级，不中断工作流
                logger.error("[Fetch Segments] \u8282\u70b9[{}] - \u83b7\u53d6 segments \u5f02\u5e38\uff0c\u8fd4\u56de\u7a7a", nodeId, e);
                // Catching Exception here turns failures from the config service, the knowledge
                // service or text building into an empty result, so the workflow continues and the
                // error is only logged.
                return Collections.singletonMap("d0_document_segments", "");
            }
        });
    }

    /**
     * 从 selected_knowledge_case_ids（JSON 数组）中提取第一个 id
     */
    private static String extractFirstId(String caseIdsJson) {
        if (caseIdsJson == null || caseIdsJson.trim().isEmpty()) {
            return null;
        }
        try {
            // For example, ["123","456"] gives "123" and [456] gives "456" through String.valueOf,
            // while [] or [null] give null. Input that fails to parse is logged and also yields
            // null.
            JSONArray arr = JSON.parseArray(caseIdsJson);
            if (arr == null || arr.isEmpty()) {
                return null;
            }
            Object idVal = arr.get(0);
            return idVal != null ? String.valueOf(idVal) : null;
        } catch (Exception e) {
            logger.warn("[Fetch Segments] \u89e3\u6790 caseIdsJson \u5931\u8d25: {}", caseIdsJson, e);
            return null;
        }
    }

    /**
     * 将 segments 拼接为纯文本，segment 之间用双换行分隔
     */
    private static String buildSegmentsText(List<KnowledgeSegment> segments) {
        StringBuilder sb = new StringBuilder();
        for (KnowledgeSegment seg : segments) {
            // Null or blank contents are skipped, so they add no empty separators; for example
            // "A", "  ", "B" become "A\n\nB".
            if (seg.getContent() == null || seg.getContent().trim().isEmpty()) {
                continue;
            }
            // The separator is added only between kept segments, so the text never starts or ends
            // with it; contents that are kept are appended untrimmed.
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(seg.getContent());
        }
        return sb.toString();
    }
}
