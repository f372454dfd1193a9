/*
 * Outcome of an upload to the 8D file store: whether it succeeded, the new record's id and number,
 * the file name, type, size and full URL, or an error message. failure builds a result that holds
 * only the message, with success false.
 */
package kd.qmc.pqt.new8d.attachment.model;

import java.io.Serializable;

/**
 * 文件上传结果
 * 
 */
public class FileUploadResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 文件记录ID（pqt_new8d_file）
     */
    private Long fileId;

    /**
     * 文件编码
     */
    private String fileNumber;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 文件大小（字节）
     */
    private Long fileSize;

    /**
     * 文件完整访问地址
     */
    private String fileUrl;

    /**
     * 失败原因
     */
    private String errorMessage;

    /**
     * 构建失败结果
     *
     * @param errorMessage 失败原因
     * @return 上传结果（success=false）
     */
    public static FileUploadResult failure(String errorMessage) {
        FileUploadResult result = new FileUploadResult();
        result.setSuccess(false);
        result.setErrorMessage(errorMessage);
        return result;
    }

    // ==================== Getter和Setter方法 ====================

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
