/*
 * Reads the application parameters for one fixed application id, choosing the organization from
 * the request context or falling back to a root organization. The root is the real root
 * organization when the custom parameter AppParam_OrgType marks a tree organization, and otherwise
 * the fixed id of VirtualRootOrg. It also answers two privacy-agreement questions: one from the
 * "notsign" parameter and one from the user's latest agreement record.
 */
package kd.qmc.pqt.core.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数统一处理类
 *
 */
public class AgentAppParamsUtils {

    /**
     * 获取虚拟根组织
     *
     */
    public static VirtualRootOrg getVirtualRootOrg(){
        return new VirtualRootOrg();
    }

    /**
     * 当前组织有效时取其应用参数，否则取根组织的应用参数
     * @return
     */
    public static Map<String, Object> getAppParam() {
        long orgId = RequestContext.get().getOrgId();

        // An organization id of 0 or less in the request context means no usable organization, so
        // the root organization's parameters are used.
        if (orgId > 0L) {
            return getAppParam(orgId);
        }

        return getRootAppParam();
    }

    /**
     * 应用参数：尚未签署《隐私协议》？true：是
     */
    public static boolean privacyAgreementNotSign() {
        Map<String, Object> appParam = getAppParam();
        Object o = appParam.get("notsign");

        // A missing "notsign" value counts as signed; any text other than a case-insensitive
        // "true" also gives false.
        return o != null ? Boolean.parseBoolean(o.toString()) : false;
    }

    /**
     * 如果是树形组织，获取根组织的方法不同
     * @return
     */
    public static long getRootOrgId() {
        // The choice depends on isTreeOrg, which reads a cached custom parameter on every call.
        return isTreeOrg() ? OrgUnitServiceHelper.getRootOrgId() : getVirtualRootOrg().getOrgId();
    }

    public static Map<String, Object> getRootAppParam() {
        return getAppParam(getRootOrgId());
    }

    private static Map<String, Object> getAppParam(long orgId) {
        // The application id and view type are fixed, so every organization reads the same
        // parameter form from the parameter cache.
        AppParam appParam = new AppParam();

        appParam.setAppId("3ACHGCGWU9MJ");
        appParam.setOrgId(orgId);
        appParam.setViewType("15");

        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * 判断用户是否同意最新修订的隐私协议
     * 判断逻辑是判断用户最后一条协议的同意状态，不使用缓存
     */
    public static boolean isUserAgreeNew(Long userId) {
        QFilter userFilter = new QFilter("user", "=", userId);
        // Only the newest record is fetched, ordered by agreetime and then agreetimestamp, both
        // descending, so older agreements do not affect the result.
        DynamicObjectCollection agreements = QueryServiceHelper.query(
                "gai_user_agreement",
                "isagree",
                new QFilter[]{userFilter},
                "agreetime desc,agreetimestamp desc", 1);

        // A user with no agreement record is treated as not having agreed.
        return agreements.isEmpty() ? false : agreements.get(0).getBoolean("isagree");
    }

    public static boolean isTreeOrg() {
        CustomParam customParam = new CustomParam();
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> set = new HashSet<>();
        set.add("AppParam_OrgType");
        customParam.setSearchKeySet(set);

        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // If AppParam_OrgType is not set, the value defaults to "0", which is treated as a tree
        // organization.
        String appParamOrgType = parameterMap.getOrDefault("AppParam_OrgType", "0");

        boolean isTreeOrg = false;
        if ("0".equals(appParamOrgType)) {
            isTreeOrg = true;
        }

        return isTreeOrg;
    }

    /**
     * 虚拟根组织
     */
    public static class VirtualRootOrg {
        /**
         * Fixed id that getRootOrgId returns whenever the organization type is not "0".
         */
        public long getOrgId() {
            return -100000L;
        }

        public String getName() {
            return ResManager.loadKDString("数据中心", "AgentAppParamsUtils_0",
                    "qmc-pqt-8dcore", new Object[0]);
        }
    }
}
