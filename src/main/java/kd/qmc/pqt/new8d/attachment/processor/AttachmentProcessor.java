/*
 * Contract that every processor meets. A processor names the category it handles, reports whether
 * an attachment needs deep processing, and turns one AttachmentInfo into an AttachmentProcessItem,
 * optionally pushing progress messages. The preprocessor routes by getSupportedCategory and logs
 * getProcessorName; getPriority and supports have defaults that implementations may override.
 */
package kd.qmc.pqt.new8d.attachment.processor;

import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;
import kd.qmc.pqt.new8d.utils.MessagePusher;

/**
 * Attachment Processor Interface
 *
 * All attachment processors must implement this interface
 *
 */
public interface AttachmentProcessor {

    /**
     * Get supported category
     *
     * @return one of: image, document, data, other
     */
    String getSupportedCategory();

    /**
     * Check if this attachment needs deep processing
     *
     * @param attachment attachment info
     * @return true if needs deep processing
     */
    boolean needDeepProcess(AttachmentInfo attachment);

    /**
     * Process attachment
     *
     * @param attachment     attachment info
     * @param progressPusher optional message pusher for progress updates
     * @return processing result
     */
    AttachmentProcessItem process(AttachmentInfo attachment, MessagePusher progressPusher);

    /**
     * Get processor name
     *
     * @return processor name
     */
    default String getProcessorName() {
        // The simple class name, e.g. "DocumentProcessor", is what the preprocessor logs and what
        // processors store on their items.
        return this.getClass().getSimpleName();
    }

    /**
     * Get priority (higher = higher priority)
     *
     * @return priority value
     */
    default int getPriority() {
        return 0;
    }

    /**
     * Check if supports this attachment type
     * Default: check category match
     *
     * @param attachment attachment info
     * @return true if supported
     */
    default boolean supports(AttachmentInfo attachment) {
        // An exact, case-sensitive match, so an attachment with a null category is never supported
        // by this default.
        return getSupportedCategory().equals(attachment.getCategory());
    }
}
