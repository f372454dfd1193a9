/*
 * Lists the states a phase can be in. Each state carries a localized label from the qmc-pqt-8dcore
 * resource bundle.
 */
package kd.qmc.pqt.new8d.model;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum PhaseStatus {
    NOT_STARTED(new MultiLangEnumBridge("未开始", "PhaseStatus_0", "qmc-pqt-8dcore")),
    IN_PROGRESS(new MultiLangEnumBridge("进行中", "PhaseStatus_1", "qmc-pqt-8dcore")),
    AI_SUGGESTED(new MultiLangEnumBridge("AI已建议", "PhaseStatus_2", "qmc-pqt-8dcore")),
    COMPLETED(new MultiLangEnumBridge("已完成", "PhaseStatus_3", "qmc-pqt-8dcore"));

    private final MultiLangEnumBridge description;

    PhaseStatus(MultiLangEnumBridge description) {
        this.description = description;
    }

    /**
     * The label is resolved through loadKDString on every call, not stored as a string in the
     * enum.
     */
    public String getDescription() {
        return description.loadKDString();
    }
}
