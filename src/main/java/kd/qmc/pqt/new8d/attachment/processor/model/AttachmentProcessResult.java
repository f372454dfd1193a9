/*
 * Summarizes attachment processing for one question: an overall Status, the original query, the
 * per-attachment items, an optional error and the query enlarged with extracted attachment text.
 * The success and partial factories store the items and then build the enhanced query from those
 * whose status counts as success. The skipped, failed and timeout factories pass the original
 * query through unchanged. calculateOverallStatus derives the status from items added through
 * addItem but does not rebuild enhancedQuery, so callers that need updated text also call
 * buildEnhancedQuery.
 */
package kd.qmc.pqt.new8d.attachment.processor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件处理结果
 *
 * 包含处理状态和增强后的提问内容。
 */
public class AttachmentProcessResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 处理状态 */
    public enum Status {
        /** 成功处理所有附件 */
        SUCCESS,
        /** 部分成功（某些附件失败） */
        PARTIAL,
        /** 处理失败 */
        FAILED,
        /** 处理超时 */
        TIMEOUT,
        /** 跳过处理 */
        SKIPPED
    }

    /** 处理状态 */
    private Status status;

    /** 增强后的提问内容（原始内容 + 附件信息） */
    private String enhancedQuery;

    /** 原始提问内容 */
    private String originalQuery;

    /** 错误信息 */
    private String errorMessage;

    /** 处理的附件项列表 */
    private List<AttachmentProcessItem> items;

    /** 处理上下文 */
    private AttachmentContext context;

    // ========== 构造方法 ==========

    public AttachmentProcessResult() {
        // Starts with an empty list so addItem and the stream queries work without a null check,
        // although setItems can still put null back.
        this.items = new ArrayList<>();
    }

    /**
     * 静态工厂方法 - 跳过处理
     */
    public static AttachmentProcessResult skipped(String originalQuery) {
        AttachmentProcessResult result = new AttachmentProcessResult();
        result.setStatus(Status.SKIPPED);
        result.setOriginalQuery(originalQuery);
        // The enhanced query equals the original because nothing was taken from attachments;
        // failed and timeout do the same.
        result.setEnhancedQuery(originalQuery);
        return result;
    }

    /**
     * 静态工厂方法 - 成功
     */
    public static AttachmentProcessResult success(String originalQuery, List<AttachmentProcessItem> items) {
        AttachmentProcessResult result = new AttachmentProcessResult();
        result.setStatus(Status.SUCCESS);
        result.setOriginalQuery(originalQuery);
        result.setItems(items);
        // Items must be set before this call because buildEnhancedQuery reads them through
        // getSuccessfulItems.
        result.buildEnhancedQuery();
        return result;
    }

    /**
     * 静态工厂方法 - 部分成功
     */
    public static AttachmentProcessResult partial(String originalQuery, List<AttachmentProcessItem> items, String errorMessage) {
        AttachmentProcessResult result = new AttachmentProcessResult();
        result.setStatus(Status.PARTIAL);
        result.setOriginalQuery(originalQuery);
        result.setItems(items);
        result.setErrorMessage(errorMessage);
        // The error message does not enter the enhanced text; only the text of successful items is
        // added.
        result.buildEnhancedQuery();
        return result;
    }

    /**
     * 静态工厂方法 - 失败
     */
    public static AttachmentProcessResult failed(String originalQuery, String errorMessage) {
        AttachmentProcessResult result = new AttachmentProcessResult();
        result.setStatus(Status.FAILED);
        result.setOriginalQuery(originalQuery);
        result.setEnhancedQuery(originalQuery);
        result.setErrorMessage(errorMessage);
        return result;
    }

    /**
     * 静态工厂方法 - 超时
     */
    public static AttachmentProcessResult timeout(String originalQuery) {
        AttachmentProcessResult result = new AttachmentProcessResult();
        result.setStatus(Status.TIMEOUT);
        result.setOriginalQuery(originalQuery);
        result.setEnhancedQuery(originalQuery);
        result.setErrorMessage(ResManager.loadKDString("附件处理超时", "AttachmentProcessResult_0", "qmc-pqt-8dcore"));
        return result;
    }

    // ========== 判断方法 ==========

    /**
     * 是否需要用户确认
     */
    public boolean needUserConfirm() {
        // Looks only at the overall status, not at the individual items.
        return status == Status.FAILED || status == Status.TIMEOUT;
    }

    /**
     * 是否有部分内容
     */
    public boolean hasPartialContent() {
        return status == Status.PARTIAL;
    }

    /**
     * 是否有处理过的附件
     */
    public boolean hasProcessedAttachments() {
        return items != null && !items.isEmpty();
    }

    /**
     * 获取成功处理的附件项
     */
    public List<AttachmentProcessItem> getSuccessfulItems() {
        // A null list, possible after setItems(null), yields an empty list.
        if (items == null) {
            return new ArrayList<>();
        }
        return items.stream()
                .filter(AttachmentProcessItem::isSuccess)
                .collect(Collectors.toList());
    }

    /**
     * 获取失败的附件项
     */
    public List<AttachmentProcessItem> getFailedItems() {
        if (items == null) {
            return new ArrayList<>();
        }
        return items.stream()
                .filter(AttachmentProcessItem::needUserConfirm)
                .collect(Collectors.toList());
    }

    // ========== 内部方法 ==========

    /**
     * 构建增强后的提问内容
     */
    public void buildEnhancedQuery() {
        StringBuilder sb = new StringBuilder();

        // 原始内容
        if (originalQuery != null && !originalQuery.trim().isEmpty()) {
            sb.append(originalQuery);
        }

        // 成功处理的附件内容
        List<AttachmentProcessItem> successItems = getSuccessfulItems();
        // The header is added whenever at least one item is SUCCESS or PARTIAL, even if none of
        // them has non-blank text, in which case the header stands alone.
        if (!successItems.isEmpty()) {
            sb.append("\n").append(ResManager.loadKDString("【附件内容】", "AttachmentProcessResult_1", "qmc-pqt-8dcore")).append("\n");
            for (AttachmentProcessItem item : successItems) {
                if (item.hasExtractedContent()) {
                    // For original "Why?" and one success item a.pdf with text "X", the result is
                    // "Why?", a newline, the localized header, a newline, "--- a.pdf ---", a
                    // newline, "X" and a final newline.
                    sb.append("--- ").append(item.getAttachmentName()).append(" ---\n");
                    sb.append(item.getExtractedText()).append("\n");
                }
            }
        }

        // Overwrites any enhancedQuery set earlier, including one passed to setEnhancedQuery.
        this.enhancedQuery = sb.toString();
    }

    /**
     * 添加处理项
     */
    public void addItem(AttachmentProcessItem item) {
        if (this.items == null) {
            // Recreates the list if setItems had set it to null.
            this.items = new ArrayList<>();
        }
        this.items.add(item);
    }

    /**
     * 计算整体状态
     */
    public void calculateOverallStatus() {
        if (items == null || items.isEmpty()) {
            // No items means SKIPPED, whatever status was set before.
            this.status = Status.SKIPPED;
            return;
        }

        int successCount = 0;
        int failedCount = 0;

        // SKIPPED items and items with a null status fall into neither counter.
        for (AttachmentProcessItem item : items) {
            if (item.isSuccess()) {
                successCount++;
            } else if (item.needUserConfirm()) {
                failedCount++;
            }
        }

        // Worked cases: 2 FAILED out of 2 gives FAILED, 1 TIMEOUT among 3 gives PARTIAL, and no
        // FAILED or TIMEOUT item gives SUCCESS, even when every item is SKIPPED.
        if (failedCount == items.size()) {
            this.status = Status.FAILED;
        } else if (failedCount > 0) {
            this.status = Status.PARTIAL;
        } else {
            this.status = Status.SUCCESS;
        }
    }

    /**
     * 获取附件数量
     */
    public int getAttachmentCount() {
        return items != null ? items.size() : 0;
    }

    // ========== Getters/Setters ==========

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getEnhancedQuery() {
        return enhancedQuery;
    }

    public void setEnhancedQuery(String enhancedQuery) {
        this.enhancedQuery = enhancedQuery;
    }

    public String getOriginalQuery() {
        return originalQuery;
    }

    public void setOriginalQuery(String originalQuery) {
        this.originalQuery = originalQuery;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<AttachmentProcessItem> getItems() {
        return items;
    }

    public void setItems(List<AttachmentProcessItem> items) {
        // Stores the list itself, so the caller's later changes to it show up here.
        this.items = items;
    }

    public AttachmentContext getContext() {
        return context;
    }

    public void setContext(AttachmentContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "AttachmentProcessResult{" +
               "status=" + status +
               ", attachmentCount=" + getAttachmentCount() +
               ", hasEnhancedQuery=" + (enhancedQuery != null && !enhancedQuery.isEmpty()) +
               '}';
    }
}
