/*
 * Describes one document of a knowledge base as returned by the backend: id, name, word and hit
 * counts, indexing status, creation timestamp as the backend sends it, batch id, enable flag and
 * data source type. Counts and flags are boxed, so a value the backend left out stays null.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;

/**
 * 知识库文档信息
 */
public class KnowledgeDocumentDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 文档ID
     */
    private String id;

    /**
     * 文档名称
     */
    private String name;

    /**
     * 字数
     */
    private Integer wordCount;

    /**
     * 命中次数
     */
    private Integer hitCount;

    /**
     * 索引状态
     */
    private String indexingStatus;

    /**
     * 创建时间（时间戳）
     */
    private Long createdAt;

    /**
     * 上传批次ID
     */
    private String batchId;

    /**
     * 是否启用
     */
    private Boolean enabled;

    /**
     * 数据来源类型
     */
    private String dataSourceType;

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

    public String getIndexingStatus() {
        return indexingStatus;
    }

    public void setIndexingStatus(String indexingStatus) {
        this.indexingStatus = indexingStatus;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
}
