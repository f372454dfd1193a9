/*
 * One page of knowledge base documents with its paging counters. The document list starts empty,
 * so a default instance, as returned on errors or by backends without listing, reads as an empty
 * page; the counters stay null until set.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 知识库文档分页结果
 */
public class KnowledgeDocumentPageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 文档列表
     */
    private List<KnowledgeDocumentDTO> documents = new ArrayList<>();

    /**
     * 总数
     */
    private Integer total;

    /**
     * 当前页
     */
    private Integer page;

    /**
     * 每页条数
     */
    private Integer limit;

    /**
     * 是否还有更多
     */
    private Boolean hasMore;

    public List<KnowledgeDocumentDTO> getDocuments() {
        return documents;
    }

    public void setDocuments(List<KnowledgeDocumentDTO> documents) {
        this.documents = documents;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }
}
