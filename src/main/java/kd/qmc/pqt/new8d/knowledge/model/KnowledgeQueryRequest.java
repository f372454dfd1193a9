/*
 * Retrieval request for a knowledge base: the dataset to search, the question text, how many hits
 * to return and an optional minimum score. A null topK leaves the count to the provider's default
 * and a null minScore turns score filtering off.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;

/**
 * 知识库检索请求
 */
public class KnowledgeQueryRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 知识库（数据集）ID
     */
    private String datasetId;

    /**
     * 检索问题
     */
    private String question;

    /**
     * 返回条数，为空时使用默认值
     */
    private Integer topK;

    /**
     * 最低相关度分数，为空时不过滤
     */
    private Double minScore;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public Integer getTopK() {
        return topK;
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }

    public Double getMinScore() {
        return minScore;
    }

    public void setMinScore(Double minScore) {
        this.minScore = minScore;
    }
}
