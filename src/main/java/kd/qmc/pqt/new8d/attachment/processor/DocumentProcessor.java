/*
 * Turns a document attachment into a success item whose text is built from the file name and type.
 * One of three builders is chosen by file extension: pdf, doc/docx, or anything else. Progress
 * messages are pushed before and after the text is built. Any exception, including one from the
 * pusher, yields a failed item that carries the attachment metadata, processor name and elapsed
 * time.
 */
package kd.qmc.pqt.new8d.attachment.processor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;
import kd.qmc.pqt.new8d.utils.MessagePusher;

/**
 * Document Processor
 *
 * Processes document attachments (PDF, Word, etc.)
 *
 */
public class DocumentProcessor implements AttachmentProcessor {
    private static final Log logger = LogFactory.getLog(DocumentProcessor.class);

    /**
     * Through the preprocessor's registry, only attachments whose category is exactly "document"
     * reach this processor; "data" does not.
     */
    private static final String SUPPORTED_CATEGORY = "document";

    /** Document type constants */
    private static final String TYPE_PDF = "pdf";
    /**
     * These are compared against the lower-cased type, so "DOC" and "Docx" match too.
     */
    private static final String TYPE_DOC = "doc";
    private static final String TYPE_DOCX = "docx";

    @Override
    public String getSupportedCategory() {
        return SUPPORTED_CATEGORY;
    }

    @Override
    public boolean needDeepProcess(AttachmentInfo attachment) {
        // Returns true for every attachment, whatever its type.
        return true;
    }

    @Override
    public AttachmentProcessItem process(AttachmentInfo attachment, MessagePusher progressPusher) {
        long startTime = System.currentTimeMillis();

        logger.info("DocumentProcessor processing: id={}, name={}, type={}",
                attachment.getId(), attachment.getName(), attachment.getType());

        try {
            // Push progress: document parsing started
            if (progressPusher != null) {
                // This push is inside the try, so a pusher exception fails the item before any
                // text is built.
                progressPusher.pushThinkChat(
                        ResManager.loadKDString("正在解析文档: {0}", "DocumentProcessor_0", "qmc-pqt-8dcore", attachment.getName()), 0);
            }

            // Get document type
            String fileType = attachment.getType() != null ? attachment.getType().toLowerCase() : "";

            // The type is lower-cased first, and a null type becomes "". Example: "PDF" goes to
            // processPdf, while null falls through to processGenericDocument.
            String extractedText = null;

            // Process based on file type
            if (TYPE_PDF.equals(fileType)) {
                // PDF processing
                extractedText = processPdf(attachment);
            } else if (TYPE_DOC.equals(fileType) || TYPE_DOCX.equals(fileType)) {
                // Word processing
                extractedText = processWord(attachment);
            } else {
                // Other document types - return basic info
                extractedText = processGenericDocument(attachment);
            }

            // Build success result
            AttachmentProcessItem result = AttachmentProcessItem.success(
                    attachment.getId(),
                    extractedText
            );
            // Metadata, processor name and time are set just as on the failure path, so both kinds
            // of item carry the same fields.
            result.setAttachmentInfo(attachment);
            result.setProcessorName(getProcessorName());
            result.setProcessingTimeMs(System.currentTimeMillis() - startTime);

            // Push progress: document parsing complete
            if (progressPusher != null) {
                // An exception from this second push discards the built success item, and a failed
                // one is returned instead.
                progressPusher.pushThinkChat(
                        ResManager.loadKDString("文档解析完成: {0}", "DocumentProcessor_1", "qmc-pqt-8dcore", attachment.getName()), 0);
            }

            // The null check covers a builder returning null, but all three builders always return
            // a string.
            logger.info("DocumentProcessor completed: id={}, time={}ms, textLength={}",
                    attachment.getId(), result.getProcessingTimeMs(),
                    extractedText != null ? extractedText.length() : 0);

            return result;

        } catch (Exception e) {
            logger.error("DocumentProcessor failed for attachment: id={}",
                    attachment.getId(), e);

            AttachmentProcessItem result = AttachmentProcessItem.failed(
                    attachment.getId(),
                    ResManager.loadKDString("文档解析失败: {0}", "DocumentProcessor_2", "qmc-pqt-8dcore", e.getMessage()));
            // The failed item keeps the attachment metadata, so callers can still show which file
            // failed.
            result.setAttachmentInfo(attachment);
            result.setProcessorName(getProcessorName());
            result.setProcessingTimeMs(System.currentTimeMillis() - startTime);

            return result;
        }
    }

    /**
     * Process PDF document
     *
     * @param attachment attachment
     * @return extracted text
     */
    private String processPdf(AttachmentInfo attachment) {
        // Placeholder: returns document info only, no PDF text extraction yet
        StringBuilder sb = new StringBuilder();
        // Builds four newline-terminated lines: a header, the file name, a content heading and a
        // status note, each loaded through ResManager by its key.
        sb.append(ResManager.loadKDString("[PDF文档信息]", "DocumentProcessor_3", "qmc-pqt-8dcore")).append("\n");
        sb.append(ResManager.loadKDString("文件名: {0}", "DocumentProcessor_4", "qmc-pqt-8dcore", attachment.getName())).append("\n");
        sb.append(ResManager.loadKDString("[文档内容]", "DocumentProcessor_5", "qmc-pqt-8dcore")).append("\n");
        sb.append(ResManager.loadKDString("(PDF解析功能待实现)", "DocumentProcessor_6", "qmc-pqt-8dcore")).append("\n");

        return sb.toString();
    }

    /**
     * Process Word document
     *
     * @param attachment attachment
     * @return extracted text
     */
    private String processWord(AttachmentInfo attachment) {
        // Placeholder: returns document info only, no Word text extraction yet
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("[Word文档信息]", "DocumentProcessor_7", "qmc-pqt-8dcore")).append("\n");
        // Same layout and shared keys as processPdf, except the last line has no trailing newline.
        sb.append(ResManager.loadKDString("文件名: {0}", "DocumentProcessor_4", "qmc-pqt-8dcore", attachment.getName())).append("\n");
        sb.append(ResManager.loadKDString("[文档内容]", "DocumentProcessor_5", "qmc-pqt-8dcore")).append("\n");
        sb.append(ResManager.loadKDString("(Word解析功能待实现)", "DocumentProcessor_8", "qmc-pqt-8dcore"));

        return sb.toString();
    }

    /**
     * Process generic document (other types)
     *
     * @param attachment attachment
     * @return document info
     */
    private String processGenericDocument(AttachmentInfo attachment) {
        // For unsupported document types, return basic info
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("[文档信息]", "DocumentProcessor_9", "qmc-pqt-8dcore")).append("\n");
        sb.append(ResManager.loadKDString("文件名: {0}", "DocumentProcessor_4", "qmc-pqt-8dcore", attachment.getName())).append("\n");
        // Adds a file type line, which shows the type as stored, not lower-cased, and may show
        // null.
        sb.append(ResManager.loadKDString("文件类型: {0}", "DocumentProcessor_10", "qmc-pqt-8dcore", attachment.getType())).append("\n");
        sb.append(ResManager.loadKDString("[文档内容]", "DocumentProcessor_5", "qmc-pqt-8dcore")).append("\n");
        sb.append(ResManager.loadKDString("(该类型文档解析功能待实现)", "DocumentProcessor_11", "qmc-pqt-8dcore"));

        return sb.toString();
    }

    /**
     * 10 ranks above the interface default of 0 and above DefaultProcessor's Integer.MIN_VALUE.
     */
    @Override
    public int getPriority() {
        // Higher priority than DefaultProcessor
        return 10;
    }
}
