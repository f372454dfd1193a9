/*
 * Extends BaseAnnotation with the description of one uploaded file: its id, name, type, address,
 * size and preview address. fildId (sic) keeps its misspelt name, so the bean property is fildId;
 * callers set it to the same value as id. All fields stay null until set.
 */
package kd.qmc.pqt.core.model.agent.annotations;

import kd.qmc.pqt.core.model.agent.BaseAnnotation;

public class ImageAnnotation extends BaseAnnotation {

    private static final long serialVersionUID = 2325515412409844607L;

    private String id;

    private String fildId;

    private String name;

    private String fileType;

    private String fileUrl;

    /**
     * Size in bytes as reported by the attachment service.
     */
    private Long fileSize;

    private String previewUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFildId() {
        return fildId;
    }

    public void setFildId(String fildId) {
        this.fildId = fildId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
