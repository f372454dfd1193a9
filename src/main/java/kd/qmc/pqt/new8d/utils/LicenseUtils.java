/*
 * Reports how much 8D AI license quota is left and consumes one unit per use. It draws on two
 * sources: the platform license service reached through DispatchServiceHelper for formal counts,
 * and the IGA user center SDK for group-level data, including trial groups. A cached access token
 * feeds every IGA call. queryIgaLicenseGroups fetches all groups in one batch, which the query
 * methods then share. LICENSE_PRIORITY fixes the order in which types are tried, and a configured
 * default license type narrows the queries to a single type. Failures are logged and turned into
 * zero, false, NONE or an empty map instead of being thrown.
 */
package kd.qmc.pqt.new8d.utils;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.usercenter.sdk.UserCenterSdk;
import kd.bos.usercenter.sdk.model.LicenseGroup;
import kd.qmc.pqt.new8d.model.LicenseInfo;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

/**
 * 授权额度工具类
 * 负责查询和扣减AI授权（含试用授权）
 * IGA授权组信息通过getGroupInfo一次批量查询获取
 */
public class LicenseUtils {

    private static final Log logger = LogFactory.getLog(LicenseUtils.class);

    /**
     * Public cache region that holds the IGA access token under CACHE_KEY_TOKEN.
     */
    public static final String CACHE_REGION = "pqt_8d_license";
    /**
     * Types are always tried in this order, so AI_8D_PRO wins when both types have quota. The
     * first entry also supplies the agent number for the batch IGA query.
     */
    private static final LicenseGroupType[] LICENSE_PRIORITY = {
            LicenseGroupType.AI_8D_PRO,
            LicenseGroupType.AI_8D
    };
    public static final String CACHE_KEY_TOKEN = "license_8d_iga_token";
    /**
     * Token lifetime in the cache, in seconds: 600 means a fetched token is reused for up to ten
     * minutes before getUserCenterAccessToken fetches a new one.
     */
    public static final int TOKEN_TTL_SEC = 600;

    /**
     * Formal remaining count for one type from the platform license service. Any exception is
     * logged and reported as 0, including a null reply that fails to unbox into int. Callers
     * therefore cannot tell a failed call from an exhausted license.
     */
    private static int getLicenseRemainNumber(LicenseGroupType groupType) {
        try {
            int remain = (Integer) DispatchServiceHelper.invokeBOSService(
                    "secm", "ILicenseService",
                    "getRemainNumberByNumber",
                    new Object[]{groupType.getLicenseCode()});
            logger.debug("LicenseUtils.getLicenseRemainNumber - 许可剩余: {}, licenseCode={}", remain, groupType.getLicenseCode());
            return remain;
        } catch (Exception e) {
            logger.error("LicenseUtils.getLicenseRemainNumber - 许可查询失败, licenseCode={}", groupType.getLicenseCode(), e);
            return 0;
        }
    }

    /**
     * Same pattern as getLicenseRemainNumber, but for the total count; a failed call also yields
     * 0.
     */
    private static int getLicenseTotalNumber(LicenseGroupType groupType) {
        try {
            int total = (Integer) DispatchServiceHelper.invokeBOSService(
                    "secm", "ILicenseService",
                    "getTotalNumberByNumber",
                    new Object[]{groupType.getLicenseCode()});
            logger.debug("LicenseUtils.getLicenseTotalNumber - 许可总数: {}, licenseCode={}", total, groupType.getLicenseCode());
            return total;
        } catch (Exception e) {
            logger.error("LicenseUtils.getLicenseTotalNumber - 许可查询失败, licenseCode={}", groupType.getLicenseCode(), e);
            return 0;
        }
    }

