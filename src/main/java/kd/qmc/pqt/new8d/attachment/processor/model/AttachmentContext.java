/*
 * Tracks one message's attachments: the ID list, the metadata loaded from those IDs, and per-file
 * results with a parallel status-string map, both keyed by file ID. The usual order is to
 * construct with IDs, call fetchMetadata to fill attachments, and record results through addResult
 * or useMetadataOnly. The context is then queried for extracted text, successful or
 * still-unprocessed attachments, failed IDs or a confirmation prompt. addResult keeps resultMap
 * and processingStatus in step, while setStatus and the raw map getters change only one of them.
 */
package kd.qmc.pqt.new8d.attachment.processor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;

/**
 * 附件处理上下文
 *
 * 存储单条消息的所有附件 ID，以及各附件的处理结果、状态。
 */
public class AttachmentContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(AttachmentContext.class);

    /** 消息附件ID */
    private List<Long> attachmentIds;

    /** 附件元数据列表 */
    private List<AttachmentInfo> attachments;

    /** 所有附件的处理结果（Key=fileId） */
    private Map<Long, AttachmentProcessItem> resultMap;

    /** 处理状态Map（Key=fileId） */
    private Map<Long, String> processingStatus;

    // ========== 构造方法 ==========

    public AttachmentContext() {
        // Both maps start empty so lookups and stream queries work before any result is added;
        // attachmentIds and attachments stay null here.
        this.resultMap = new HashMap<>();
        this.processingStatus = new HashMap<>();
    }

    public AttachmentContext(List<Long> attachmentIds) {
        this();
        this.attachmentIds = attachmentIds;
    }

    // ========== 基础判断 ==========

    /**
     * 是否有附件
     */
    public boolean hasAttachments() {
        return attachmentIds != null && !attachmentIds.isEmpty();
    }

    /**
     * 获取附件数量
     */
    public int getAttachmentCount() {
        return attachmentIds != null ? attachmentIds.size() : 0;
    }

    // ========== 状态管理 ==========

    /**
     * 获取附件处理状态
     */
    public String getStatus(Long fileId) {
        return processingStatus.get(fileId);
    }

    /**
     * 设置附件处理状态
     */
    public void setStatus(Long fileId, String status) {
        processingStatus.put(fileId, status);
    }

    /**
     * 添加处理结果
     */
    public void addResult(AttachmentProcessItem item) {
        // Items without a file ID are dropped silently because they cannot be used as a map key.
        if (item == null || item.getFileId() == null) {
            return;
        }
        resultMap.put(item.getFileId(), item);
        // Mirrors the enum into the status map, so Status.PARTIAL becomes "partial"; the item's
        // status must be non-null at this point.
        processingStatus.put(item.getFileId(), item.getStatus().name().toLowerCase());
    }

    /**
     * 批量添加处理结果
     */
    public void addResults(List<AttachmentProcessItem> items) {
        if (items == null) {
            return;
        }
        for (AttachmentProcessItem item : items) {
            addResult(item);
        }
    }

    /**
     * 获取处理结果
     */
    public AttachmentProcessItem getResult(Long fileId) {
        return resultMap.get(fileId);
    }

    /**
     * 获取所有处理结果
     */
    public List<AttachmentProcessItem> getResults() {
        // Returns a fresh list, so callers can change it without touching resultMap; the order
        // follows HashMap iteration.
        return new ArrayList<>(resultMap.values());
    }

    // ========== 状态判断 ==========

    /**
     * 是否有成功提取的内容
     */
    public boolean hasProcessedContent() {
        return resultMap.values().stream().anyMatch(AttachmentProcessItem::hasExtractedContent);
    }

    /**
     * 是否有处理中的附件
     */
    public boolean hasProcessing() {
        // No item status lowercases to "processing", so addResult never writes it and this is true
        // only after setStatus stored that exact string.
        return processingStatus.values().stream()
                .anyMatch(s -> "processing".equals(s));
    }

    /**
     * 获取提取的全部内容（合并所有有内容的附件）
     */
    public String getExtractedContent() {
        StringBuilder sb = new StringBuilder();
        // Blocks come out in HashMap order rather than attachmentIds order, and each is a "---
        // name ---" line, the text and a blank line. Items with null or whitespace-only text are
        // left out, so the result is an empty string when none have content.
        for (AttachmentProcessItem item : resultMap.values()) {
            if (item.hasExtractedContent()) {
                sb.append("--- ").append(item.getAttachmentName()).append(" ---\n");
                sb.append(item.getExtractedText()).append("\n\n");
            }
        }
        return sb.toString();
    }

    /**
     * 获取成功的附件列表
     */
    public List<AttachmentInfo> getSuccessfulAttachments() {
        if (attachments == null) {
            return new ArrayList<>();
        }
        return attachments.stream()
                .filter(att -> {
                    // Keeps metadata order and admits an attachment only when its recorded result
                    // is SUCCESS or PARTIAL; an attachment with no result is excluded.
                    AttachmentProcessItem item = resultMap.get(att.getId());
                    return item != null && item.isSuccess();
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取失败的附件ID列表（需要用户确认）
     */
    public List<Long> getFailedAttachmentIds() {
        // Collects IDs whose item is FAILED or TIMEOUT; successful and SKIPPED items are left out.
        return resultMap.entrySet().stream()
                .filter(e -> e.getValue().needUserConfirm())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * 获取需要处理但未处理的附件
     */
    public List<AttachmentInfo> getNeedProcessAttachments() {
        if (attachments == null) {
            return new ArrayList<>();
        }
        return attachments.stream()
                .filter(att -> {
                    // An attachment still needs work when it has no result yet or was only marked
                    // SKIPPED, for example by useMetadataOnly.
                    AttachmentProcessItem item = resultMap.get(att.getId());
                    return item == null || item.getStatus() == AttachmentProcessItem.Status.SKIPPED;
                })
                .collect(Collectors.toList());
    }

    // ========== 元数据管理 ==========

    /**
     * 加载附件元数据
     */
    public void fetchMetadata() {
        // With no IDs, attachments is left as it was, possibly null.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        try {
            this.attachments = MessageContentBuilder.getAttachmentInfos(attachmentIds);
            logger.info("Fetched metadata for {} attachments", this.attachments.size());
        } catch (Exception e) {
            logger.error("Failed to fetch attachment metadata", e);
            // On any failure the list becomes empty rather than null, so later queries treat the
            // message as having no metadata.
            this.attachments = new ArrayList<>();
        }
    }

    /**
     * 仅使用元数据，将所有附件标记为跳过
     */
    public void useMetadataOnly() {
        // Does nothing before metadata is loaded. Each attachment gets a SKIPPED item carrying its
        // metadata, so getAttachmentName returns the real name and the status map reads "skipped".
        if (attachments != null) {
            for (AttachmentInfo att : attachments) {
                AttachmentProcessItem item = AttachmentProcessItem.skipped(att.getId());
                item.setAttachmentInfo(att);
                addResult(item);
            }
        }
    }

    /**
     * 生成确认消息
     */
    public String buildConfirmMessage() {
        List<Long> failedIds = getFailedAttachmentIds();
        if (failedIds.isEmpty()) {
            // Returns null, not an empty string, when nothing is FAILED or TIMEOUT.
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("附件处理遇到问题：", "AttachmentContext_0", "qmc-pqt-8dcore"));
        for (Long id : failedIds) {
            AttachmentProcessItem item = resultMap.get(id);
            if (item != null) {
                // Each failed file adds a line with its name, or its ID when no metadata is
                // attached, plus the error text when one is present.
                sb.append("\n- ").append(item.getAttachmentName());
                if (item.getErrorMessage() != null) {
                    sb.append("：").append(item.getErrorMessage());
                }
            }
        }
        sb.append("\n\n").append(ResManager.loadKDString("您可以选择：1. 直接继续（忽略附件），2. 重新上传附件", "AttachmentContext_1", "qmc-pqt-8dcore"));

        return sb.toString();
    }

    // ========== Getters/Setters ==========

    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }

    public void setAttachmentIds(List<Long> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    public Map<Long, AttachmentProcessItem> getResultMap() {
        // Returns the live map; putting into it directly skips the status mirroring done by
        // addResult.
        return resultMap;
    }

    public void setResultMap(Map<Long, AttachmentProcessItem> resultMap) {
        // Stores the given map itself, so the caller's later changes to it show up here.
        this.resultMap = resultMap;
    }

    public Map<Long, String> getProcessingStatus() {
        return processingStatus;
    }

    public void setProcessingStatus(Map<Long, String> processingStatus) {
        this.processingStatus = processingStatus;
    }

    @Override
    public String toString() {
        return "AttachmentContext{" +
               "attachmentCount=" + getAttachmentCount() +
               ", processedCount=" + resultMap.size() +
               ", hasProcessedContent=" + hasProcessedContent() +
               '}';
    }
}
