/*
 * A skill of an assistant, either a process or an agent: its id, number, name, picture,
 * description and type, plus input tips, upload settings and suggested questions. getTypeByName
 * turns the stored type text into a Type, ignoring case, and gives null for an empty or unknown
 * text, so readers must expect a skill without a type.
 */
package kd.qmc.pqt.core.model.domain;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 助手技能
 */
public class AssistantSkill implements Serializable {
    private static final long serialVersionUID = -1342169248864900821L;

    /**
     * 技能类型
     */
    public enum Type {
        // 流程
        PROCESS,
        // 智能体
        AGENT
    }

    private String id;//技能id

    private String number;//技能编码

    private String name;//技能名称

    private String picture;//技能图标

    private String description;//技能描述

    private Type type;//技能类型

    private String inputTips;//输入提示

    private ResourceVO resourceVO;//资源文件上传设置

    private List<SuggestedAskData> suggestedAsks;//推荐问题

    public AssistantSkill() {
    }

    public AssistantSkill(String id, String number, String name, String picture, String description, Type type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.picture = picture;
        this.description = description;
        this.type = type;
    }

    /**
     * Resolves a stored type text such as "PROCESS" or "agent"; surrounding blanks are ignored.
     * Returns null for null, blank or unknown text.
     */
    public static Type getTypeByName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String trimmed = name.trim();
        for (Type type : Type.values()) {
            if (type.name().equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getInputTips() {
        return inputTips;
    }

    public void setInputTips(String inputTips) {
        this.inputTips = inputTips;
    }

    public ResourceVO getResourceVO() {
        return resourceVO;
    }

    public void setResourceVO(ResourceVO resourceVO) {
        this.resourceVO = resourceVO;
    }

    public List<SuggestedAskData> getSuggestedAsks() {
        return suggestedAsks;
    }

    public void setSuggestedAsks(List<SuggestedAskData> suggestedAsks) {
        this.suggestedAsks = suggestedAsks;
    }
}
