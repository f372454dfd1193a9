/*
 * Turns a free-text question, or a tool type plus an issue title, into a knowledge-base search and
 * maps the hits into RagReference objects. Issue queries are first rewritten into a keyword
 * question with a localized tool prefix. They then take the same path as plain questions: the
 * default dataset id is read from KnowledgeConfigService, a request for the top five hits with no
 * score cutoff goes to KnowledgeBaseService, and each returned record is copied into a
 * RagReference, with defaults filled in for missing fields. The class keeps no mutable state, so
 * one shared instance serves every caller.
 */
package kd.qmc.pqt.new8d.knowledge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.knowledge.model.RagReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RAG 查询服务（单例）
 * <p>
 * 查询知识库并返回 RagReference 列表。
 * <p>
 * 数据流：
 * <ol>
 *     <li>调用 {@link KnowledgeBaseService#query(KnowledgeQueryRequest)} 发起知识库检索</li>
 *     <li>将返回的 {@link KnowledgeQueryResult.Record} 列表转换为 {@link RagReference}</li>
 *     <li>返回转换后的列表</li>
 * </ol>
 */
public class RagQueryService {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final RagQueryService INSTANCE = new RagQueryService();
    private static final Logger logger = LoggerFactory.getLogger(RagQueryService.class);

    private RagQueryService() {}

    /**
     * 获取单例实例
     */
    public static RagQueryService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询默认知识库，返回 RAG 参考列表
     * <p>
     * 调用默认知识库的检索接口，将结果转换为 RagReference 列表。
     *
     * @param question 查询问题（如 "PPAP 的 5 个要求是什么？"）
     * @return RAG 参考列表（可能为空）
     */
    public List<RagReference> queryAsRagReferences(String question) {
        // The dataset is always the configured default; callers cannot choose another knowledge
        // base through this class.
        String defaultDatasetId = KnowledgeConfigService.getInstance().getDefaultDatasetId();

        KnowledgeQueryRequest request = new KnowledgeQueryRequest();
        request.setDatasetId(defaultDatasetId);
        request.setQuestion(question);
        // Caps the result at five records, which is therefore the largest list this method can
        // return.
        request.setTopK(5);
        request.setMinScore(null); // 不用 minScore 过滤，返回全部 topK 条

        KnowledgeQueryResult result = KnowledgeBaseService.getInstance().query(request);
        // A null result or a null record list yields an empty, modifiable list rather than null.
        return convertToRagReferences(result);
    }

    /**
     * 针对特定具体情况查询知识库
     * <p>
     * 将 toolType 和 issueTitle 组合为查询问题后查询。
     *
     * @param toolType   工具类型编码
     * @param issueTitle 具体情况标题
     * @return RAG 参考列表
     */
    public List<RagReference> queryForIssueAsRagReferences(String toolType, String issueTitle) {
        String question = buildQueryQuestion(toolType, issueTitle);
        return queryAsRagReferences(question);
    }

    /**
     * 构建查询问题
     * <p>
     * 格式：{工具名称} {具体情况标题} + 关键词
     *
     * @param toolType   工具类型编码
     * @param issueTitle 具体情况标题
     * @return 查询问题字符串
     */
    private String buildQueryQuestion(String toolType, String issueTitle) {
        StringBuilder sb = new StringBuilder();

        // 根据 toolType 添加对应的工具名称前缀
        switch (toolType.toLowerCase()) {
            // Matching is case-insensitive because toolType is lower-cased first, so "PPAP" and
            // "ppap" both land here; toolType must be non-null, since toLowerCase is called on it
            // directly.
            case "ppap":
                sb.append(ResManager.loadKDString("PPAP第四版", "RagQueryService_0", "qmc-pqt-8dcore"));
                break;
            case "fmea":
                // The FMEA prefix is a fixed literal, so unlike the other branches it is not
                // localized.
                sb.append("FMEA");
                break;
            case "msa":
                sb.append(ResManager.loadKDString("MSA测量系统分析", "RagQueryService_1", "qmc-pqt-8dcore"));
                break;
            case "spc":
                sb.append(ResManager.loadKDString("SPC统计过程控制", "RagQueryService_2", "qmc-pqt-8dcore"));
                break;
            case "apqp":
                sb.append(ResManager.loadKDString("APQP产品质量先期策划", "RagQueryService_3", "qmc-pqt-8dcore"));
                break;
            default:
                // Any unrecognised type, for example "8d", falls back to the generic five-tools
                // prefix.
                sb.append(ResManager.loadKDString("五大工具", "RagQueryService_4", "qmc-pqt-8dcore"));
                break;
        }

        // 追加具体情况标题
        sb.append(" ").append(issueTitle);

        // 追加通用关键词
        sb.append(" ").append(ResManager.loadKDString("要求 标准", "RagQueryService_5", "qmc-pqt-8dcore"));

        // With the default resource texts, toolType "ppap" and issueTitle "Control plan" give
        // "PPAP第四版 Control plan 要求 标准"; a null issueTitle is appended as the text "null".
        return sb.toString();
    }

    /**
     * 将 KnowledgeQueryResult 转换为 List<RagReference>
     * <p>
     * 每条 Record 映射一条 RagReference：
     * <ul>
     *     <li>id → id（缺失时自动生成）</li>
     *     <li>title → title</li>
     *     <li>content → content</li>
     *     <li>docType → docType（缺失时为 "unknown"）</li>
     *     <li>jumpLink → jumpLink</li>
     *     <li>score → score</li>
     *     <li>documentId → documentId（缺失时从 sourceInfo JSON 提取）</li>
     *     <li>pageNumber → pageNumber（文档页码）</li>
     *     <li>sourceInfo → sourceInfo</li>
     * </ul>
     *
     * @param result RAG 查询结果
     * @return RAG 参考列表
     */
    private List<RagReference> convertToRagReferences(KnowledgeQueryResult result) {
        if (result == null) {
            logger.warn("[RagQuery] KnowledgeQueryResult 为 null");
            return new ArrayList<>();
        }
        if (result.getRecords() == null) {
            logger.warn("[RagQuery] records 为 null");
            return new ArrayList<>();
        }

        logger.info("[RagQuery] 转换 {} 条记录为 RagReference",
                result.getRecords().size());

        // Pre-sized to the record count, since exactly one reference is produced per record, in
        // the same order.
        List<RagReference> references = new ArrayList<>(result.getRecords().size());
        for (KnowledgeQueryResult.Record record : result.getRecords()) {
            RagReference ref = new RagReference();
            // A missing id is replaced by System.nanoTime() as a decimal string, so every
            // reference carries a non-null id.
            ref.setId(record.getId() != null ? record.getId() : String.valueOf(System.nanoTime()));
            ref.setTitle(record.getTitle());
            ref.setContent(record.getContent());
            ref.setDocType(record.getDocType() != null ? record.getDocType() : "unknown");
            ref.setJumpLink(record.getJumpLink());
            ref.setScore(record.getScore());
            // 页码
            ref.setPageNumber(record.getPageNumber());
            // 文档 ID
            String documentId = record.getDocumentId();
            // The fallback runs only when the record has no usable documentId (null or empty) but
            // does carry sourceInfo; otherwise the record's own value is kept as is.
            if ((documentId == null || documentId.isEmpty())
                    && record.getSourceInfo() != null) {
                // 尝试从原始 sourceInfo JSON 提取 documentId
                try {
                    // Malformed JSON throws here and is swallowed by the catch below, which leaves
                    // documentId at its original null or empty value.
                    JSONObject sourceObj = JSON.parseObject(record.getSourceInfo());
                    if (sourceObj != null && sourceObj.containsKey("documentId")) {
                        // If the key exists with a null value, documentId becomes null even when
                        // it was an empty string before.
                        documentId = sourceObj.getString("documentId");
                    }
                } catch (Exception ignored) {
                    // 忽略解析错误
                }
            }
            ref.setDocumentId(documentId);
            // The raw sourceInfo is passed through unchanged, even when documentId was taken from
            // it.
            ref.setSourceInfo(record.getSourceInfo());

            references.add(ref);

            logger.debug("[RagQuery] RagReference[{}]: id={}, title={}, contentLen={}",
                    references.size() - 1, ref.getId(), ref.getTitle(),
                    ref.getContent() != null ? ref.getContent().length() : 0);
        }

        logger.info("[RagQuery] 转换完成，返回 {} 条 RagReference", references.size());
        return references;
    }
}
