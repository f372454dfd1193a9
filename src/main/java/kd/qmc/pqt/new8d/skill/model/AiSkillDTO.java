/*
 * One 8D AI skill as listed to the front end: id, name and description, whether files and voice
 * are supported, the accepted file types, and the recommended questions. The question list starts
 * as an empty ArrayList and is returned live, so callers add questions straight into it; the other
 * fields stay null or false until set.
 */
package kd.qmc.pqt.new8d.skill.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * AI技能信息
 */
public class AiSkillDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 技能ID
     */
    private String id;

    /**
     * 技能名称
     */
    private String name;

    /**
     * 技能描述
     */
    private String description;

    /**
     * 是否支持上传文件
     */
    private boolean supportFile;

    /**
     * 是否支持语音
     */
    private boolean supportVoice;

    /**
     * 可接受的文件类型
     */
    private List<String> acceptFileTypes;

    /**
     * 推荐问题
     */
    private List<String> recommendedQuestions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSupportFile() {
        return supportFile;
    }

    public void setSupportFile(boolean supportFile) {
        this.supportFile = supportFile;
    }

    public boolean isSupportVoice() {
        return supportVoice;
    }

    public void setSupportVoice(boolean supportVoice) {
        this.supportVoice = supportVoice;
    }

    public List<String> getAcceptFileTypes() {
        return acceptFileTypes;
    }

    public void setAcceptFileTypes(List<String> acceptFileTypes) {
        this.acceptFileTypes = acceptFileTypes;
    }

    public List<String> getRecommendedQuestions() {
        return recommendedQuestions;
    }

    public void setRecommendedQuestions(List<String> recommendedQuestions) {
        this.recommendedQuestions = recommendedQuestions;
    }
}
