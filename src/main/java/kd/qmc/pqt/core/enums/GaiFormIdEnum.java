/*
 * Lists the form identifiers of the AI agent, chat session, chat message, task flow and assistant
 * configuration forms, each with a localized display name. Callers pass getId() wherever a form id
 * is needed instead of writing a raw string.
 */
package kd.qmc.pqt.core.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum GaiFormIdEnum {

    GAI_AGENT("gai_agent", new MultiLangEnumBridge("Agent智能体", "GaiFormIdEnum_1", "qmc-pqt-8dcore")),

    GAI_CHAT_SESSION("gai_chat_session", new MultiLangEnumBridge("会话", "GaiFormIdEnum_6", "qmc-pqt-8dcore")),

    GAI_CHAT_MESSAGE("gai_chat_message", new MultiLangEnumBridge("消息", "GaiFormIdEnum_7", "qmc-pqt-8dcore")),

    GAI_PROCESS("gai_process", new MultiLangEnumBridge("任务流", "GaiFormIdEnum_12",
            "qmc-pqt-8dcore")),

    GAI_GPT_ASSISTANT_CONFIG("gai_gpt_assistant_config", new MultiLangEnumBridge("cosmic助手", "GaiFormIdEnum_15",
            "qmc-pqt-8dcore")),

    /**
     * The lone semicolon ends the constant list, so new entries go above it.
     */
    ;

    private final String id;

    private final MultiLangEnumBridge name;

    GaiFormIdEnum(String id, MultiLangEnumBridge name) {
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
