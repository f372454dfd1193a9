/*
 * Builds the method context for one case and one 8D stage. It looks up the case's methods in the
 * registry, keeps those with status "C" whose applicable stages contain the trimmed stage code,
 * and renders them with MethodPromptConverter.convertMultiple. Every failure or empty result,
 * including an exception from the registry or the converter, becomes an empty string, so callers
 * can insert the result into a prompt without checking it.
 */
package kd.qmc.pqt.new8d.knowledge.method;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.model.AnalysisMethod;

/**
 * 方法查询辅助类
 * 提供根据caseId和stage查询关联方法的便捷方法
 */
public class MethodQueryHelper {

    private static final Log logger = LogFactory.getLog(MethodQueryHelper.class);

    private MethodQueryHelper() {
    }

    /**
     * 查询与案例和阶段相关的方法上下文
     *
     * @param caseId  案例ID
     * @param stage   阶段标识（D1, D2, ...）
     * @return 格式化的方法上下文字符串，无关联方法时返回空字符串
     */
    public static String queryMethodContext(String caseId, String stage) {
        // A blank caseId or stage ends the call before the registry is touched.
        if (caseId == null || caseId.trim().isEmpty()) {
            logger.debug("[MethodQuery] caseId 无效，返回空串");
            return "";
        }

        if (stage == null || stage.trim().isEmpty()) {
            logger.debug("[MethodQuery] stage 为空，返回空串");
            return "";
        }

        logger.debug("[MethodQuery] 开始查询方法上下文，caseId={}, stage={}", caseId, stage);

        try {
            MethodRegistry registry = MethodRegistry.getInstance();
            List<AnalysisMethod> methods = registry.findByCaseId(caseId);

            // A null list from the registry is treated the same as an empty one.
            if (methods == null || methods.isEmpty()) {
                logger.info("[MethodQuery] 案例无关联方法，caseId={}", caseId);
                return "";
            }

            logger.debug("[MethodQuery] 查询到 {} 个关联方法", methods.size());

            // 过滤：method.status='C' && method.applicableStages contains stage
            List<AnalysisMethod> filteredMethods = methods.stream()
                    .filter(m -> "C".equals(m.getStatus()))
                    .filter(m -> m.getApplicableStages() != null && m.getApplicableStages().contains(stage.trim()))
                    .collect(Collectors.toList());

            // Stage matching uses List.contains on the trimmed value, so " D4 " matches a stored
            // "D4", but "d4" does not and neither does a stored " D4".
            if (filteredMethods.isEmpty()) {
                logger.info("[MethodQuery] 过滤后无匹配方法，caseId={}, stage={}, 原始方法数={}",
                        caseId, stage, methods.size());
                return "";
            }

            logger.info("[MethodQuery] 过滤后得到 {} 个方法，caseId={}, stage={}",
                    filteredMethods.size(), caseId, stage);

            // 转换为Prompt文本
            String context = MethodPromptConverter.convertMultiple(filteredMethods);

            logger.info("[MethodQuery] 方法上下文生成完成，caseId={}, stage={}, context长度={}",
                    caseId, stage, context != null ? context.length() : 0);

            // Guards the return even though convertMultiple returns a StringBuilder result.
            return context != null ? context : "";

        } catch (Exception e) {
            // Any exception is logged together with caseId and stage, then swallowed; the method
            // never throws to its caller.
            logger.error("[MethodQuery] 查询方法上下文失败，caseId={}, stage={}", caseId, stage, e);
            // 异常时返回空串
            return "";
        }
    }
}
