/*
 * One suggested question of a process skill: the entry row id, the question text and the ids of
 * the files that go with it, all kept as strings exactly as given.
 */
package kd.qmc.pqt.core.model.domain;

import java.io.Serializable;

/**
 * @Description 推荐问题
 */
public class SuggestedAskData implements Serializable {
    private static final long serialVersionUID = -7018678162884957133L;

    private String id;//分录id

    private String question;//问题

    private String fileIds;//关联文件id

    public SuggestedAskData() {
    }

    public SuggestedAskData(String id, String question, String fileIds) {
        this.id = id;
        this.question = question;
        this.fileIds = fileIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }
}
