/*
 * Runs a knowledge-base lookup as a graph node. The lambda built by create reads a query string
 * from the workflow state and asks RagQueryService for references. It then pushes a JSON summary
 * of them to the chat front end and returns a numbered plain-text block under the caller's output
 * key for later nodes. A failed license check, an empty query, empty results and any exception all
 * end in the same single-entry map holding an empty string, so the node never fails the flow. Both
 * formatters share truncateContent, with a 200-character limit for the front-end payload and 500
 * for the model context.
 */
package kd.qmc.pqt.new8d.graph.node;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.OverAllState;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.RagQueryService;
import kd.qmc.pqt.new8d.knowledge.model.RagReference;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;

/**
 * RAG知识库查询节点
 * <p>检索知识库，将相关参考资料注入 State，供后续节点使用。
 * <p>设计原则：
 * <ul>
 *   <li>静默降级：检索失败不影响业务流程，返回空数据</li>
 *   <li>参考压缩：每条参考资料内容截断到 500 字以内，避免上下文过长</li>
 * </ul>
 *
 */
public class KnowledgeQueryNode {

    private static final Log logger = LogFactory.getLog(KnowledgeQueryNode.class);

    private KnowledgeQueryNode() {
    }

    /**
     * Each call builds a fresh CustomNode whose result map always holds exactly one key,
     * outputKey. queryStateKey names the state entry that holds the query text, and targetArea is
     * passed unchanged to the front-end push.
     */
    public static CustomNode create(String nodeId, String outputKey, String queryStateKey, String targetArea) {
        return new CustomNode(nodeId, state -> {
            try {
                // 授权检查：仅 Pro 版本执行知识库查询
                if (!checkLicense(state)) {
                    // Returns before any query text is read, so a state without the required
                    // license code never reaches the knowledge service.
                    return Collections.singletonMap(outputKey, "");
                }

                String queryText = state.value(queryStateKey, "");
                // The state default is already an empty string, but a blank or whitespace-only
                // query is also treated as nothing to search.
                if (queryText == null || queryText.trim().isEmpty()) {
                    logger.info("KnowledgeQueryNode[{}] - 查询词为空，跳过知识库检索", nodeId);
                    return Collections.singletonMap(outputKey, "");
                }

                logger.info("KnowledgeQueryNode[{}] - 开始知识库检索，queryKey={}", nodeId, queryStateKey);

                // 执行 RAG 知识库检索
                List<RagReference> references = RagQueryService.getInstance().queryAsRagReferences(queryText);

                if (references == null || references.isEmpty()) {
                    logger.info("KnowledgeQueryNode[{}] - 知识库检索结果为空", nodeId);
                    return Collections.singletonMap(outputKey, "");
                }

                // The front-end push runs before the context text is built and catches its own
                // errors, so a failed push still lets the formatted references reach the state.
                logger.info("KnowledgeQueryNode[{}] - 知识库检索到 {} 条结果", nodeId, references.size());

                // 推送前端参考资料
                pushReferencesToFrontend(state.data(), references, targetArea);

                // 返回参考资料文本注入 State
                String llmContext = formatForLlmContext(references);
                return Collections.singletonMap(outputKey, llmContext);

            } catch (Exception e) {
                // 静默降级：知识库异常不影响业务处理
                logger.error("KnowledgeQueryNode[{}] - 知识库查询异常，静默跳过", nodeId, e);
                // Any exception from the license check, the lookup or the formatting lands here
                // and yields the same empty value as the skip paths.
                return Collections.singletonMap(outputKey, "");
            }
        });
    }

