/*
 * Answers the getLicenseInfo event by fetching every license group's LicenseInfo from LicenseUtils
 * and flattening it into a response map. buildResponseFromMap picks a "current" type through
 * determineCurrentLicenseType to fill the top-level fields. It then lists one detail map per
 * LicenseInfo under groups. The loading flag is passed in by the caller and is always false from
 * handle.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.model.LicenseInfo;
import kd.qmc.pqt.new8d.utils.LicenseGroupType;
import kd.qmc.pqt.new8d.utils.LicenseUtils;

/**
 * License 信息查询事件处理器
 * 
 * <p>处理 getLicenseInfo 事件，用于查询所有 License 信息。</p>
 * 
 * <p>响应数据：</p>
 * <pre>
 * {
 *   "currentLicenseType": "...",
 *   "displayName": "...",
 *   "isProVersion": true,
 *   "hasLicense": true,
 *   "loading": false,
 *   "groups": [
 *     {
 *       "groupType": "...",
 *       "displayName": "...",
 *       "isProVersion": true,
 *       "formalTotal": 5,
 *       "formalRemain": 1,
 *       "trialTotal": 0,
 *       "trialRemain": 0,
 *       "totalRemain": 1,
 *       "totalCount": 5,
 *       "isTrial": false
 *     }
 *   ]
 * }
 * </pre>
 * 
 */
public class GetLicenseInfoHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(GetLicenseInfoHandler.class);

    @Override
    public String getEventName() {
        return "getLicenseInfo";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        // 获取所有分组的完整 License 信息
        Map<LicenseGroupType, LicenseInfo> licenseMap = LicenseUtils.getFullLicenseInfo();
        // loading is hard-coded false, so the response always claims the license data is complete.
        return buildResponseFromMap(licenseMap, false);
    }

    /**
     * 从 License Map 构建响应数据
     * 
     * @param licenseMap License 信息 Map
     * @param loading 是否还在加载中
     * @return 响应数据 Map
     */
    private Map<String, Object> buildResponseFromMap(Map<LicenseGroupType, LicenseInfo> licenseMap, boolean loading) {
        Map<String, Object> data = new HashMap<>(8);
        
        // 确定当前使用的 License 类型
        LicenseGroupType currentType = determineCurrentLicenseType(licenseMap);
        
        // 基本信息
        data.put("currentLicenseType", currentType.name());
        // displayName and isProVersion come from the chosen enum constant. For NONE they are
        // whatever that constant defines.
        data.put("displayName", currentType.getDisplayName());
        data.put("isProVersion", currentType.isProVersion());
        // hasLicense is false only when the map is null or empty and determineCurrentLicenseType
        // falls back to NONE.
        data.put("hasLicense", currentType != LicenseGroupType.NONE);
        data.put("loading", loading);
        
        // 所有分组信息
        List<Map<String, Object>> groupDetails = new ArrayList<>(licenseMap.size());
        // Each group is copied field by field from its LicenseInfo. The groups list follows the
        // map's value iteration order, which is the same order that picked the current type.
        for (LicenseInfo info : licenseMap.values()) {
            Map<String, Object> groupMap = new HashMap<>(8);
            groupMap.put("groupType", info.getGroupType().name());
            groupMap.put("displayName", info.getGroupType().getDisplayName());
            groupMap.put("isProVersion", info.getGroupType().isProVersion());
            groupMap.put("formalTotal", info.getFormalTotal());
            groupMap.put("formalRemain", info.getFormalRemain());
            groupMap.put("trialTotal", info.getTrialTotal());
            groupMap.put("trialRemain", info.getTrialRemain());
            groupMap.put("totalRemain", info.getTotalRemain());
            groupMap.put("totalCount", info.getTotalCount());
            groupMap.put("isTrial", info.isTrial());
            groupDetails.add(groupMap);
        }
        data.put("groups", groupDetails);
        
        return ResponseResultHelper.buildResult(ResultActionType.getLicenseInfo.name(), data);
    }
    
    /**
     * 确定当前使用的 License 类型
     * 
     * @param licenseMap License Map
     * @return 当前 License 类型
     */
    private LicenseGroupType determineCurrentLicenseType(Map<LicenseGroupType, LicenseInfo> licenseMap) {
        // Without any groups, NONE is returned. Otherwise the first key in the map's iteration
        // order becomes the current type, so which group wins depends on the map implementation
        // LicenseUtils returns.
        if (licenseMap == null || licenseMap.isEmpty()) {
            return LicenseGroupType.NONE;
        }
        
        // 返回第一个分组
        return licenseMap.keySet().iterator().next();
    }
}
