/*
 * Statistics of one knowledge base: dataset id and name, document, word and hit counts, and the
 * number of related apps, which is kept as text exactly as the backend sends it. A default instance
 * has every field null.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;

/**
 * 知识库统计信息
 */
public class KnowledgeStatsDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 知识库（数据集）ID
     */
    private String datasetId;

    /**
     * 知识库名称
     */
    private String name;

    /**
     * 文档数
     */
    private Integer documentCount;

    /**
     * 字数
     */
    private Integer wordCount;

    /**
     * 命中次数
     */
    private Integer hitCount;

    /**
     * 关联应用数
     */
    private String relatedAppCount;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(Integer documentCount) {
        this.documentCount = documentCount;
    }

    public Integer getWordCount() {
        return wordCount;
    }

    public void setWordCount(Integer wordCount) {
        this.wordCount = wordCount;
    }

    public Integer getHitCount() {
        return hitCount;
    }

    public void setHitCount(Integer hitCount) {
        this.hitCount = hitCount;
    }

    public String getRelatedAppCount() {
        return relatedAppCount;
    }

    public void setRelatedAppCount(String relatedAppCount) {
        this.relatedAppCount = relatedAppCount;
    }
}
