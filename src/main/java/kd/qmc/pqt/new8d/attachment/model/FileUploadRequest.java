/*
 * Input of an upload to the 8D file store: the file name and size and the content, given either
 * directly as a stream or as a platform temp-file URL to read it from. inferFileType derives the
 * stored file type from the name. The stream is transient: it is content in flight and is neither
 * Java-serialised nor written to JSON.
 */
package kd.qmc.pqt.new8d.attachment.model;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * 文件上传请求
 * 
 */
public class FileUploadRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 无扩展名时的默认文件类型（与 AttachmentService 覆盖上传时的取值一致）
     */
    private static final String DEFAULT_FILE_TYPE = "png";

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件大小（字节），为空或0时不校验大小
     */
    private Long fileSize;

    /**
     * 文件内容（优先使用）
     */
    private transient InputStream inputStream;

    /**
     * 平台临时文件地址（无文件内容时从此处读取）
     */
    private String tempFileUrl;

    // ==================== Getter和Setter方法 ====================

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getTempFileUrl() {
        return tempFileUrl;
    }

    public void setTempFileUrl(String tempFileUrl) {
        this.tempFileUrl = tempFileUrl;
    }

    /**
     * 根据文件名推断文件类型
     * <p>
     * The text after the last dot, lower-cased: "Report.PDF" gives "pdf" and "a.tar.gz" gives
     * "gz". A null name, a name without a dot or one ending in a dot gives "png", the same default
     * AttachmentService uses when it replaces a file's content.
     * </p>
     *
     * @return 文件类型（小写扩展名，不含点）
     */
    public String inferFileType() {
        if (fileName == null) {
            return DEFAULT_FILE_TYPE;
        }
        String name = fileName.trim();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return DEFAULT_FILE_TYPE;
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
