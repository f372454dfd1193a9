/*
 * Serializable paging request for chat messages: the requesting user, an optional search key, a
 * page size and a scroll cursor. There is no validation; the reader decides what -1 or a null
 * cursor mean.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.Serializable;

/**
 * @Description 分页查询参数
 */
public class PageQuery implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -3222325835452213504L;
    /**
     * Primitive, so an unset user reads as 0.
     */
    private long userId;//查询用户id
    private String searchKey;//搜索关键字
    /**
     * -1 means no limit; any other value is the number of rows per page.
     */
    private int pageSize;//每页条数
    /**
     * The spelling lasId (last id) is kept as the bean property name. It is the id of the last
     * row of the previous page; null or a non-positive value starts from the newest row.
     */
    private Long lasId;//上一页最后一条记录id

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Long getLasId() {
        return lasId;
    }

    public void setLasId(Long lasId) {
        this.lasId = lasId;
    }
}
