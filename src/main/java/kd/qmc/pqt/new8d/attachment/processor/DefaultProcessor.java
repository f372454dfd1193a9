/*
 * Fallback processor that does no content work. It wraps the attachment's metadata in a skipped
 * item, tags the item with its own name and the elapsed time, and pushes one progress message. Any
 * exception along the way yields a failed item that still carries the metadata.
 */
package kd.qmc.pqt.new8d.attachment.processor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;
import kd.qmc.pqt.new8d.utils.MessagePusher;

/**
 * Default Processor for unknown attachment types
 *
 * Fallback processor that returns metadata only,
 * used when no specific processor is available
 *
 */
public class DefaultProcessor implements AttachmentProcessor {
    private static final Log logger = LogFactory.getLog(DefaultProcessor.class);

    /**
     * Registered under "other", but the preprocessor also reaches this processor through its
     * fallback for any unregistered category.
     */
    private static final String SUPPORTED_CATEGORY = "other";

    @Override
    public String getSupportedCategory() {
        return SUPPORTED_CATEGORY;
    }

    @Override
    public boolean needDeepProcess(AttachmentInfo attachment) {
        // Default processor does not need deep processing
        return false;
    }

    @Override
    public AttachmentProcessItem process(AttachmentInfo attachment, MessagePusher progressPusher) {
        long startTime = System.currentTimeMillis();

        logger.info("DefaultProcessor processing attachment: id={}, name={}, type={}",
                attachment.getId(), attachment.getName(), attachment.getType());

        try {
            // Create skipped result with metadata
            AttachmentProcessItem result = AttachmentProcessItem.skipped(attachment.getId());
            // The item is skipped rather than successful: no content is extracted, and only the
            // attachment metadata is attached.
            result.setAttachmentInfo(attachment);
            result.setProcessorName(getProcessorName());

            // Push progress: metadata obtained
            if (progressPusher != null) {
                // The push happens after the item is built, so a failing pusher lands in the catch
                // and turns the item into a failed one.
                progressPusher.pushThinkChat(
                        ResManager.loadKDString("已获取附件信息: {0}", "DefaultProcessor_0", "qmc-pqt-8dcore", attachment.getName()), 0);
            }

            long processingTime = System.currentTimeMillis() - startTime;
            // The recorded time covers building the item and pushing progress.
            result.setProcessingTimeMs(processingTime);

            logger.info("DefaultProcessor completed for attachment: id={}, time={}ms",
                    attachment.getId(), processingTime);

            return result;

        } catch (Exception e) {
            logger.error("DefaultProcessor failed for attachment: id={}",
                    attachment.getId(), e);

            // Failure still carries the attachment metadata
            AttachmentProcessItem result = AttachmentProcessItem.failed(
                    attachment.getId(),
                    ResManager.loadKDString("处理失败: {0}", "DefaultProcessor_1", "qmc-pqt-8dcore", e.getMessage()));
            result.setAttachmentInfo(attachment);
            result.setProcessorName(getProcessorName());
            result.setProcessingTimeMs(System.currentTimeMillis() - startTime);

            return result;
        }
    }

    /**
     * The lowest possible int, so any ordering by priority puts this processor last.
     */
    @Override
    public int getPriority() {
        // Default processor has lowest priority
        return Integer.MIN_VALUE;
    }

    /**
     * Accepts every attachment, including one with a null category, unlike the interface default.
     */
    @Override
    public boolean supports(AttachmentInfo attachment) {
        // Default processor supports all types as fallback
        return true;
    }
}
