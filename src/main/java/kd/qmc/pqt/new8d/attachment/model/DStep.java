/*
 * Enumerates the eight 8D steps, each built with a MultiLangEnumBridge for its display name and
 * with a code equal to the constant's own name. fromCode turns stored or typed text back into a
 * step without regard to case. isDetailType and isPredefinedType split the steps into two disjoint
 * groups that together cover all eight.
 */
package kd.qmc.pqt.new8d.attachment.model;

import java.io.Serializable;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * D步骤枚举
 * 8D方法论的八个步骤
 * 使用多语言枚举桥接类，支持中英文名称
 * 
 */
public enum DStep implements Serializable {

    D1(new MultiLangEnumBridge("建立团队", "DStep_D1", "qmc-pqt-8dcore")),
    D2(new MultiLangEnumBridge("问题描述", "DStep_D2", "qmc-pqt-8dcore")),
    D3(new MultiLangEnumBridge("临时措施", "DStep_D3", "qmc-pqt-8dcore")),
    D4(new MultiLangEnumBridge("根因分析", "DStep_D4", "qmc-pqt-8dcore")),
    D5(new MultiLangEnumBridge("永久纠正措施", "DStep_D5", "qmc-pqt-8dcore")),
    D6(new MultiLangEnumBridge("实施验证", "DStep_D6", "qmc-pqt-8dcore")),
    D7(new MultiLangEnumBridge("预防再发", "DStep_D7", "qmc-pqt-8dcore")),
    D8(new MultiLangEnumBridge("团队祝贺", "DStep_D8", "qmc-pqt-8dcore"));

    private final MultiLangEnumBridge bridge;
    private final String code;
    
    DStep(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
        // Because the code is the constant's name, getCode of D5 is "D5", and renaming a constant
        // changes every code derived from it.
        this.code = name();  // 枚举名作为编码
    }
    
    /**
     * 获取编码（枚举名）
     * 
     * @return 编码
     */
    public String getCode() {
        return this.code;
    }
    
    /**
     * 获取显示名称（根据当前会话语言自动返回）
     * 
     * @return 显示名称
     */
    public String getDisplayName() {
        return bridge.loadKDString();
    }
    
    /**
     * 根据编码查找步骤（忽略大小写）
     * 
     * @param code 编码（如 "D1"）
     * @return D步骤，未找到返回null
     */
    public static DStep fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (DStep step : values()) {
            // The compare ignores case, so "d5" and "D5" both return D5; null, or text that
            // matches no constant, returns null.
            if (step.code.equalsIgnoreCase(code)) {
                return step;
            }
        }
        return null;
    }
    
    /**
     * 是否是明细类型
     * D1、D2、D5、D6、D7、D8是明细类型
     * 
     * @return true-明细类型，false-预设类型
     */
    public boolean isDetailType() {
        return this == D1 || this == D2 
            || this == D5 || this == D6 
            || this == D7 || this == D8;
    }
    
    /**
     * 是否是预设类型
     * D3、D4是预设类型
     * 
     * @return true-预设类型，false-明细类型
     */
    public boolean isPredefinedType() {
        // This is exactly the complement of isDetailType, so every step answers true to one of the
        // two and false to the other.
        return this == D3 || this == D4;
    }
}
