/*
 * Answers the getSkillList event with the enabled skills from AiSkillService, wrapped in a
 * success, errorMessage and data payload. Failures are logged, and the client receives success
 * false with an empty list instead of an exception.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.RequestActionType;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.skill.AiSkillService;
import kd.qmc.pqt.new8d.skill.model.AiSkillDTO;

/**
 * 获取可用技能列表。
 */
public class GetSkillListHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(GetSkillListHandler.class);

    @Override
    public String getEventName() {
        return RequestActionType.getSkillList.name();
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        Map<String, Object> payload = new HashMap<>(3);
        try {
            // Only enabled skills are requested. Which skills that includes is decided inside
            // AiSkillService.
            List<AiSkillDTO> skills = AiSkillService.getInstance().listEnabledSkills();
            payload.put("success", true);
            payload.put("errorMessage", "");
            payload.put("data", skills);
        } catch (Exception ex) {
            logger.error("[AiSkill] 查询技能列表失败", ex);
            payload.put("success", false);
            // A localized generic text replaces a null exception message, so errorMessage is never
            // null on failure.
            payload.put("errorMessage", ex.getMessage() == null
                    ? ResManager.loadKDString("查询技能列表失败", "GetSkillListHandler_0", "qmc-pqt-8dcore")
                    : ex.getMessage());
            // data is set to an empty list on failure, so clients can iterate it without a null
            // check.
            payload.put("data", Collections.emptyList());
        }
        return ResponseResultHelper.buildResult(ResultActionType.getSkillList.name(), payload);
    }
}