    /**
     * 一次性从IGA获取所有授权组信息（正式+试用），跳过已过期或未生效的授权组
     * @return key=授权码, value=该授权码下的所有授权组(正式+试用)
     */
    private static Map<String, List<LicenseGroup>> queryIgaLicenseGroups() {
        Map<String, List<LicenseGroup>> result = new HashMap<>();
        try {
            // Without a token the empty map is returned, so every caller sees no IGA groups and
            // reads zero trial and IGA-formal counts.
            String token = getUserCenterAccessToken();
            if (token == null) {
                logger.warn("queryIgaLicenseGroups: token is null, skip IGA batch query");
                return result;
            }
            List<String> licenseCodes = new ArrayList<>();
            for (LicenseGroupType type : LICENSE_PRIORITY) {
                if (type.getLicenseCode() != null) {
                    licenseCodes.add(type.getLicenseCode());
                }
            }
            // All license codes are sent in a single request under the first priority type's agent
            // number.
            String agentNum = LICENSE_PRIORITY[0].getAgentNum();
            List<LicenseGroup> groups = UserCenterSdk.getGroupInfo(token, agentNum, licenseCodes);
            logger.info("queryIgaLicenseGroups: getGroupInfo response groups={}", groups != null ? JSON.toJSONString(groups) : "null");
            if (groups != null) {
                for (LicenseGroup group : groups) {
                    if (!isLicenseGroupValid(group)) {
                        logger.debug("queryIgaLicenseGroups: 许可已过期或未生效, groupNumber={}, beginDate={}, endDate={}",
                                group.getGroupNumber(), group.getBeginDate(), group.getEndDate());
                        continue;
                    }
                    String rawCode = group.getGroupNumber();
                    // Matched groups are keyed by their type's own code, so lookups by
                    // getLicenseCode find them. A group whose number resolves to no type, or to
                    // NONE, stays under its raw number.
                    LicenseGroupType matchedType = LicenseGroupType.fromLicenseCode(rawCode);
                    String code = (matchedType != null && matchedType != LicenseGroupType.NONE)
                            ? matchedType.getLicenseCode() : rawCode;
                    // Several groups can share one key, such as a type 1 and a type 3 group of the
                    // same license; list order follows the SDK reply.
                    result.computeIfAbsent(code, k -> new ArrayList<>()).add(group);
                }
            }
        } catch (Exception e) {
            // On any exception, the map built up to that point is returned instead of an error.
            logger.error("queryIgaLicenseGroups: IGA 批量查询失败", e);
        }
        return result;
    }

    /**
     * A group is valid when the current time lies within its begin and end bounds. A null group is
     * invalid, and a group with neither bound set is always valid.
     */
    private static boolean isLicenseGroupValid(LicenseGroup group) {
        if (group == null) {
            return false;
        }
        String beginDateStr = group.getBeginDate();
        String endDateStr = group.getEndDate();
        if ((beginDateStr == null || beginDateStr.isEmpty()) && (endDateStr == null || endDateStr.isEmpty())) {
            return true;
        }
        Date now = new Date();
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        Date beginDate = null;
        Date endDate = null;
        // The full timestamp pattern is tried first, because the day-only pattern would also
        // accept a timestamp's date prefix and drop the time. A day-only value fails the first
        // pattern and is parsed by the second. The null checks keep a first successful parse from
        // being overwritten.
        for (String format : formats) {
            try {
                if (beginDateStr != null && !beginDateStr.isEmpty() && beginDate == null) {
                    beginDate = new SimpleDateFormat(format).parse(beginDateStr);
                }
            } catch (ParseException ignored) {
            }
            try {
                if (endDateStr != null && !endDateStr.isEmpty() && endDate == null) {
                    endDate = new SimpleDateFormat(format).parse(endDateStr);
                }
            } catch (ParseException ignored) {
            }
        }
        // A bound that matched neither pattern stays null and is not checked, so it does not make
        // the group invalid.
        if (beginDate != null && now.before(beginDate)) {
            return false;
        }
        if (endDate != null && now.after(endDate)) {
            return false;
        }
        return true;
    }

