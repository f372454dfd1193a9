/*
 * Holds the outcome of processing one attachment: its file ID, optional metadata, a Status,
 * extracted text, an optional summary, error text, elapsed time and processor name. The static
 * factories set the status together with its matching fields. The query methods classify an item
 * for AttachmentContext and AttachmentProcessResult: SUCCESS and PARTIAL count as success, FAILED
 * and TIMEOUT need user confirmation, and SKIPPED belongs to neither group.
 */
package kd.qmc.pqt.new8d.attachment.processor.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;

/**
 * 单个附件处理结果
 *
 * 包含附件的 ID、元数据、提取的文本内容、摘要、处理状态等信息。
 */
public class AttachmentProcessItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 附件文件ID */
    private Long fileId;

    /** 附件元数据信息 */
    private AttachmentInfo attachmentInfo;

    /** 处理状态 */
    private Status status;

    /** 提取的文本内容 */
    private String extractedText;

    /** 摘要（可选，用于简短描述） */
    private String summary;

    /** 失败或部分成功时的错误信息 */
    private String errorMessage;

    /** 处理耗时（毫秒） */
    private long processingTimeMs;

    /** 处理器名称 */
    private String processorName;

    /**
     * 处理状态枚举
     */
    public enum Status {
        /** 处理成功 */
        SUCCESS,
        /** 处理失败 */
        FAILED,
        /** 处理超时 */
        TIMEOUT,
        /** 跳过处理 */
        SKIPPED,
        /** 部分成功 */
        PARTIAL
    }

    // ========== 构造方法 ==========

    public AttachmentProcessItem() {
    }

    public AttachmentProcessItem(Long fileId) {
        // Leaves status null, so an item built this way must get a status before it is passed to
        // AttachmentContext.addResult.
        this.fileId = fileId;
    }

    /**
     * 静态工厂方法 - 成功
     */
    public static AttachmentProcessItem success(Long fileId, String extractedText) {
        AttachmentProcessItem item = new AttachmentProcessItem(fileId);
        item.setStatus(Status.SUCCESS);
        item.setExtractedText(extractedText);
        return item;
    }

    /**
     * 静态工厂方法 - 成功（带摘要）
     */
    public static AttachmentProcessItem success(Long fileId, String extractedText, String summary) {
        // Reuses the two-argument success factory and then only adds the summary.
        AttachmentProcessItem item = success(fileId, extractedText);
        item.setSummary(summary);
        return item;
    }

    /**
     * 静态工厂方法 - 失败
     */
    public static AttachmentProcessItem failed(Long fileId, String errorMessage) {
        AttachmentProcessItem item = new AttachmentProcessItem(fileId);
        item.setStatus(Status.FAILED);
        item.setErrorMessage(errorMessage);
        return item;
    }

    /**
     * 静态工厂方法 - 超时
     */
    public static AttachmentProcessItem timeout(Long fileId) {
        AttachmentProcessItem item = new AttachmentProcessItem(fileId);
        item.setStatus(Status.TIMEOUT);
        // The error text is a localized resource string loaded when the item is created, so
        // buildConfirmMessage shows it like any other error.
        item.setErrorMessage(ResManager.loadKDString("处理超时", "AttachmentProcessItem_0", "qmc-pqt-8dcore"));
        return item;
    }

    /**
     * 静态工厂方法 - 跳过
     */
    public static AttachmentProcessItem skipped(Long fileId) {
        AttachmentProcessItem item = new AttachmentProcessItem(fileId);
        // No text or error is set; useMetadataOnly attaches the metadata afterwards.
        item.setStatus(Status.SKIPPED);
        return item;
    }

    /**
     * 静态工厂方法 - 部分成功
     */
    public static AttachmentProcessItem partial(Long fileId, String extractedText, String errorMessage) {
        AttachmentProcessItem item = new AttachmentProcessItem(fileId);
        // PARTIAL carries both text and an error message, and isSuccess treats it as success, so
        // its text still reaches the enhanced query.
        item.setStatus(Status.PARTIAL);
        item.setExtractedText(extractedText);
        item.setErrorMessage(errorMessage);
        return item;
    }

    // ========== 判断方法 ==========

    /**
     * 是否成功处理
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS || status == Status.PARTIAL;
    }

    /**
     * 是否需要用户确认
     */
    public boolean needUserConfirm() {
        // Disjoint from isSuccess; an item that is SKIPPED or has a null status is in neither
        // group.
        return status == Status.FAILED || status == Status.TIMEOUT;
    }

    /**
     * 是否有提取的内容
     */
    public boolean hasExtractedContent() {
        // Text made only of whitespace counts as no content, so "  \n" gives false.
        return extractedText != null && !extractedText.trim().isEmpty();
    }

    /**
     * 获取附件名称（便捷方法）
     */
    public String getAttachmentName() {
        // Falls back to the file ID as text, so ID 42 gives "42", and a missing ID as well gives
        // "null".
        return attachmentInfo != null ? attachmentInfo.getName() : String.valueOf(fileId);
    }

    /**
     * 获取附件类型（便捷方法）
     */
    public String getAttachmentType() {
        // Returns the literal "unknown" when no metadata is attached.
        return attachmentInfo != null ? attachmentInfo.getType() : "unknown";
    }

    // ========== Getters/Setters ==========

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public AttachmentInfo getAttachmentInfo() {
        return attachmentInfo;
    }

    public void setAttachmentInfo(AttachmentInfo attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getExtractedText() {
        return extractedText;
    }

    public void setExtractedText(String extractedText) {
        this.extractedText = extractedText;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getProcessingTimeMs() {
        return processingTimeMs;
    }

    public void setProcessingTimeMs(long processingTimeMs) {
        this.processingTimeMs = processingTimeMs;
    }

    public String getProcessorName() {
        return processorName;
    }

    public void setProcessorName(String processorName) {
        this.processorName = processorName;
    }

    @Override
    public String toString() {
        return "AttachmentProcessItem{" +
               "fileId=" + fileId +
               ", status=" + status +
               ", hasExtractedText=" + hasExtractedContent() +
               ", processingTimeMs=" + processingTimeMs +
               '}';
    }
}
