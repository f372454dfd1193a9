/*
 * Assembles the prompts for attachment intent recognition from templates held by the prompt
 * service. buildSystemPrompt returns the stored system prompt unchanged. buildPrompt fills the
 * user template's placeholders from the recognition context and from two generated blocks: a
 * per-step outline of report locations taken from LocationConfig, and a capped list of existing
 * item numbers. Both methods return an empty string, after logging a warning, when no template is
 * configured.
 */
package kd.qmc.pqt.new8d.attachment.intent;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.location.LocationConfig;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;

/**
 * 意图识别提示词构建器
 * <p>
 * 负责将动态配置填充到提示词模板中：
 * <ul>
 * <li>系统提示词：从提示词服务获取</li>
 * <li>用户提示词：动态数据填充（位置结构、用户消息、文件类型等）</li>
 * </ul>
 */
public class IntentPromptBuilder {

    private static final Log LOGGER = LogFactory.getLog(IntentPromptBuilder.class);

    private IntentPromptBuilder() {}

    /**
     * 构建完整的用户提示词（动态数据填充）
     *
     * @param context
     *            上下文
     * @return 用户提示词字符串
     */
    public static String buildPrompt(IntentRecognitionContext context) {
        // A null context is replaced by an empty one, so every placeholder takes its default:
        // empty text, or the localized "not specified" for the step and item number.
        if (context == null) {
            context = new IntentRecognitionContext();
        }

        // 从提示词服务获取提示词模板
        PromptService promptService = PromptServiceImpl.getInstance();
        String userPromptTemplate = promptService.getUserPrompt(PromptCode.ATTACHMENT_INTENT_RECOGNITION);
        // With no template the method returns an empty string rather than a partly built prompt.
        // Otherwise every occurrence of each placeholder is replaced literally, placeholders
        // absent from the template are ignored, and the step renders as its code, a hyphen and its
        // display name.
        if (userPromptTemplate == null || userPromptTemplate.isEmpty()) {
            LOGGER.warn("未找到意图识别用户提示词配置：{}", PromptCode.ATTACHMENT_INTENT_RECOGNITION.getCode());
            return "";
        }

        // 构建位置结构说明（动态生成）
        String locationStructure = buildLocationStructure();

        // 填充用户提示词模板
        return userPromptTemplate.replace("{locationStructure}", locationStructure)
            .replace("{userMessage}", context.getUserMessage() != null ? context.getUserMessage() : "")
            .replace("{fileType}", context.getFileType() != null ? context.getFileType() : "")
            .replace("{currentStep}",
                context.getCurrentStep() != null
                    ? context.getCurrentStep().getCode() + "-" + context.getCurrentStep().getDisplayName()
                    : ResManager.loadKDString("未指定", "IntentPromptBuilder_NotSpecified", "qmc-pqt-8dcore"))
            .replace("{currentItemNumber}",
                context.getCurrentItemNumber() != null ? context.getCurrentItemNumber()
                    : ResManager.loadKDString("未指定", "IntentPromptBuilder_NotSpecified", "qmc-pqt-8dcore"))
            .replace("{fileName}", context.getFileName() != null ? context.getFileName() : "")
            .replace("{existingItems}", buildExistingItemsJson(context.getExistingItemNumbers()));
    }

    /**
     * 构建系统提示词（从提示词服务获取）
     *
     * @return 系统提示词字符串
     */
    public static String buildSystemPrompt() {
        PromptService promptService = PromptServiceImpl.getInstance();
        String systemPrompt = promptService.getSystemPrompt(PromptCode.ATTACHMENT_INTENT_RECOGNITION);
        // This uses the same empty-string fallback as buildPrompt, so a caller can detect a
        // missing configuration by checking for an empty result.
        if (systemPrompt == null || systemPrompt.isEmpty()) {
            LOGGER.warn("未找到意图识别系统提示词配置：{}", PromptCode.ATTACHMENT_INTENT_RECOGNITION.getCode());
            return "";
        }
        return systemPrompt;
    }

