/*
 * Turns a list of attachment IDs plus a user query into one AttachmentProcessResult. process
 * fetches metadata through MessageContentBuilder and splits the attachments in two: images go in
 * one batch to the ImageProcessor, and everything else goes one at a time to the processor
 * registered for its category, falling back to the default one. Results are put back into the
 * original attachment order and added to an AttachmentContext. buildResult then derives an overall
 * status and the enhanced query. The processor map is shared state, filled by the constructor and
 * registerProcessor, and readable or changeable through getProcessors.
 */
package kd.qmc.pqt.new8d.attachment.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentContext;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessResult;
import kd.qmc.pqt.new8d.utils.MessagePusher;

/**
 * Attachment Preprocessor
 *
 * Routes attachments to appropriate processors based on type and coordinates processing
 *
 */
public class AttachmentPreprocessor {
    private static final Log logger = LogFactory.getLog(AttachmentPreprocessor.class);

    /** Processor registry: category -> processor */
    private final Map<String, AttachmentProcessor> processors = new ConcurrentHashMap<>();

    /** Default processor */
    private final AttachmentProcessor defaultProcessor;

    /** Processing timeout in milliseconds */
    private long timeoutMs = 30000;

    /**
     * Constructor with default processors registered
     */
    public AttachmentPreprocessor() {
        // Add default processor
        defaultProcessor = new DefaultProcessor();
        // Order matters only for equal keys: a later registerProcessor call for "image" or
        // "document" would replace these built-ins.
        registerProcessor(defaultProcessor);

        // Register built-in processors
        registerProcessor(new ImageProcessor());
        registerProcessor(new DocumentProcessor());
    }

    /**
     * Register a custom processor
     *
     * @param processor processor to register
     */
    public void registerProcessor(AttachmentProcessor processor) {
        if (processor == null) {
            return;
        }
        // ConcurrentHashMap rejects null keys, so a processor whose getSupportedCategory returns
        // null makes this put throw NullPointerException.
        processors.put(processor.getSupportedCategory(), processor);
        logger.info("Registered processor: {} for category: {}",
                processor.getProcessorName(), processor.getSupportedCategory());
    }

    /**
     * Register multiple processors
     */
    public void registerProcessors(List<AttachmentProcessor> processorList) {
        if (processorList == null) {
            return;
        }
        for (AttachmentProcessor processor : processorList) {
            registerProcessor(processor);
        }
    }

    /**
     * Get processor for category (fallback to default)
     */
    public AttachmentProcessor getProcessor(String category) {
        // A category with no entry, such as "data" under the built-in registrations, gets the
        // DefaultProcessor, which returns a skipped item.
        return processors.getOrDefault(category, defaultProcessor);
    }

    /**
     * Process all attachments
     *
     * @param attachmentIds  attachment IDs
     * @param originalQuery   original user query
     * @param progressPusher optional message pusher for progress updates
     * @return processing result
     */
    public AttachmentProcessResult process(List<Long> attachmentIds, String originalQuery, MessagePusher progressPusher) {
        long startTime = System.currentTimeMillis();

        // Logs at most the first 50 characters of the query, and a null query logs as empty.
        logger.info("AttachmentPreprocessor starting: attachmentCount={}, originalQuery={}",
                attachmentIds != null ? attachmentIds.size() : 0,
                originalQuery != null ? originalQuery.substring(0, Math.min(50, originalQuery.length())) : "");

        // A null or empty ID list returns a skipped result before any metadata fetch or progress
        // message.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return AttachmentProcessResult.skipped(originalQuery);
        }

