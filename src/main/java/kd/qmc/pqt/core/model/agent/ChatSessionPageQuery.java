/*
 * Paging request for the session list. It reuses the search key, page size and cursor of
 * PageQuery and adds a tag list; the inherited userId is not read for sessions, whose user comes
 * from the request context.
 */
package kd.qmc.pqt.core.model.agent;

import java.util.List;

/**
 * @Description 会话分页查询参数
 */
public class ChatSessionPageQuery extends PageQuery {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = 260882974990363319L;
    /**
     * A null or empty list applies no tag filter.
     */
    private List<String> tagList;//标签列表

    public List<String> getTagList() {
        return tagList;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }
}
