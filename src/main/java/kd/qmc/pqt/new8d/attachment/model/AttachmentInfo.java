/*
 * Describes one attachment of a chat message: the file record id, name, type and size, a coarse
 * category, the file and preview addresses, its position in the message text, the upload intent,
 * its place in the 8D structure and how it is shown in the archived report. It is written to and
 * read from JSON with fastjson as part of MessageContent, so the property names are the JSON keys.
 * isImage is derived from the category and is not written to JSON.
 */
package kd.qmc.pqt.new8d.attachment.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 附件信息
 * 消息中的单个附件，包含在文本中的位置、意图、8D位置和报告配置
 * 
 */
public class AttachmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 图片分类
     */
    private static final String CATEGORY_IMAGE = "image";

    /**
     * 文件记录ID（pqt_new8d_file）
     */
    private Long id;

    /**
     * 文件名
     */
    private String name;

    /**
     * 文件类型（扩展名或MIME类型）
     */
    private String type;

    /**
     * 文件分类：image / document / data / media / other
     */
    private String category;

    /**
     * 文件访问地址
     */
    private String url;

    /**
     * 缩略图（预览）地址
     */
    private String thumbnailUrl;

    /**
     * 文件大小（字节）
     */
    private Long size;

    /**
     * 在文本中的插入位置
     * 为空时按0排序
     */
    private Integer position;

    /**
     * 上传意图
     */
    private IntentType intent;

    /**
     * 在8D模型中的位置
     */
    private Location location;

    /**
     * 报告显示配置
     */
    private ReportConfig reportConfig;

    // ==================== Getter和Setter方法 ====================

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public IntentType getIntent() {
        return intent;
    }

    public void setIntent(IntentType intent) {
        this.intent = intent;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    /**
     * 是否为图片
     * <p>
     * True only when the category is exactly "image", as set from the file type when the
     * attachment is built; an attachment without a category counts as a non-image. Not written to
     * JSON, so it adds no "image" key.
     * </p>
     *
     * @return true-图片
     */
    @JSONField(serialize = false)
    public boolean isImage() {
        return CATEGORY_IMAGE.equals(category);
    }
}
