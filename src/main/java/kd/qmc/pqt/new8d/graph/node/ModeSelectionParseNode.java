/*
 * Maps the user's reply in human_feedback to one of three analysis modes and returns it under
 * kb_analysis_mode. Blank input, unmatched text and any exception all fall back to reference.
 */
package kd.qmc.pqt.new8d.graph.node;

import java.util.Collections;

import kd.ai.nova.graph.OverAllState;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库使用模式选择解析节点
 *
 * 解析用户反馈中的模式选择，将结果写入 state
 *
 * 支持的输入：
 * - "1" / "一步到位" → one_step（一步到位）
 * - "2" / "参考" → reference（参考）
 * - "3" / "不使用" / "跳过" → normal（不使用）
 * - 其他 / 空 → reference（默认值）
 *
 */
public class ModeSelectionParseNode {
    private static final Log logger = LogFactory.getLog(ModeSelectionParseNode.class);

    private ModeSelectionParseNode() {}

    // 模式选项常量
    private static final String MODE_ONE_STEP = "one_step";
    private static final String MODE_REFERENCE = "reference";
    private static final String MODE_NORMAL = "normal";

    /**
     * Every path, including the exception path, writes kb_analysis_mode, so the key is always set
     * after this runs.
     */
    public static CustomNode create(String nodeId) {
        return new CustomNode(nodeId, state -> {
            try {
                String userFeedback = state.value("human_feedback", "");

                // 默认值处理
                if (userFeedback == null || userFeedback.trim().isEmpty()) {
                    logger.info("[模式选择解析] 用户反馈为空，使用默认模式 reference, nodeId={}", nodeId);
                    return Collections.singletonMap("kb_analysis_mode", MODE_REFERENCE);
                }

                String trimmedInput = userFeedback.trim();

                // 解析模式选择
                String mode = parseMode(trimmedInput);

                logger.info("[模式选择解析] 输入='{}', 解析结果='{}', nodeId={}",
                           trimmedInput, mode, nodeId);

                return Collections.singletonMap("kb_analysis_mode", mode);

            } catch (Exception e) {
                logger.error("[模式选择解析] 解析异常, 使用默认模式 reference, nodeId={}", nodeId, e);
                return Collections.singletonMap("kb_analysis_mode", MODE_REFERENCE);
            }
        });
    }

    /**
     * 解析模式选择
     *
     * @param input 用户输入
     * @return 模式值
     */
    private static String parseMode(String input) {
        if (input == null || input.isEmpty()) {
            return MODE_REFERENCE;
        }

        // Lower-casing affects only the English keywords; for example, "ONE_STEP" becomes
        // "one_step" and matches.
        String lowerInput = input.toLowerCase();

        // 选项1: 一步到位
        String oneStepKeyword = ResManager.loadKDString("一步到位", "ModeSelection_OneStep", "qmc-pqt-8dcore");
        // The checks run in a fixed order and the first hit wins, so a reply containing both the
        // one-step and reference keywords resolves to one_step. Digits must be the entire input:
        // "1" matches, but "12" or "option 1" does not.
        if (lowerInput.contains(oneStepKeyword) || lowerInput.equals("1") || lowerInput.contains("one_step")) {
            return MODE_ONE_STEP;
        }

        // 选项2: 参考
        String referenceKeyword = ResManager.loadKDString("参考", "ModeSelection_Reference", "qmc-pqt-8dcore");
        if (lowerInput.contains(referenceKeyword) || lowerInput.equals("2") || lowerInput.contains("reference")) {
            return MODE_REFERENCE;
        }

        // 选项3: 不使用
        String noUseKeyword = ResManager.loadKDString("不使用", "ModeSelection_NoUse", "qmc-pqt-8dcore");
        String skipKeyword = ResManager.loadKDString("跳过", "ModeSelection_Skip", "qmc-pqt-8dcore");
        // "3" must likewise be the whole reply. Otherwise only a substring match on the localized
        // no-use or skip keyword, or on "normal", selects this mode.
        if (lowerInput.contains(noUseKeyword) || lowerInput.equals("3") || lowerInput.contains(skipKeyword) || lowerInput.contains("normal")) {
            return MODE_NORMAL;
        }

        // 默认值
        return MODE_REFERENCE;
    }
}
