/*
 * Holds how one file appears in the archived report: caption, sort order, target section, figure
 * number and item reference, each set on its own through a setter. getFullCaption joins the figure
 * number and the caption with a full-width colon. hasCaption reports whether the caption part of
 * that text is present. order defaults to 0 when never set, and nothing in this class sorts by it.
 */
package kd.qmc.pqt.new8d.attachment.model;

import java.io.Serializable;

/**
 * 报告配置
 * 文件在归档报告中的显示配置
 * 
 */
public class ReportConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * 报告中显示的说明文字
     * 例如："A级客诉 - 客户投诉照片"
     */
    private String caption;
    
    /**
     * 排序序号
     */
    private int order;
    
    /**
     * 在哪个章节显示
     * 例如："D2_问题描述"
     */
    private String displayInSection;
    
    /**
     * 图号/表号
     * 格式：图1、图2、表1、表2...
     */
    private String figureNumber;
    
    /**
     * 条目引用编号（如圈号④）
     */
    private String itemReference;
    
    // ==================== Getter和Setter方法 ====================
    
    public String getCaption() {
        return caption;
    }
    
    public void setCaption(String caption) {
        this.caption = caption;
    }
    
    public int getOrder() {
        return order;
    }
    
    public void setOrder(int order) {
        this.order = order;
    }
    
    public String getDisplayInSection() {
        return displayInSection;
    }
    
    public void setDisplayInSection(String displayInSection) {
        this.displayInSection = displayInSection;
    }
    
    public String getFigureNumber() {
        return figureNumber;
    }
    
    public void setFigureNumber(String figureNumber) {
        this.figureNumber = figureNumber;
    }
    
    public String getItemReference() {
        return itemReference;
    }

    public void setItemReference(String itemReference) {
        this.itemReference = itemReference;
    }

    // ==================== 工具方法 ====================
    
    /**
     * 获取完整的报告标题
     * 格式：图号 + 说明
     * 例如："图1：A级客诉 - 客户投诉照片"
     * 
     * @return 完整标题
     */
    public String getFullCaption() {
        StringBuilder sb = new StringBuilder();
        if (figureNumber != null && !figureNumber.isEmpty()) {
            // With only the figure number "图3" the result is "图3：" with a trailing colon. With
            // only a caption the result is the caption alone, and with neither it is the empty
            // string.
            sb.append(figureNumber).append("：");
        }
        if (caption != null && !caption.isEmpty()) {
            sb.append(caption);
        }
        return sb.toString();
    }
    
    /**
     * 是否有说明
     * @return true-有说明文字
     */
    public boolean hasCaption() {
        // This is the same null-or-empty test that getFullCaption applies to the caption part.
        return caption != null && !caption.isEmpty();
    }
    
    @Override
    public String toString() {
        // The display section and the item reference are not printed.
        return "ReportConfig{" +
               "caption='" + caption + '\'' +
               ", order=" + order +
               ", figureNumber='" + figureNumber + '\'' +
               '}';
    }
}
