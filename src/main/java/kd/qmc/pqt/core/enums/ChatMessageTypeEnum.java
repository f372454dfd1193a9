/*
 * Distinguishes the two kinds of chat message an assistant creates, final result messages and
 * intermediate run-step messages. Each kind has a numeric id and a localized display name.
 */
package kd.qmc.pqt.core.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ChatMessageTypeEnum {
    ASSISTANT(1L,new MultiLangEnumBridge("助手创建的结果消息","ChatMessageTypeEnum_1","qmc-pqt-8dcore")),
    RUNSTEP(2L,new MultiLangEnumBridge("助手创建的中间步骤（RunStep）消息","ChatMessageTypeEnum_2","qmc-pqt-8dcore"));
    private final Long id;
    private final MultiLangEnumBridge name;

    private ChatMessageTypeEnum(Long id,MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() { return this.name.getDescription(); }
}
