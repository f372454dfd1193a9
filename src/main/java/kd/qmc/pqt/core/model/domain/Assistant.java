/*
 * Holds the configuration of one GAI assistant as plain fields: id, name, picture, introduction,
 * opening speech, persona, type, enable flag and the id of its prompt. Ids are Long, the rest are
 * strings, all null until set.
 */
package kd.qmc.pqt.core.model.domain;

import java.io.Serializable;

/**
 * @Description 【GAI门户】助手信息
 */
public class Assistant implements Serializable {
    private static final long serialVersionUID = 4389163177911812060L;

    //助手id
    private Long id;

    //助手名称
    private String name;

    //助手头像
    private String picture;

    //助手介绍
    private String introduce;

    //开场白
    private String openingSpeech;

    //人设
    private String persona;

    //助手类型
    private String type;

    //是否启用
    private String enable;

    //提示词id
    private Long promptId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Long getPromptId() {
        return promptId;
    }

    public void setPromptId(Long promptId) {
        this.promptId = promptId;
    }
}
