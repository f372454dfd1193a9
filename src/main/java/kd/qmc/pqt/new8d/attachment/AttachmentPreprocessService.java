/*
 * Runs attachment preprocessing ahead of graph execution by handing the work to an
 * AttachmentPreprocessor and wrapping the call with timing and error handling. preprocess returns
 * a skipped result at once when there are no attachment IDs. Otherwise it passes the IDs, query
 * and pusher through unchanged. Any exception becomes a failed result that carries the original
 * query, so callers always receive a result object and never an exception.
 */
package kd.qmc.pqt.new8d.attachment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.processor.AttachmentPreprocessor;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessResult;
import kd.qmc.pqt.new8d.utils.MessagePusher;

/**
 * 附件预处理服务
 * 
 * 在主图执行之前对附件进行预处理：
 * - 提取附件内容
 * - 构建增强 Query
 * - 推送处理状态
 */
public class AttachmentPreprocessService {

    private static final Log logger = LogFactory.getLog(AttachmentPreprocessService.class);

    private final AttachmentPreprocessor preprocessor;

    public AttachmentPreprocessService() {
        this.preprocessor = new AttachmentPreprocessor();
    }

    public AttachmentPreprocessService(AttachmentPreprocessor preprocessor) {
        // A null argument falls back to a default preprocessor, so preprocessor is never null.
        this.preprocessor = preprocessor != null ? preprocessor : new AttachmentPreprocessor();
    }

    /**
     * 预处理附件
     * 
     * 提取附件关键信息，构建增强 Query 供后续使用。
     * 
     * @param attachmentIds 附件 ID 列表
     * @param userQuery 原始用户问题
     * @param pusher 消息推送器（用于推送预处理进度）
     * @return 附件处理结果
     */
    public AttachmentProcessResult preprocess(List<Long> attachmentIds, String userQuery, MessagePusher pusher) {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            logger.info("AttachmentPreprocessService: No attachments to preprocess, returning skipped");
            return AttachmentProcessResult.skipped(userQuery);
        }

        logger.info("AttachmentPreprocessService: Preprocessing {} attachments before graph execution", 
            attachmentIds.size());
        
        long startTime = System.currentTimeMillis();
        
        try {
            // A null result would make getStatus below throw, and the catch would then turn it
            // into a failed result.
            AttachmentProcessResult result = preprocessor.process(attachmentIds, userQuery, pusher);
            
            long duration = System.currentTimeMillis() - startTime;
            logger.info("AttachmentPreprocessService: Preprocess completed in {}ms, status={}", 
                duration, result.getStatus());
            
            return result;
        } catch (Exception e) {
            logger.error("AttachmentPreprocessService: Preprocess failed", e);
            // The localized message is formatted with the exception message, and the user query is
            // passed through unchanged.
            return AttachmentProcessResult.failed(userQuery, 
                String.format(ResManager.loadKDString("附件预处理失败：%s。", "AttachmentPreprocessService_0", "qmc-pqt-8dcore", new Object[0]), e.getMessage()));
        }
    }
}
