/*
 * Names the two kinds of second-level location, each with a lower-case code used by fromCode and a
 * resource key passed to ResManager for its display name. Location stores one of these values next
 * to its DStep.
 */
package kd.qmc.pqt.new8d.attachment.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 位置类型枚举
 * 定义二级位置的类型（明细类型 vs 预设类型）
 * 使用ResManager.loadKDString()直接加载多语言，支持中英文名称
 * 
 * 
 */
public enum LocationType {

    /**
     * 明细类型
     * 适用于D1/D2/D5/D6/D7/D8
     */
    DETAIL("detail", "LocationType_DETAIL"),
    
    /**
     * 预设类型
     * 适用于D3/D4
     */
    PREDEFINED("predefined", "LocationType_PREDEFINED");

    private final String code;
    private final String displayNameKey;
    
    LocationType(String code, String displayNameKey) {
        this.code = code;
        this.displayNameKey = displayNameKey;
    }
    
    /**
     * 获取编码
     * @return 编码
     */
    public String getCode() {
        return code;
    }
    
    /**
     * 获取显示名称（多语言支持）
     * @return 根据当前语言返回对应的显示名称
     */
    public String getDisplayName() {
        // As in IntentType, the same key goes in both of the leading argument positions.
        return ResManager.loadKDString(
            displayNameKey, 
            displayNameKey, 
            "qmc-pqt-8dcore"
        );
    }
    
    /**
     * 根据编码获取位置类型
     * 
     * @param code 编码
     * @return 位置类型，未找到返回null
     */
    public static LocationType fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (LocationType type : values()) {
            // The match is exact and case-sensitive: "detail" gives DETAIL, while "Detail", null
            // and unknown codes give null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
