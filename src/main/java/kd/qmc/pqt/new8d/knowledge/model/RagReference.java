/*
 * One reference retrieved from a knowledge base and shown to the user or passed to a model: id,
 * title, content, relevance score, document id and type, jump link, page number and the raw source
 * info JSON, plus industry and problem type. The score is a boxed Double and may be null, so callers
 * that compare scores must have one set. Plain accessors only.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;

/**
 * RAG 检索参考资料
 */
public class RagReference implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 参考ID
     */
    private String id;

    /**
     * 标题
     */
    private String title;

    /**
     * 内容
     */
    private String content;

    /**
     * 相关度分数
     */
    private Double score;

    /**
     * 文档ID
     */
    private String documentId;

    /**
     * 文档类型
     */
    private String docType;

    /**
     * 跳转链接
     */
    private String jumpLink;

    /**
     * 页码
     */
    private Integer pageNumber;

    /**
     * 原始来源信息（JSON）
     */
    private String sourceInfo;

    /**
     * 行业
     */
    private String industry;

    /**
     * 问题类型
     */
    private String problemType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getJumpLink() {
        return jumpLink;
    }

    public void setJumpLink(String jumpLink) {
        this.jumpLink = jumpLink;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getProblemType() {
        return problemType;
    }

    public void setProblemType(String problemType) {
        this.problemType = problemType;
    }
}
