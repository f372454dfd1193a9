/*
 * Exposes one agent tool that searches the local knowledge base for similar 8D cases through
 * RagQueryService, gated on the Pro license read from MaasContext. Every outcome is returned as a
 * JSON object with a summary sentence and a data field. Data holds the references as a JSON array
 * string, "[]" when nothing matched, or null on a license or query failure, so callers can tell
 * "no results" from "failed".
 */
package kd.qmc.pqt.new8d.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.config.MaasContext;
import kd.qmc.pqt.new8d.knowledge.RagQueryService;
import kd.qmc.pqt.new8d.knowledge.model.RagReference;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;

public class KnowledgeBaseTools {

    private static final Log logger = LogFactory.getLog(KnowledgeBaseTools.class);

    /**
     * 知识库检索工具
     */
    @Tool(name = "search_knowledge_base",
          description = "Search the knowledge base for similar 8D quality cases, including defect "
                  + "descriptions, root cause analysis results, and corrective actions from "
                  + "historical 8D reports. Use this tool when you need historical 8D case support.")
    public String searchKnowledgeBase(
            @ToolParam(description = "Search query: defect description or root cause keywords from the current 8D case") String query) {
        if (!checkLicense()) {
            return buildResult(ResManager.loadKDString("知识库功能需要 8D_L_PRO 许可，当前会话暂不支持知识库检索。", "KnowledgeBaseTools_0",
                    "qmc-pqt-8dcore"), null);
        }
        List<RagReference> references;
        try {
            // Any exception from the query is logged with the query text and turned into a failure
            // summary instead of reaching the agent.
            references = RagQueryService.getInstance().queryAsRagReferences(query);
        } catch (Exception e) {
            logger.error("KnowledgeBaseTools.searchKnowledgeBase - 知识库查询异常, query={}", query, e);
            return buildResult(ResManager.loadKDString("知识库查询失败，请稍后重试。", "KnowledgeBaseTools_1",
                    "qmc-pqt-8dcore"), null);
        }
        if (references == null || references.isEmpty()) {
            logger.info("KnowledgeBaseTools.searchKnowledgeBase - 未找到相关结果, query={}", query);
            return buildResult(ResManager.loadKDString("未在知识库中找到相似的 8D 案例。", "KnowledgeBaseTools_2",
                    "qmc-pqt-8dcore"), "[]");
        }
        // The count in the summary is the size of the same list that gets serialized, so three
        // references give "3" and a three-element array.
        String referenceArrayJson = formatReferences(references);
        return buildResult(String.format(ResManager.loadKDString("在知识库中检索到 %d 条相似的 8D 案例，已作为参考资料展示。", "KnowledgeBaseTools_3",
                "qmc-pqt-8dcore"), references.size()), referenceArrayJson);
    }

    /**
     * 统一构建工具返回结构
     */
    private String buildResult(String summary, String data) {
        // The ordered JSONObject keeps summary before data. Data is put in as a string, so it is
        // serialized as a quoted JSON string and must be parsed a second time. With fastjson's
        // default settings, a null data is left out of the output.
        JSONObject result = new JSONObject(true);
        result.put("summary", summary);
        result.put("data", data);
        return result.toJSONString();
    }

    /**
     * 检查 Pro 版本授权
     *
     * @return 是否 Pro 版本授权
     */
    private boolean checkLicense() {
        // The license comes from MaasContext rather than from agent state.
        String licenseTypeCode = MaasContext.getLicenseType();
        boolean isPro = LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseTypeCode);
        if (!isPro) {
            logger.info("[KB许可] KnowledgeBaseTools.checkLicense - 非 Pro 版本许可, licenseType={}",
                    licenseTypeCode);
        }
        return isPro;
    }

    /**
     * 格式化引用结果为 JSON 数组
     *
     * @param references 引用结果列表
     * @return JSON 数组字符串
     */
    private String formatReferences(List<RagReference> references) {
        JSONArray jsonArray = new JSONArray();
        for (RagReference ref : references) {
            // Six fields are copied per reference in a fixed order; with default serialization,
            // fields whose value is null are dropped.
            JSONObject item = new JSONObject(true);
            item.put("title", ref.getTitle());
            item.put("content", ref.getContent());
            item.put("score", ref.getScore());
            item.put("docType", ref.getDocType());
            item.put("jumpLink", ref.getJumpLink());
            item.put("sourceInfo", ref.getSourceInfo());
            jsonArray.add(item);
        }
        return jsonArray.toJSONString();
    }
}
