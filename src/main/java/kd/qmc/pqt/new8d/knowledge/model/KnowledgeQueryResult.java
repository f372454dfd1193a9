/*
 * Result of a knowledge base retrieval: the list of hit records, which may be null when a
 * provider set none. Each Record carries one hit as returned by Dify, Bailian or the proxy: id,
 * content, title, score, document id and name, document type, jump link, page number, the raw
 * source info as a JSON string, word count and keywords. Plain accessors only.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;
import java.util.List;

/**
 * 知识库检索结果
 */
public class KnowledgeQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 检索命中记录
     */
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }

    /**
     * 检索命中记录
     */
    public static class Record implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 分段/记录ID
         */
        private String id;

        /**
         * 内容
         */
        private String content;

        /**
         * 标题
         */
        private String title;

        /**
         * 相关度分数
         */
        private Double score;

        /**
         * 文档ID
         */
        private String documentId;

        /**
         * 文档名称
         */
        private String documentName;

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
         * 原始来源信息（JSON字符串）
         */
        private String sourceInfo;

        /**
         * 字数
         */
        private Integer wordCount;

        /**
         * 关键词
         */
        private List<String> keywords;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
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

        public String getDocumentName() {
            return documentName;
        }

        public void setDocumentName(String documentName) {
            this.documentName = documentName;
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

        public Integer getWordCount() {
            return wordCount;
        }

        public void setWordCount(Integer wordCount) {
            this.wordCount = wordCount;
        }

        public List<String> getKeywords() {
            return keywords;
        }

        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
        }
    }
}