    // ==================== 动态数据填充方法 ====================

    /**
     * 构建位置结构说明（动态生成）
     * <p>
     * 根据 LocationConfig 配置动态生成D阶段位置结构说明，
     * 保证与实际配置一致。
     *
     * @return 位置结构字符串
     */
    private static String buildLocationStructure() {
        StringBuilder sb = new StringBuilder();

        // 从 LocationConfig 获取所有D阶段配置
        Map<DStep, LocationConfig.DStepConfig> configs = LocationConfig.getAllConfigs();

        // 按D阶段顺序输出
        for (DStep dStep : DStep.values()) {
            // Steps are walked in DStep declaration order rather than the map's order, and a step
            // without configuration is left out entirely.
            LocationConfig.DStepConfig config = configs.get(dStep);
            if (config != null) {
                sb.append(dStep.getCode()).append("(").append(config.getName()).append("): ");

                // Predefined steps list every sub-location as code(name), separated by commas.
                // Detail steps give their item type and at most the first two number patterns.
                // Each step line ends with a newline, and the final trim drops the last one.
                if (config.isPredefinedType()) {
                    // 预定义子位置类型
                    sb.append(ResManager.loadKDString("预定义子位置", "IntentPromptBuilder_Predefined", "qmc-pqt-8dcore"))
                        .append(" - ");
                    List<LocationConfig.SubLocationConfig> subLocations = config.getSubLocations();
                    if (subLocations != null && !subLocations.isEmpty()) {
                        for (int i = 0; i < subLocations.size(); i++) {
                            LocationConfig.SubLocationConfig sub = subLocations.get(i);
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(sub.getCode()).append("(").append(sub.getName()).append(")");
                        }
                    }
                } else {
                    // 明细扩展类型
                    String detailLabel =
                        ResManager.loadKDString("明细扩展型", "IntentPromptBuilder_Detail", "qmc-pqt-8dcore");
                    String patternLabel =
                        ResManager.loadKDString("支持序号模式", "IntentPromptBuilder_Pattern", "qmc-pqt-8dcore");
                    sb.append(detailLabel).append(" - ").append(config.getItemType());
                    List<String> patterns = config.getItemNumberPatterns();
                    if (patterns != null && !patterns.isEmpty()) {
                        sb.append("，");
                        sb.append(patternLabel);
                        sb.append(": ");
                        // 展示前两个示例
                        for (int i = 0; i < patterns.size() && i < 2; i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(patterns.get(i));
                        }
                    }
                }
                sb.append("\n");
            }
        }

        return sb.toString().trim();
    }

    /**
     * 构建现有问题项JSON（动态生成）
     *
     * @param existingItemNumbers
     *            现有问题项编号列表
     * @return JSON字符串
     */
    private static String buildExistingItemsJson(List<String> existingItemNumbers) {
        // Null or empty input gives the literal "[]".
        if (existingItemNumbers == null || existingItemNumbers.isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int count = 0;
        for (String itemNumber : existingItemNumbers) {
            if (count > 0) {
                sb.append(", ");
            }
            // 只输出前10个，避免提示词过长
            if (count >= 10) {
                // The cut-off is checked after the separator is written. With 12 items the output
                // is ten quoted numbers, a comma, the localized note with 12 filled in (unquoted),
                // then the closing bracket. Exactly ten items produce no note.
                sb.append(ResManager.loadKDString("... 等共{0}条", "IntentPromptBuilder_MoreItems", "qmc-pqt-8dcore",
                    String.valueOf(existingItemNumbers.size())));
                break;
            }
            // A null item number is written as an empty quoted string, so positions in the list
            // are kept.
            sb.append("\"").append(itemNumber != null ? itemNumber : "").append("\"");
            count++;
        }
        sb.append("]");
        return sb.toString();
    }
}