    /**
     * Consumes one unit of the given type and reports success; null or NONE returns false without
     * any call. In IGA mode, a single user-center update is the only attempt. Otherwise the
     * platform service is tried first, and a trial deduction through IGA follows only if it does
     * not succeed.
     */
    public static boolean deductLicense(LicenseGroupType groupType) {
        if (groupType == null || groupType == LicenseGroupType.NONE) {
            return false;
        }
        boolean useIga = EightDAgentConfigService.getInstance().isUseIgaLicense();
        if (useIga) {
            try {
                String token = getUserCenterAccessToken();
                if (token == null) {
                    logger.warn("LicenseUtils.deductLicense - IGA模式下获取token失败, licenseCode={}", groupType.getLicenseCode());
                    return false;
                }
                boolean result = UserCenterSdk.updateLicGroupAssignCount(
                        token, groupType.getAgentNum(), groupType.getLicenseCode(), 1);
                if (result) {
                    logger.info("LicenseUtils.deductLicense - IGA许可扣减成功, licenseCode={}", groupType.getLicenseCode());
                } else {
                    logger.warn("LicenseUtils.deductLicense - IGA许可扣减失败, licenseCode={}", groupType.getLicenseCode());
                }
                return result;
            } catch (Exception e) {
                logger.error("LicenseUtils.deductLicense - IGA许可扣减异常, licenseCode={}", groupType.getLicenseCode(), e);
                return false;
            }
        }
        // The platform call takes a map from license code to amount; here it holds one entry with
        // amount 1.
        Map<String, Integer> groupIdAndCount = new HashMap<>(1);
        groupIdAndCount.put(groupType.getLicenseCode(), 1);
        boolean result = false;
        try {
            // A null reply fails to unbox and lands in the catch, leaving result false so that the
            // trial path runs.
            result = (Boolean) DispatchServiceHelper.invokeBOSService(
                    "secm", "ILicenseService",
                    "updateLicGroupAssignCountByNumber",
                    new Object[]{groupIdAndCount});
        } catch (Exception e) {
            logger.error("LicenseUtils.deductLicense - 许可扣减失败, licenseCode={}", groupType.getLicenseCode(), e);
        }
        if (result) {
            logger.info("LicenseUtils.deductLicense - 许可扣减成功, licenseCode={}", groupType.getLicenseCode());
            return true;
        }
        logger.info("LicenseUtils.deductLicense - 正式许可扣减失败, 尝试扣减试用许可, licenseCode={}", groupType.getLicenseCode());
        try {
            // This path reads a fresh batch of groups. If any type 3 group under this code has a
            // remaining count above 0 (for example 2), one unit is deducted through IGA against
            // the license code. When all type 3 counts are 0 or null, no update is sent and false
            // is returned.
            Map<String, List<LicenseGroup>> igaData = queryIgaLicenseGroups();
            List<LicenseGroup> groups = igaData.get(groupType.getLicenseCode());
            if (groups != null) {
                boolean hasTrialRemain = false;
                for (LicenseGroup group : groups) {
                    if (group.getType() != 3) {
                        continue;
                    }
                    int remain = group.getRemainCount() != null ? group.getRemainCount() : 0;
                    if (remain > 0) {
                        hasTrialRemain = true;
                        break;
                    }
                }
                if (hasTrialRemain) {
                    // A null token here leaves result false.
                    String token = getUserCenterAccessToken();
                    if (token != null) {
                        result = UserCenterSdk.updateLicGroupAssignCount(
                                token, groupType.getAgentNum(), groupType.getLicenseCode(), 1);
                        if (result) {
                            logger.info("LicenseUtils.deductLicense - 试用许可扣减成功, licenseCode={}", groupType.getLicenseCode());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("LicenseUtils.deductLicense - 试用许可扣减失败, licenseCode={}", groupType.getLicenseCode(), e);
        }
        return result;
    }

    /**
     * Builds the quota snapshot for one type from the shared batch data. In IGA mode, the formal
     * figures come from the first type 1 group in the list. Otherwise they come from the platform
     * total and remaining calls. A null or NONE type returns the info as constructed.
     */
    private static LicenseInfo getLicenseInfo(LicenseGroupType groupType, Map<String, List<LicenseGroup>> igaData) {
        LicenseInfo info = new LicenseInfo(groupType);
        if (groupType == null || groupType == LicenseGroupType.NONE) {
            return info;
        }
        boolean useIga = EightDAgentConfigService.getInstance().isUseIgaLicense();
        if (useIga) {
            // igaData is never null, because queryIgaLicenseGroups always returns a map, so only
            // the per-code list needs a null check.
            List<LicenseGroup> groups = igaData.get(groupType.getLicenseCode());
            if (groups != null) {
                for (LicenseGroup group : groups) {
                    if (group.getType() == 1) {
                        info.setFormalTotal(group.getTotalCount() != null ? group.getTotalCount() : 0);
                        info.setFormalRemain(group.getRemainCount() != null ? group.getRemainCount() : 0);
                        break;
                    }
                }
            }
            logger.info("getLicenseInfo(igaData): IGA-only mode, formal license from IGA for {}", groupType.getLicenseCode());
        } else {
            try {
                int formalTotal = getLicenseTotalNumber(groupType);
                int formalRemain = getLicenseRemainNumber(groupType);
                info.setFormalTotal(formalTotal);
                info.setFormalRemain(formalRemain);
            } catch (Exception e) {
                logger.error("getLicenseInfo(igaData): 正式许可查询失败 for {}", groupType.getLicenseCode(), e);
            }
        }
        // Trial figures are filled only when formal remaining is 0 or below. With formal remaining
        // 5, the trial fields keep the values LicenseInfo was constructed with.
        if (info.getFormalRemain() <= 0) {
            fillTrialLicenseInfo(info, groupType, igaData);
        }
        logger.info("getLicenseInfo(igaData): result for {} => formal={}/{}, trial={}/{}",
                groupType.getLicenseCode(),
                info.getFormalRemain(), info.getFormalTotal(),
                info.getTrialRemain(), info.getTrialTotal());
        return info;
    }

    /**
     * Copies total and remaining from the first type 3 group of the type into the trial fields,
     * reading a null count as 0. Leaves info untouched when the type has no groups.
     */
    private static void fillTrialLicenseInfo(LicenseInfo info, LicenseGroupType groupType, Map<String, List<LicenseGroup>> igaData) {
        List<LicenseGroup> groups = igaData.get(groupType.getLicenseCode());
        if (groups == null) {
            return;
        }
        for (LicenseGroup group : groups) {
            if (group.getType() == 3) {
                info.setTrialTotal(group.getTotalCount() != null ? group.getTotalCount() : 0);
                info.setTrialRemain(group.getRemainCount() != null ? group.getRemainCount() : 0);
                break;
            }
        }
    }

    /**
     * Returns the types that currently have quota, in LICENSE_PRIORITY order, each with its
     * snapshot. IGA is queried once and the result is reused for every type. A configured default
     * type restricts the loop to that type. A default that resolves to no type or to NONE returns
     * an empty map at once.
     */
    public static Map<LicenseGroupType, LicenseInfo> getFullLicenseInfo() {
        String defaultLicenseType = EightDAgentConfigService.getInstance().getDefaultLicenseType();
        LicenseGroupType targetType = null;
        if (defaultLicenseType != null) {
            targetType = LicenseGroupType.fromLicenseCode(defaultLicenseType);
            if (targetType == null || targetType == LicenseGroupType.NONE) {
                logger.warn("LicenseUtils.getFullLicenseInfo - 默认许可类型无效: {}", defaultLicenseType);
                return new LinkedHashMap<>();
            }
            logger.info("LicenseUtils.getFullLicenseInfo - 定向查询模式, 仅查询许可类型: {}", targetType.getLicenseCode());
        }
        Map<String, List<LicenseGroup>> igaData = queryIgaLicenseGroups();
        Map<LicenseGroupType, LicenseInfo> result = new LinkedHashMap<>();
        for (LicenseGroupType groupType : LICENSE_PRIORITY) {
            if (targetType != null && groupType != targetType) {
                continue;
            }
            LicenseInfo info = getLicenseInfo(groupType, igaData);
            // A type is kept only when LicenseInfo.hasLicense accepts its figures, so the returned
            // map can be empty.
            if (info.hasLicense()) {
                result.put(groupType, info);
            }
        }
        if (result.isEmpty()) {
            logger.warn("LicenseUtils.getFullLicenseInfo - 无可用许可（正式+试用均为0）");
        }
        return result;
    }

    /**
     * Picks the type that the next use should draw from. With a default type configured, only its
     * formal remaining count decides: above 0 returns it, otherwise NONE, and trial groups are not
     * checked. Without a default, formal counts are checked in priority order, then type 3 groups
     * from one batch IGA query in the same order.
     */
    public static LicenseGroupType getCurrentLicenseType() {
        String defaultLicenseType = EightDAgentConfigService.getInstance().getDefaultLicenseType();
        if (defaultLicenseType != null) {
            LicenseGroupType targetType = LicenseGroupType.fromLicenseCode(defaultLicenseType);
            if (targetType == null || targetType == LicenseGroupType.NONE) {
                logger.warn("getCurrentLicenseType: 默认许可类型无效: {}", defaultLicenseType);
                return LicenseGroupType.NONE;
            }
            int remain = getLicenseRemainNumber(targetType);
            if (remain > 0) {
                logger.info("getCurrentLicenseType: 使用默认许可类型定向查询命中: {}, remain={}", defaultLicenseType, remain);
                return targetType;
            }
            logger.warn("getCurrentLicenseType: 默认许可类型无剩余: {}", defaultLicenseType);
            return LicenseGroupType.NONE;
        }
        for (LicenseGroupType groupType : LICENSE_PRIORITY) {
            try {
                int remain = getLicenseRemainNumber(groupType);
                if (remain > 0) {
                    logger.info("getCurrentLicenseType: found available formal license: {}", groupType.getLicenseCode());
                    return groupType;
                }
            } catch (Exception e) {
                logger.error("getCurrentLicenseType: 许可检查失败 for {}", groupType.getLicenseCode(), e);
            }
        }
        logger.info("getCurrentLicenseType: no formal license available, checking trial licenses via batch IGA query");
        Map<String, List<LicenseGroup>> igaData = queryIgaLicenseGroups();
        // A type is returned when any of its type 3 groups has a remaining count above 0; a null
        // count is read as 0.
        for (LicenseGroupType groupType : LICENSE_PRIORITY) {
            List<LicenseGroup> groups = igaData.get(groupType.getLicenseCode());
            if (groups == null) {
                continue;
            }
            for (LicenseGroup group : groups) {
                if (group.getType() != 3) {
                    continue;
                }
                int remain = group.getRemainCount() != null ? group.getRemainCount() : 0;
                if (remain > 0) {
                    logger.info("getCurrentLicenseType: found available trial license: {}, remain={}", groupType.getLicenseCode(), remain);
                    return groupType;
                }
            }
        }
        logger.warn("getCurrentLicenseType: no available license found");
        return LicenseGroupType.NONE;
    }

    /**
     * Returns the cached token, or fetches and caches a new one. A null token is not cached, so
     * every later call retries the fetch.
     */
    private static String getUserCenterAccessToken() {
        String token = (String) AppCache.get(CACHE_REGION).get(CACHE_KEY_TOKEN, String.class);
        if (token != null) {
            return token;
        }
        // Relies on a current RequestContext; its tenant id selects which tenant's property is
        // read.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", tenantId);
        if (StringUtils.isEmpty(igaConfig)) {
            logger.info("LicenseUtils.getUserCenterAccessToken - 缺少用户中心变量bos_svc_iga_config_info");
            return null;
        }
        // Only the first comma-separated entry of the property is used as the base URL.
        String baseUrl = igaConfig.split(",")[0];
        token = IgaClientUtils.getERPAccessToken(baseUrl);
        if (token != null) {
            AppCache.get(CACHE_REGION).put(CACHE_KEY_TOKEN, token, TOKEN_TTL_SEC);
        }
        return token;
    }
}
