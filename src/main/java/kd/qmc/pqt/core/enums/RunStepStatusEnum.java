/*
 * Models the status of an assistant run step as a string id with a localized name, and tells steps
 * still running apart from finished ones.
 */
package kd.qmc.pqt.core.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;

public enum RunStepStatusEnum {
    IN_PROGRESS("in_progress", new MultiLangEnumBridge("执行中","RunStepStatusEnum_0","qmc-pqt-8dcore")),
    CANCELLED("cancelled", new MultiLangEnumBridge("已取消","RunStepStatusEnum_1","qmc-pqt-8dcore")),
    FAILED("failed",new MultiLangEnumBridge("失败","RunStepStatusEnum_2","qmc-pqt-8dcore")),
    COMPLETED("completed", new MultiLangEnumBridge("执行成功","RunStepStatusEnum_3","qmc-pqt-8dcore")),
    EXPIRED("expired", new MultiLangEnumBridge("已过期","RunStepStatusEnum_4","qmc-pqt-8dcore")),
    ;

    private final String id;

    private final MultiLangEnumBridge name;

    private RunStepStatusEnum(String id, MultiLangEnumBridge name
    ) {
        this.id = id;
        this.name = name;

    }

    public String getId() { return this.id; }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Matches the id exactly and case sensitively. An unknown or null id gives null, so
     * "Completed" gives null.
     */
    public static RunStepStatusEnum fromId(String id) {
        for (RunStepStatusEnum eb : values()) {
            if (eb.getId().equals(id)) {
                return eb;
            }
        }
        return null;
    }
    /**
     * Treats cancelled, failed, completed and expired as final, comparing ids while ignoring case.
     * Only in_progress or an unknown id gives false. For example, "COMPLETED" gives true here even
     * though fromId returns null for it.
     */
    public static boolean isEndStatus(String id) {
        return (StringUtils.equalsIgnoreCase(id, CANCELLED.getId()) || StringUtils.equalsIgnoreCase(id,  FAILED.getId())
                || StringUtils.equalsIgnoreCase(id, COMPLETED.getId()) || StringUtils.equalsIgnoreCase(id, EXPIRED.getId()));
    }
}
