/*
 * Answers an agent's request for reference material from one selected historical 8D case. The tool
 * streams the guide text to the user, reads the selected case ids from the shared agent state,
 * checks the Pro license, and loads either one stage or all stages from
 * KbCaseStructuredRepository. The loaded text is not returned to the caller. It is written into
 * the context's update map under a stage-specific key, and the tool returns only a localized
 * status sentence.
 */
package kd.qmc.pqt.new8d.tool;

import java.util.List;
import java.util.Map;

import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolMemoryId;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.graph.OverAllState;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.graph.consts.StateConsts;
import kd.qmc.pqt.new8d.knowledge.KbCaseStructuredRepository;
import kd.qmc.pqt.new8d.knowledge.model.KbCaseStructuredData;
import kd.qmc.pqt.new8d.utils.GuideTextHelper;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;

/**
 * 知识库案例查询工具
 */
public class KbCaseQueryTool {
    private static final Log logger = LogFactory.getLog(KbCaseQueryTool.class);

    @Tool(name = "query_case_stage_content",
            description = "query_case_stage_content: Query the structured content of a specific 8D stage from a knowledge base case. "
                    + "Use this tool when you need reference data from historical 8D cases for the current analysis stage. "
                    + "Parameters: "
                    + " guideText (visible text displayed to the user, e.g., transition notes or status prompts), "
                    + "stage (one of: META, D1, D2, D3, D4, D5, D6, D7, D8, ALL). "
                    + "Returns: Markdown-formatted content of the requested stage, or all stages if stage=ALL.")
    public String queryCaseStageContent(
            @ToolParam(description = "Visible text displayed to the user, e.g., transition notes or status prompts") String guideText,
            @ToolParam(description = "8D stage to query: META, D1, D2, D3, D4, D5, D6, D7, D8, or ALL") String stage,
            @ToolMemoryId ToolContext toolContext) {
        GuideTextHelper.stream(guideText, toolContext);

        // A null or blank stage means ALL; otherwise the value is trimmed and upper-cased, so " d4
        // " becomes "D4". Other values reach the repository unchecked.
        String upperStage = stage == null || stage.trim().isEmpty() ? "ALL" : stage.trim().toUpperCase();

        OverAllState overAllState = (OverAllState) toolContext.get("_AGENT_STATE_");
        // Ids are stored as a JSON string list, and the "[]" default makes a missing key take the
        // same path as an empty selection.
        String value = overAllState.value("selected_knowledge_case_ids", "[]");
        List<String> documentIds = SerializationUtils.fromJsonStringToList(value, String.class);
        if (documentIds == null || documentIds.isEmpty()) {
            return ResManager.loadKDString("未选择知识库参考案例，已跳过检索。", "KbCaseQueryTool_5",
                    "qmc-pqt-8dcore");
        }
        // Only the first selected case is queried; any later ids are ignored.
        String documentId = documentIds.get(0);

        // The license is checked after the selection, so a session with no selected case gets the
        // skip message whatever its license.
        if (!checkLicense(overAllState)) {
            return ResManager.loadKDString("当前许可不支持知识库案例查询，已跳过检索。", "KbCaseQueryTool_0",
                    "qmc-pqt-8dcore");
        }

        logger.info("[KbCaseQueryTool] 查询案例: documentId={}, stage={}", documentId, upperStage);
        KbCaseStructuredRepository repo = KbCaseStructuredRepository.getInstance();
        String result;
        // ALL loads the whole structured record and joins its sections; any other stage asks the
        // repository for that single section.
        if ("ALL".equals(upperStage)) {
            KbCaseStructuredData data = repo.findByDocumentId(documentId);
            if (data == null) {
                logger.warn("[KbCaseQueryTool] 未找到结构化数据: documentId={}", documentId);
                return String.format(ResManager.loadKDString(
                        "未检索到相关历史案例，将直接基于当前问题进行分析。", "KbCaseQueryTool_3",
                        "qmc-pqt-8dcore"), documentId);
            }
            result = buildAllStagesContent(data);
        } else {
            String content = repo.findStageByDocumentId(documentId, upperStage);
            if (content == null) {
                return ResManager.loadKDString("未检索到相关历史案例，将直接基于当前问题进行分析。",
                        "KbCaseQueryTool_3", "qmc-pqt-8dcore");
            }
            result = content;
        }
        // Reached only when content was found; the stored value is the stage text or, for ALL, the
        // joined sections.
        saveCaseReferenceToState(upperStage, result, toolContext);
        return ResManager.loadKDString("检索到了相关历史案例，将基于此做进一步分析。",
                "KbCaseQueryTool_1", "qmc-pqt-8dcore");
    }


    /**
     * 构建所有阶段的内容（按固定顺序拼接）
     * <p>
     * 注意：此方法接受已保存结构化内容的KbCaseStructuredData对象
     * </p>
     */
    private String buildAllStagesContent(KbCaseStructuredData data) {
        StringBuilder sb = new StringBuilder();
        appendIfPresent(sb, data.getReportMeta());
        appendIfPresent(sb, data.getD1Team());
        appendIfPresent(sb, data.getD2ProblemDesc());
        appendIfPresent(sb, data.getD3Containment());
        appendIfPresent(sb, data.getD4RootCause());
        appendIfPresent(sb, data.getD5Corrective());
        appendIfPresent(sb, data.getD6Verification());
        appendIfPresent(sb, data.getD7Preventive());
        appendIfPresent(sb, data.getD8Recognition());
        // When every section is blank, this placeholder sentence is returned instead. Because it
        // is non-blank, it is still saved to state as the case reference.
        if (sb.length() == 0) {
            return ResManager.loadKDString("该案例所有阶段均无结构化内容", "KbCaseQueryTool_4",
                    "qmc-pqt-8dcore");
        }
        return sb.toString();
    }

    private void saveCaseReferenceToState(
            String stage,
            String content,
            ToolContext toolContext) {
        // A missing context or blank content is skipped silently, leaving any earlier value under
        // that key untouched.
        if (toolContext == null || content == null || content.trim().isEmpty()) {
            return;
        }
        try {
            // Writes go into the separate update map, not the state read above. Any exception here
            // is logged and swallowed, so the tool still reports success.
            Map<String, Object> updatedState = (Map<String, Object>) toolContext.get("_AGENT_STATE_FOR_UPDATE_");
            if (updatedState != null) {
                String stateKey = StateConsts.kbCaseReferenceKey(stage);
                updatedState.put(stateKey, content);
                logger.info("[KbCaseQueryTool] 已将知识库参考内容保存到状态 {}", stateKey);
            }
        } catch (Exception e) {
            logger.warn("[KbCaseQueryTool] 保存知识库参考到状态失败: {}", e.getMessage());
        }
    }

    private boolean checkLicense(OverAllState state) {
        // A null state or a missing license_type gives an empty code, which never matches the Pro
        // code, so the check fails closed.
        String licenseTypeCode = state != null ? state.value("license_type", "") : "";
        boolean isPro = LicenseGroupType.AI_8D_PRO.getLicenseCode().equals(licenseTypeCode);
        if (!isPro) {
            logger.info("[KB许可] KbCaseQueryTool.checkLicense - 非 Pro 版本许可, licenseType={}",
                    licenseTypeCode);
        }
        return isPro;
    }

    /**
     * 如果内容非空，则以双换行追加到 sb 中
     */
    private void appendIfPresent(StringBuilder sb, String content) {
        if (content != null && !content.trim().isEmpty()) {
            // The separator goes only between sections, so the result has no leading blank lines
            // and skipped sections never double it.
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(content);
        }
    }

}