        try {
            // Push initial progress update
            if (progressPusher != null) {
                progressPusher.pushThinkChat(
                        ResManager.loadKDString("正在获取附件信息...", "AttachmentPreprocessor_0", "qmc-pqt-8dcore"), 0);
            }

            // Get attachment metadata
            List<AttachmentInfo> attachments = MessageContentBuilder.getAttachmentInfos(attachmentIds);

            logger.info("Fetched metadata for {} attachments", attachments.size());

            // Log category distribution
            int imageCount = 0, docCount = 0, otherCount = 0;
            // These tallies are only logged. "data" is counted with documents here, but routing
            // below looks up "data" on its own, which falls back to the DefaultProcessor.
            for (AttachmentInfo att : attachments) {
                if ("image".equals(att.getCategory())) imageCount++;
                else if ("document".equals(att.getCategory()) || "data".equals(att.getCategory())) docCount++;
                else otherCount++;
            }
            logger.info("Attachment classification: images={}, docs={}, others={}",
                    imageCount, docCount, otherCount);

            // Initialize context
            AttachmentContext context = new AttachmentContext(attachmentIds);
            // The context receives both the IDs and the fetched metadata before any processing;
            // the processed items are added to it later, in attachment order.
            context.setAttachments(attachments);

            // Log all attachment infos
            for (AttachmentInfo att : attachments) {
                logger.info("AttachmentInfo: id={}, name={}, category={}, url={}",
                        att.getId(), att.getName(), att.getCategory(), att.getUrl());
            }

            // Process in batch - group images for batch processing
            List<AttachmentProcessItem> items = new ArrayList<>(10);
            List<AttachmentInfo> imageAttachments = new ArrayList<>();
            List<Integer> imageIndexes = new ArrayList<>();
            List<AttachmentInfo> otherAttachments = new ArrayList<>();
            List<Integer> otherIndexes = new ArrayList<>();

            // Each attachment goes into exactly one list, with its position recorded in the
            // parallel index list, so its result can be written back to the same slot. Example:
            // categories [document, image, other, image] give imageIndexes [1, 3] and otherIndexes
            // [0, 2].
            for (int i = 0; i < attachments.size(); i++) {
                AttachmentInfo attachment = attachments.get(i);
                if ("image".equals(attachment.getCategory())) {
                    imageAttachments.add(attachment);
                    imageIndexes.add(i);
                } else {
                    otherAttachments.add(attachment);
                    otherIndexes.add(i);
                }
            }

            // Store results in order
            AttachmentProcessItem[] orderedItems = new AttachmentProcessItem[attachments.size()];

            // Batch process images
            if (!imageAttachments.isEmpty()) {
                // Whatever is registered under "image" must be an ImageProcessor. Anything else
                // throws ClassCastException, which the outer catch turns into a failed result for
                // the whole run.
                ImageProcessor imageProcessor = (ImageProcessor) getProcessor("image");
                List<AttachmentProcessItem> imageResults = imageProcessor.processBatch(imageAttachments, progressPusher);
                // The i-th batch result is taken to belong to the i-th image. Fewer results leave
                // the remaining slots null, and the collection loop drops them. More results than
                // images run past imageIndexes and fail the whole run. Exceptions thrown by
                // processBatch are not caught per item, so they also end in the outer catch.
                for (int i = 0; i < imageResults.size(); i++) {
                    orderedItems[imageIndexes.get(i)] = imageResults.get(i);
                }
            }

            // Process other attachments one by one
            for (int i = 0; i < otherAttachments.size(); i++) {
                AttachmentInfo attachment = otherAttachments.get(i);
                if (progressPusher != null) {
                    progressPusher.pushThinkChat(
                            ResManager.loadKDString("正在处理附件: {0}", "AttachmentPreprocessor_1", "qmc-pqt-8dcore", attachment.getName()), 0);
                }

                // Select processor based on category
                String category = attachment.getCategory();
                AttachmentProcessor processor = getProcessor(category);

                // Log processor selection
                logger.info("Processor selection: attachment={}, type={}, category={}, processor={}",
                        attachment.getName(), attachment.getType(), category, processor.getProcessorName());

                // Process with selected processor
                AttachmentProcessItem item;
                // This try is per attachment: a failing processor yields a failed item that still
                // carries its metadata, and the remaining attachments still run.
                try {
                    item = processor.process(attachment, progressPusher);
                } catch (Exception e) {
                    // Processor failure - log and return failed item
                    logger.error("Processor failed for attachment: {}", attachment.getName(), e);
                    item = AttachmentProcessItem.failed(attachment.getId(),
                            ResManager.loadKDString("处理失败: {0}", "AttachmentPreprocessor_2", "qmc-pqt-8dcore", e.getMessage()));
                    item.setAttachmentInfo(attachment);
                }
                orderedItems[otherIndexes.get(i)] = item;
            }

            // Collect results in original order
            for (AttachmentProcessItem item : orderedItems) {
                // Null slots come from short image batch results or from a processor returning
                // null, and are dropped.
                if (item != null) {
                    items.add(item);
                    context.addResult(item);
                }
            }

            // Build result
            AttachmentProcessResult result = buildResult(originalQuery, items, context);
            // The measured time includes buildResult.
            long processingTime = System.currentTimeMillis() - startTime;

            logger.info("AttachmentPreprocessor completed: status={}, itemCount={}, time={}ms",
                    result.getStatus(), items.size(), processingTime);

            return result;

        } catch (Exception e) {
            // Any exception outside the per-item try, such as one from the metadata fetch or the
            // image batch, replaces the whole outcome with a failed result that keeps the original
            // query.
            logger.error("AttachmentPreprocessor failed", e);
            return AttachmentProcessResult.failed(originalQuery,
                    ResManager.loadKDString("附件处理失败: {0}", "AttachmentPreprocessor_3", "qmc-pqt-8dcore", e.getMessage()));
        }
    }

    /**
     * Build processing result
     */
    private AttachmentProcessResult buildResult(
            String originalQuery,
            List<AttachmentProcessItem> items,
            AttachmentContext context) {

        int successCount = 0;
        int failedCount = 0;

        // An item counts as failed only if it is not successful and reports needUserConfirm. Other
        // unsuccessful items, such as skipped ones, add to neither count.
        for (AttachmentProcessItem item : items) {
            if (item.isSuccess()) {
                successCount++;
            } else if (item.needUserConfirm()) {
                failedCount++;
            }
        }

        AttachmentProcessResult result = new AttachmentProcessResult();
        result.setOriginalQuery(originalQuery);
        result.setItems(items);
        result.setContext(context);

        // Determine status
        if (failedCount == items.size()) {
            // Example: with 3 items, 3 counted failures give FAILED, 1 gives PARTIAL, and 0 gives
            // SUCCESS.
            result.setStatus(AttachmentProcessResult.Status.FAILED);
        } else if (failedCount > 0) {
            result.setStatus(AttachmentProcessResult.Status.PARTIAL);
        } else {
            result.setStatus(AttachmentProcessResult.Status.SUCCESS);
        }

        // Build enhanced query
        result.buildEnhancedQuery();

        // buildEnhancedQuery has already run at this point, after the query, items, context and
        // status were set on the result.
        return result;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns the live registry rather than a copy, so changes made through it alter routing in
     * later process calls.
     */
    public Map<String, AttachmentProcessor> getProcessors() {
        return processors;
    }
}
