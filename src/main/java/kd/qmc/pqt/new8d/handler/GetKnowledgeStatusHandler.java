/*
 * Answers the getKnowledgeStatus event with a hasKnowledge flag. The flag is forced true when
 * KnowledgeConfigService reports that the knowledge-base license check is skipped. Otherwise it is
 * derived from the current license type that LicenseUtils returns. Errors produce success false
 * with hasKnowledge false, and the map is wrapped under the getKnowledgeStatus action name.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.knowledge.KnowledgeConfigService;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.LicenseUtils;

/**
 * 知识库状态查询事件处理器
 * 
 * <p>处理 getKnowledgeStatus 事件，用于查询知识库功能的启用状态。
 * 根据 License 类型返回知识库启用状态：</p>
 * <ul>
 *   <li>企业版（AI_8D_PRO）：启用知识库</li>
 *   <li>非企业版：不启用知识库</li>
 * </ul>
 * 
 * <p>诊断开关说明：当诊断开关启用时，忽略 License 权限检查，直接允许知识库功能使用。</p>
 * 
 * <p>响应数据：</p>
 * <pre>
 * {
 *   "success": true,
 *   "hasKnowledge": true,
 *   "errorMessage": ""
 * }
 * </pre>
 * 
 */
public class GetKnowledgeStatusHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(GetKnowledgeStatusHandler.class);

    @Override
    public String getEventName() {
        return "getKnowledgeStatus";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        Map<String, Object> data = new HashMap<>(4);
        
        try {
            boolean hasKnowledge;
            
            // 【调试开关】检查是否跳过知识库 License 检查
            KnowledgeConfigService configService = KnowledgeConfigService.getInstance();
            // The skip switch is checked before any license lookup, so while it is on,
            // LicenseUtils is not consulted at all.
            if (configService.isKnowledgeBaseLicenseCheckSkipped()) {
                // 跳过 License 检查，返回知识库可用
                hasKnowledge = true;
                logger.info("[知识库状态] 诊断开关已启用，返回hasKnowledge=true");
            } else {
                // 正常流程：检查用户 License 类型
                LicenseGroupType licenseType = LicenseUtils.getCurrentLicenseType();
                // Only an exact AI_8D_PRO match enables the knowledge base. Every other type,
                // including NONE or a null result, yields false.
                hasKnowledge = (licenseType == LicenseGroupType.AI_8D_PRO);
                logger.info("[知识库状态] licenseType={}, hasKnowledge={}", licenseType, hasKnowledge);
            }
            
            data.put("success", true);
            data.put("hasKnowledge", hasKnowledge);
            data.put("errorMessage", "");
            
        } catch (Exception e) {
            // hasKnowledge is set false on failure, so a client reading only that flag sees the
            // knowledge base as unavailable. errorMessage may be null when the exception has no
            // message.
            logger.error("[知识库状态] 查询异常", e);
            data.put("success", false);
            data.put("hasKnowledge", false);
            data.put("errorMessage", e.getMessage());
        }
        
        return ResponseResultHelper.buildResult(ResultActionType.getKnowledgeStatus.name(), data);
    }
}
