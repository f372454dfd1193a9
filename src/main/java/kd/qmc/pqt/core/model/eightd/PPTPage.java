/*
 * One page of a D-step in the report: title, subtitle, summary text, images and tables, and an
 * optional order naming the items "summary", "images" and "tables" in the sequence they are
 * rendered. Every field stays null until set; readers fall back to a default order.
 */
package kd.qmc.pqt.core.model.eightd;

import java.io.Serializable;
import java.util.List;

/**
 * @Description PPT页面
 */
public class PPTPage implements Serializable {
    private static final long serialVersionUID = 1389092465360676567L;
    private String title;//标题
    private String subTitle;//副标题
    private String summary;//摘要
    private List<String> order;//内容顺序
    private List<PPTImage> images;//图片
    private List<PPTTables> tables;//表格

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getOrder() {
        return order;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    public List<PPTImage> getImages() {
        return images;
    }

    public void setImages(List<PPTImage> images) {
        this.images = images;
    }

    public List<PPTTables> getTables() {
        return tables;
    }

    public void setTables(List<PPTTables> tables) {
        this.tables = tables;
    }
}
