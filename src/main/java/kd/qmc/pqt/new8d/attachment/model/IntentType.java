/*
 * Lists the four intents an upload can have, each with a lower-case code for lookup and a resource
 * key for its display name. needExtract and needReport work as two flags. BOTH sets both flags,
 * EXTRACT_ONLY and REPORT_ONLY set one each, and ARCHIVE sets neither.
 */
package kd.qmc.pqt.new8d.attachment.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 意图类型枚举
 * 定义用户上传文件时的意图
 * 使用ResManager.loadKDString()直接加载多语言，支持中英文名称
 * 
 */
public enum IntentType {

    EXTRACT_ONLY("extract_only", "IntentType_EXTRACT_ONLY"),
    REPORT_ONLY("report_only", "IntentType_REPORT_ONLY"),
    BOTH("both", "IntentType_BOTH"),
    ARCHIVE("archive", "IntentType_ARCHIVE");
    
    private final String code;
    private final String displayNameKey;
    
    IntentType(String code, String displayNameKey) {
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
        // The key is passed in both of the first two argument positions, together with the same
        // resource group name that the other enums here use.
        return ResManager.loadKDString(
            displayNameKey, 
            displayNameKey, 
            "qmc-pqt-8dcore"
        );
    }
    
    /**
     * 根据编码获取意图类型
     * 
     * @param code 编码
     * @return 意图类型，未找到返回null
     */
    public static IntentType fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (IntentType type : values()) {
            // The match is exact and case-sensitive, so "both" returns BOTH but "BOTH" returns
            // null, unlike DStep.fromCode. Null or unknown codes also give null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * 判断是否需要属性提取
     * @return true-需要提取报告内容
     */
    public boolean needExtract() {
        return this == EXTRACT_ONLY || this == BOTH;
    }
    
    /**
     * 判断是否需要生成报告
     * @return true-需要生成报告
     */
    public boolean needReport() {
        return this == REPORT_ONLY || this == BOTH;
    }
}
