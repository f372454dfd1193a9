/*
 * Pairs a session id with the list of skills attached to that session.
 */
package kd.qmc.pqt.core.model.eightd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.qmc.pqt.core.model.domain.AssistantSkill;

/**
 * @Description 会话信息
 */
public class ChatSessionInfo implements Serializable {
    private static final long serialVersionUID = -2754374596131994691L;
    private String chatSessionId;//会话id
    private List<AssistantSkill> skillList;//技能列表

    /**
     * Starts with an empty mutable list so callers can add skills at once without a null check.
     */
    public ChatSessionInfo(String id){
        this.chatSessionId = id;
        this.skillList = new ArrayList<>();
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    /**
     * Returns the live list, not a copy, so additions by callers change this object; after
     * setSkillList(null) it returns null.
     */
    public List<AssistantSkill> getSkillList() {
        return skillList;
    }

    public void setSkillList(List<AssistantSkill> skillList) {
        this.skillList = skillList;
    }
}
