/*
 * Describes one file of the GAI file store: its record id and number, name, size and type, the
 * stored, real and preview addresses, the creation time, where it came from and what it is for,
 * and optionally the content to upload as a stream. Plain accessors only. The stream is transient:
 * it is content in flight, not part of the description, so it is neither Java-serialised nor
 * written to JSON.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * @Description 文件信息
 */
public class FileInfo implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -5097576156699906112L;
    private Long id;//文件记录id
    private String number;//文件编码
    private String name;//文件名称
    private Long fileSize;//文件大小
    private String fileType;//文件类型
    /**
     * The address the file is reached by; when it is set, FileService reads the content from it
     * (or from realUrl) instead of the given stream.
     */
    private String fileUrl;//文件地址
    private String realUrl;//文件服务器真实地址
    private String previewUrl;//预览地址
    private Date createTime;//创建时间
    private String source;//来源
    private Long sourceId;//来源id
    private String purpose;//用途
    private String description;//描述
    private transient InputStream inputStream;//文件内容

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
