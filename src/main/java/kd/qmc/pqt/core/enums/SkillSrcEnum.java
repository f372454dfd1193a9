/*
 * Records where a skill came from: chosen by the user, or hit automatically by the central
 * control. Each source has a string id and a localized name.
 */
package kd.qmc.pqt.core.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum SkillSrcEnum {

    USER("user", new MultiLangEnumBridge("用户选择","SkillSrcEnum_0","qmc-pqt-8dcore")),

    AUTO("auto", new MultiLangEnumBridge("中控命中","SkillSrcEnum_1","qmc-pqt-8dcore")),

    ;

    private final String id;

    private final MultiLangEnumBridge name;

    private SkillSrcEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name.loadKDString();
    }

}