    /**
     * 授权检查：仅 Pro 版本执行知识库查询
     * <p>通过 State 中的 license_type 判断授权级别
     *
     * @param state OverAllState 工作流状态（可能为 null）
     * @return true=允许执行，false=跳过（静默降级）
     */
    private static boolean checkLicense(OverAllState state) {
        // A null state reads as an empty code, which never equals the code of
        // LicenseGroupType.AI_8D_PRO, so the method returns false.
        String licenseTypeCode = state != null ? state.value("license_type", "") : "";
        boolean isPro = LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseTypeCode);
        if (!isPro) {
            logger.info("KnowledgeQueryNode - 非 Pro 版本（licenseType={}），跳过知识库查询", licenseTypeCode);
        }
        return isPro;
    }

    /**
     * 推送参考资料到前端
     * <p>使用 rag_reference 消息类型
     */
    private static void pushReferencesToFrontend(Map<String, Object> stateData,
                                                  List<RagReference> references, String targetArea) {
        try {
            MessagePusher messagePusher = getMessagePusher(stateData);
            // The pusher is taken from the state or created by the factory; when neither yields
            // one, only the display is skipped and the references are still returned to the state.
            if (messagePusher == null) {
                logger.warn("KnowledgeQueryNode - MessagePusher 为空，跳过前端推送");
                return;
            }

            String referenceJson = formatAsReference(references);

            // The reference array is stored as an already-serialized string under data, so the
            // final message carries it as an escaped string value rather than as a nested array.
            Map<String, Object> messageData = new HashMap<>(4);
            messageData.put("type", "rag_reference");
            messageData.put("data", referenceJson);

            messagePusher.pushChat(JSON.toJSONString(messageData), 0,
                    MessageOptions.builder().targetArea(targetArea).build());
            messagePusher.pushStreamDone();

        } catch (Exception e) {
            logger.error("KnowledgeQueryNode - 推送前端参考资料失败", e);
        }
    }

    /**
     * 获取 MessagePusher 实例
     */
    private static MessagePusher getMessagePusher(Map<String, Object> stateData) {
        // A pusher already stored under messagePusher is reused; any other value, including null
        // or an object of another type, falls through to the factory.
        Object pusherObj = stateData.get("messagePusher");
        if (pusherObj instanceof MessagePusher) {
            return (MessagePusher) pusherObj;
        }
        return MessagePusherFactory.createMessagePusher(stateData);
    }

    /**
     * 将 RagReference 列表格式化为 JSON 字符串（用于前端推送）
     * <p>注意：使用 JSON.toJSONString() 处理特殊字符转义，避免格式错乱
     */
    private static String formatAsReference(List<RagReference> references) {
        // Builds the array by hand, but every string goes through JSON.toJSONString so quotes,
        // backslashes and newlines are escaped; null strings become empty strings.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < references.size(); i++) {
            RagReference ref = references.get(i);
            if (i > 0) sb.append(",");
            sb.append("{");
            // title（无标题时为空字符串）
            sb.append("\"title\":").append(JSON.toJSONString(ref.getTitle() != null ? ref.getTitle() : ""));
            // content，截断到200字
            sb.append(",\"content\":").append(JSON.toJSONString(truncateContent(ref.getContent(), 200)));
            // jumpLink（无跳转链接时为空字符串）
            sb.append(",\"jumpLink\":").append(JSON.toJSONString(ref.getJumpLink() != null ? ref.getJumpLink() : ""));
            sb.append(",\"sourceInfo\":").append(JSON.toJSONString(ref.getSourceInfo() != null ? ref.getSourceInfo() : ""));
            // Numbers are appended unquoted; a null page becomes 0 and a null score 0.0, so every
            // object carries all ten keys.
            sb.append(",\"pageNumber\":").append(ref.getPageNumber() != null ? ref.getPageNumber() : 0);
            sb.append(",\"score\":").append(ref.getScore() != null ? ref.getScore() : 0.0);
            sb.append(",\"docType\":").append(JSON.toJSONString(ref.getDocType() != null ? ref.getDocType() : ""));
            sb.append(",\"documentId\":").append(JSON.toJSONString(ref.getDocumentId() != null ? ref.getDocumentId() : ""));
            sb.append(",\"industry\":").append(JSON.toJSONString(ref.getIndustry() != null ? ref.getIndustry() : ""));
            sb.append(",\"problemType\":").append(JSON.toJSONString(ref.getProblemType() != null ? ref.getProblemType() : ""));
            sb.append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 将 RagReference 列表格式化为 LLM 可消费的参考资料文本
     * <p>格式化为结构化文本，方便 LLM 理解和引用
     */
    private static String formatForLlmContext(List<RagReference> references) {
        // Output starts with a localized header and a blank line, then one block per reference
        // numbered from 1 in list order. Each block has a title line, an indented content line,
        // and score and page lines only when those values are non-null; a null title prints the
        // localized unknown text.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("以下是从知识库中检索到的相关参考资料：", "KnowledgeQueryNode_0",
                "qmc-pqt-8dcore")).append("\n\n");

        for (int i = 0; i < references.size(); i++) {
            RagReference ref = references.get(i);
            sb.append("[").append(i + 1).append("] ");
            sb.append(String.format(ResManager.loadKDString("标题: %s", "KnowledgeQueryNode_1",
                    "qmc-pqt-8dcore"), ref.getTitle() != null ? ref.getTitle() : ResManager.loadKDString("未知", "KnowledgeQueryNode_2", "qmc-pqt-8dcore")))
                    .append("\n");
            sb.append("    ").append(String.format(ResManager.loadKDString("内容摘要: %s", "KnowledgeQueryNode_3",
                    "qmc-pqt-8dcore"), truncateContent(ref.getContent(), 500))).append("\n");
            // The score is printed with two decimals, so 0.8765 appears as 0.88.
            if (ref.getScore() != null) {
                sb.append("    ").append(String.format(ResManager.loadKDString("相关度评分: %.2f", "KnowledgeQueryNode_4",
                        "qmc-pqt-8dcore"), ref.getScore())).append("\n");
            }
            if (ref.getPageNumber() != null) {
                sb.append("    ").append(String.format(ResManager.loadKDString("页码: %d", "KnowledgeQueryNode_5",
                        "qmc-pqt-8dcore"), ref.getPageNumber())).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * 智能截取内容，尽量在句号或逗号处截断，避免截断到一半的词语
     * @param content 原始内容
     * @param maxLength 最大长度
     * @return 截取后的内容
     */
    private static String truncateContent(String content, int maxLength) {
        // Null and empty content both yield an empty string, so callers pass getContent() without
        // a null check.
        if (content == null || content.isEmpty()) {
            return "";
        }

        // 清理首尾空格
        content = content.trim();

        if (content.length() <= maxLength) {
            return content;
        }

        // 在 maxLength * 0.8 到 maxLength 之间寻找合适的断点
        int minCut = (int) (maxLength * 0.8);
        // Worked case with maxLength 200: minCut is 160, and only indexes 199 down to 160 are
        // scanned for a sentence end. A '。' at index 180 returns the first 181 characters plus
        // "...".
        String candidate = content.substring(0, maxLength);

        // 从后向前寻找句末标点或换行
        int lastSentenceEnd = -1;
        for (int i = maxLength - 1; i >= minCut; i--) {
            char c = candidate.charAt(i);
            if (c == '。' || c == '.' || c == '！' || c == '!' || c == '？' || c == '?' || c == '\n') {
                lastSentenceEnd = i + 1;
                break;
            }
        }

        if (lastSentenceEnd > 0) {
            return content.substring(0, lastSentenceEnd).trim() + "...";
        }

        // 找不到句号，尝试在空格或逗号处截断
        int lastSpace = candidate.lastIndexOf(' ');
        int lastComma = Math.max(candidate.lastIndexOf('，'), candidate.lastIndexOf(','));
        int cutPoint = Math.max(lastSpace, lastComma);

        // With no sentence end, the last space or comma in the first maxLength characters is used
        // only if it lies past minCut. For example, a comma at 170 with limit 200 keeps 170
        // characters. Otherwise the hard cut keeps all 200, so the result can be up to three
        // characters longer than maxLength.
        if (cutPoint > minCut) {
            return content.substring(0, cutPoint).trim() + "...";
        }

        // 实在找不到合适的断点，直接截取
        return candidate + "...";
    }
}
