/*
 * Maps license codes to 8D license tiers and the agent number each tier carries. Both licensed
 * tiers use agent number "ai_8d". NONE holds null for both values and is the fallback for blank or
 * unknown codes.
 */
package kd.qmc.pqt.new8d.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 授权组类型枚举
 * 定义8D模块支持的授权类型及其对应的智能体编码
 */
public enum LicenseGroupType {

    /**
     * 8D专业版
     * LicenseCode: 8D_L_PRO
     */
    AI_8D_PRO("8D_L_PRO", "ai_8d"),

    /**
     * 8D基础版
     * LicenseCode: 8D_L
     */
    AI_8D("8D_L", "ai_8d"),

    /**
     * 无授权 - 默认状态
     */
    NONE(null, null);

    /** 授权码 */
    private final String licenseCode;

    /** 智能体编码 */
    private final String agentNum;

    LicenseGroupType(String licenseCode, String agentNum) {
        this.licenseCode = licenseCode;
        this.agentNum = agentNum;
    }

    public String getLicenseCode() {
        return licenseCode;
    }

    public String getAgentNum() {
        return agentNum;
    }

    /**
     * 获取显示名称（多语言资源）
     */
    public String getDisplayName() {
        // The resource key comes from the ordinal: AI_8D_PRO gives "LicenseGroupType_00", AI_8D
        // gives "_01" and NONE gives "_02". Reordering the constants changes which text each one
        // shows.
        return ResManager.loadKDString("", "LicenseGroupType_0" + this.ordinal(), "qmc-pqt-8dcore");
    }

    /**
     * 判断是否为 PRO 版本
     */
    public boolean isProVersion() {
        return this == AI_8D_PRO;
    }

    // ========== 静态工具方法 ==========

    /**
     * 根据授权码获取枚举（使用LicenseCode匹配）
     *
     * @param code 授权码
     * @return 匹配的 LicenseGroupType，未匹配返回 NONE
     */
    public static LicenseGroupType fromLicenseCode(String code) {
        if (code == null || code.isEmpty()) {
            return NONE;
        }
        for (LicenseGroupType type : values()) {
            // NONE is skipped because its code is null. Matching ignores case, so "8d_l_pro" maps
            // to AI_8D_PRO.
            if (type.licenseCode != null && type.licenseCode.equalsIgnoreCase(code)) {
                return type;
            }
        }
        // 兼容授权码 AI_8D
        if ("AI_8D".equalsIgnoreCase(code)) {
            return AI_8D;
        }
        return NONE;
    }
}
