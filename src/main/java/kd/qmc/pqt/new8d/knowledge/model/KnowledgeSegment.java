/*
 * One chunk of a knowledge base document: its id, text, position within the document, the
 * document's id and name, and keywords. The position is boxed and may be null; readers that sort by
 * it unbox it.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;
import java.util.List;

/**
 * 知识库文档分段
 */
public class KnowledgeSegment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 分段ID
     */
    private String segmentId;

    /**
     * 分段内容
     */
    private String content;

    /**
     * 分段在文档中的位置
     */
    private Integer position;

    /**
     * 文档ID
     */
    private String documentId;

    /**
     * 文档名称
     */
    private String documentName;

    /**
     * 关键词
     */
    private List<String> keywords;

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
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

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }
}
