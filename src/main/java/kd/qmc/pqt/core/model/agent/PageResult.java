/*
 * Generic, serializable page of results: the page content, a flag telling whether more rows
 * exist, and optional filter options. list and options stay null until set; hasMore starts false.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 分页结果
 */
public class PageResult<T> implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -2459387998653101392L;
    private List<T> list;//当前页数据
    private List<String> options;//可选项（如会话标签）
    private boolean hasMore;//是否还有更多数据

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
