/*
 * Turns image attachments into text by running OCR through LlmOcrService, either one image at a
 * time or as a batch. process delegates to processImageWithOcr, which waits on the OCR call with a
 * ten-minute bound and falls back to a short name/type/size header from buildBasicInfo when there
 * is no URL, a timeout, an error or empty text. processBatch downloads every image first, sends
 * only the successful downloads in one recognizeTexts call, and then maps the answers back to
 * their input positions, so results keep the input order. Both paths stamp each result with the
 * attachment, the processor name and the elapsed time, and push progress messages only when a
 * MessagePusher is given.
 */
package kd.qmc.pqt.new8d.attachment.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;
import kd.qmc.pqt.new8d.attachment.service.LlmOcrService;
import kd.qmc.pqt.new8d.utils.MessagePusher;

/**
 * 图片附件处理器
 * 使用LLM-OCR服务识别图片内容，支持单张和批量处理
 *
 */
public class ImageProcessor implements AttachmentProcessor {

    private static final Log logger = LogFactory.getLog(ImageProcessor.class);

    private static final String SUPPORTED_CATEGORY = "image";

    /**
     * 深度处理阈值：超过 10MB 需要深度处理
     */
    private static final long DEEP_PROCESS_THRESHOLD = 10 * 1024 * 1024L;

    /**
     * 单张图片 OCR 超时时间（毫秒）= 10 分钟
     */
    private static final long SINGLE_IMAGE_TIMEOUT_MS = 600000L;

    /**
     * Set once by a constructor and used for single OCR, image downloads and batch OCR alike.
     */
    private final LlmOcrService llmOcrService;

    /**
     * Takes the shared service from LlmOcrService.getInstance; the second constructor lets the
     * caller supply the service instead.
     */
    public ImageProcessor() {
        this.llmOcrService = LlmOcrService.getInstance();
    }

    public ImageProcessor(LlmOcrService llmOcrService) {
        this.llmOcrService = llmOcrService;
    }

    @Override
    public String getSupportedCategory() {
        return SUPPORTED_CATEGORY;
    }

    @Override
    public boolean needDeepProcess(AttachmentInfo attachment) {
        // A missing size never asks for deep processing. The comparison is strict, so exactly
        // 10,485,760 bytes returns false and 10,485,761 returns true.
        if (attachment.getSize() == null) {
            return false;
        }
        return attachment.getSize() > DEEP_PROCESS_THRESHOLD;
    }

    @Override
    public AttachmentProcessItem process(AttachmentInfo attachment, MessagePusher progressPusher) {
        // Taken before the first progress push, so the reported time covers messaging, OCR and
        // result building.
        long startTime = System.currentTimeMillis();
        logger.info("ImageProcessor processing: id={}, name={}, type={}, size={}",
                attachment.getId(), attachment.getName(), attachment.getType(), attachment.getSize());

        try {
            if (progressPusher != null) {
                progressPusher.pushThinkChat(ResManager.loadKDString("正在识别图片: {0}", "ImageProcessor_0", "qmc-pqt-8dcore", attachment.getName()), 0);
            }

            // processImageWithOcr handles its own missing-URL, timeout, OCR-error and empty-text
            // cases by returning the basic header. Those cases therefore still come back as a
            // success item whose text has no OCR body, and the catch below is left for exceptions
            // raised elsewhere in this block.
            String extractedText = processImageWithOcr(attachment, progressPusher);

            AttachmentProcessItem result = AttachmentProcessItem.success(
                    attachment.getId(),
                    extractedText,
                    ResManager.loadKDString("图片OCR识别完成", "ImageProcessor_1", "qmc-pqt-8dcore")
            );
            result.setAttachmentInfo(attachment);
            result.setProcessorName(getProcessorName());
            result.setProcessingTimeMs(System.currentTimeMillis() - startTime);

            if (progressPusher != null) {
                progressPusher.pushThinkChat(ResManager.loadKDString("图片OCR识别完成: {0}", "ImageProcessor_2", "qmc-pqt-8dcore", attachment.getName()), 0);
            }

            logger.info("ImageProcessor completed: id={}, time={}ms, extracted text length={}",
                    attachment.getId(), result.getProcessingTimeMs(),
                    extractedText != null ? extractedText.length() : 0);

            return result;

        } catch (Exception e) {
            logger.error("ImageProcessor failed for attachment: id={}", attachment.getId(), e);

            // The failure item carries the exception message in its text. It also gets the same
            // attachment, processor name and timing fields as a success item.
            AttachmentProcessItem result = AttachmentProcessItem.failed(
                    attachment.getId(),
                    ResManager.loadKDString("图片处理失败: {0}", "ImageProcessor_3", "qmc-pqt-8dcore", e.getMessage())
            );
            result.setAttachmentInfo(attachment);
            result.setProcessorName(getProcessorName());
            result.setProcessingTimeMs(System.currentTimeMillis() - startTime);

            return result;
        }
    }

    /**
     * 使用OCR服务处理图片（单张，带超时监控）
     *
     * @param attachment 附件信息
     * @param progressPusher 进度推送回调
     * @return 提取的文本内容
     */
    private String processImageWithOcr(AttachmentInfo attachment, MessagePusher progressPusher) {
        String fileUrl = attachment.getUrl();

        logger.info("ImageProcessor.processImageWithOcr: id={}, name={}, url={}",
                attachment.getId(), attachment.getName(), fileUrl);

        // With no URL there is nothing to send to OCR, so only the header built from the
        // attachment's own fields is returned.
        if (fileUrl == null || fileUrl.isEmpty()) {
            logger.warn("ImageProcessor: No file URL available for attachment: id={}, name={}",
                    attachment.getId(), attachment.getName());
            return buildBasicInfo(attachment);
        }

        logger.info("ImageProcessor: Calling LlmOcrService.recognizeText for file: {}", attachment.getName());

        String recognizedText;
        try {
            // supplyAsync without an executor runs recognizeText on the common ForkJoinPool. The
            // calling thread then waits at most SINGLE_IMAGE_TIMEOUT_MS (600,000 ms) for the text.
            CompletableFuture<String> future = CompletableFuture.supplyAsync(
                    () -> llmOcrService.recognizeText(fileUrl, attachment.getName())
            );
            // An exception thrown inside recognizeText reaches here wrapped in an
            // ExecutionException and is handled by the generic catch below, while an expired wait
            // raises TimeoutException.
            recognizedText = future.get(SINGLE_IMAGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("ImageProcessor: OCR timeout for file={}, timeout={}ms",
                    attachment.getName(), SINGLE_IMAGE_TIMEOUT_MS);
            // Only the timeout and empty-result cases tell the user through pushChat and then call
            // pushStreamDone. A generic OCR failure is only logged.
            if (progressPusher != null) {
                progressPusher.pushChat(ResManager.loadKDString("【提示】图片 \"{0}\" 的识别超时，已跳过。", "ImageProcessor_25", "qmc-pqt-8dcore", attachment.getName()),
                        0);
                progressPusher.pushStreamDone();
            }
            return buildBasicInfo(attachment);
        } catch (Exception e) {
            logger.warn("ImageProcessor: OCR failed for file={}", attachment.getName(), e);
            return buildBasicInfo(attachment);
        }

        // The log keeps at most the first 100 characters. For example, a 250-character result logs
        // characters 0 to 99, and a 40-character result logs all of it.
        logger.info("ImageProcessor: OCR result for file={}, textLength={}, text={}",
                attachment.getName(),
                recognizedText != null ? recognizedText.length() : 0,
                recognizedText != null ? recognizedText.substring(0, Math.min(100, recognizedText.length())) : "null");

        // Null and empty text are treated alike. The user gets a notice, and only the header is
        // returned.
        if (recognizedText == null || recognizedText.isEmpty()) {
            logger.warn("ImageProcessor: OCR returned empty result for attachment: id={}, name={}",
                    attachment.getId(), attachment.getName());
            if (progressPusher != null) {
                progressPusher.pushChat(ResManager.loadKDString("【提示】图片 \"{0}\" 的文字识别未返回结果，图片可能不包含清晰的文字内容或识别服务遇到问题。", "ImageProcessor_26", "qmc-pqt-8dcore", attachment.getName()), 0);
                progressPusher.pushStreamDone();
            }
            return buildBasicInfo(attachment);
        }

        String result = buildOcrResult(attachment, recognizedText);
        logger.info("ImageProcessor: Built OCR result, totalLength={}", result.length());
        return result;
    }

    /**
     * 构建OCR识别结果
     *
     * @param attachment 附件信息
     * @param recognizedText OCR识别的文本
     * @return 完整的结果文本
     */
    private String buildOcrResult(AttachmentInfo attachment, String recognizedText) {
        // Starts with the same three header lines as buildBasicInfo and shares its resource keys,
        // then wraps the OCR text between start and end marker lines. The header lines must stay
        // in step between the two methods.
        return ResManager.loadKDString("[图片附件：{0}]", "ImageProcessor_7", "qmc-pqt-8dcore", attachment.getName()) + "\n" +
               ResManager.loadKDString("类型: {0}", "ImageProcessor_8", "qmc-pqt-8dcore", attachment.getType()) + "\n" +
               ResManager.loadKDString("大小: {0}", "ImageProcessor_9", "qmc-pqt-8dcore", formatSize(attachment.getSize())) + "\n" +
               ResManager.loadKDString("--- 图片文字内容 ---", "ImageProcessor_10", "qmc-pqt-8dcore") + "\n" +
               recognizedText + "\n" +
               ResManager.loadKDString("--- 文字内容结束 ---", "ImageProcessor_11", "qmc-pqt-8dcore");
    }

    /**
     * 构建基本信息（OCR失败或无URL时使用）
     *
     * @param attachment 附件信息
     * @return 基本信息文本
     */
    private String buildBasicInfo(AttachmentInfo attachment) {
        // Each of the three lines, including the last, ends with a newline, and no OCR body is
        // added.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("[图片附件：{0}]", "ImageProcessor_7", "qmc-pqt-8dcore", attachment.getName())).append("\n");
        sb.append(ResManager.loadKDString("类型: {0}", "ImageProcessor_8", "qmc-pqt-8dcore", attachment.getType())).append("\n");
        sb.append(ResManager.loadKDString("大小: {0}", "ImageProcessor_9", "qmc-pqt-8dcore", formatSize(attachment.getSize()))).append("\n");

        return sb.toString();
    }

    /**
     * 格式化文件大小
     *
     * @param size 文件大小（字节）
     * @return 格式化后的大小字符串
     */
    private String formatSize(Long size) {
        // Null, zero and negative sizes all show the localized unknown text.
        if (size == null || size <= 0) {
            return ResManager.loadKDString("未知", "ImageProcessor_12", "qmc-pqt-8dcore");
        }

        // Size examples: 512 gives "512 B", 1024 gives "1.00 KB", 1536 gives "1.50 KB"
        // (1536/1024.0), and 10,485,760 gives "10.00 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        }
    }

    /**
     * 批量处理图片附件
     * 将下载成功的图片一次性交给OCR服务批量识别。
     *
     * 处理流程：
     * <ol>
     *   <li>下载所有图片二进制数据</li>
     *   <li>构建 {@link LlmOcrService.ImageItem} 列表</li>
     *   <li>调用 {@link LlmOcrService#recognizeTexts(List)} 批量OCR</li>
     *   <li>为每个附件创建处理结果</li>
     * </ol>
     *
     * @param attachments 附件信息列表
     * @param progressPusher 进度推送回调
     * @return 处理结果列表，顺序与输入一致
     */
    public List<AttachmentProcessItem> processBatch(List<AttachmentInfo> attachments, MessagePusher progressPusher) {
        // Null or empty input returns a new empty list without calling the service or pushing any
        // progress message.
        if (attachments == null || attachments.isEmpty()) {
            return new ArrayList<>();
        }

        long startTime = System.currentTimeMillis();
        int count = attachments.size();
        logger.info("ImageProcessor.processBatch: processing {} images", count);

        if (progressPusher != null) {
            // One image is announced by name, and several images are announced by count.
            if (count > 1) {
                progressPusher.pushThinkChat(ResManager.loadKDString("正在识别 {0} 张图片...", "ImageProcessor_20", "qmc-pqt-8dcore", String.valueOf(count)), 0);
            } else {
                AttachmentInfo attachment = attachments.get(0);
                progressPusher.pushThinkChat(ResManager.loadKDString("正在识别图片: {0}", "ImageProcessor_0", "qmc-pqt-8dcore", attachment.getName()), 0);
            }
        }

        // 步骤1：下载所有图片并构建 ImageItem 列表
        List<LlmOcrService.ImageItem> imageItems = new ArrayList<>(attachments.size());
        // imageItems and downloadSuccess are parallel to attachments, one entry per input in the
        // same order. A failed download stores a null placeholder so that index i in all three
        // lists refers to the same attachment.
        List<Boolean> downloadSuccess = new ArrayList<>(attachments.size());
        for (AttachmentInfo attachment : attachments) {
            String fileUrl = attachment.getUrl();
            if (fileUrl != null && !fileUrl.isEmpty()) {
                // Downloads run one after another on this thread. A null or zero-length byte array
                // counts as a failed download.
                byte[] imageBytes = llmOcrService.downloadImage(fileUrl);
                if (imageBytes != null && imageBytes.length > 0) {
                    imageItems.add(new LlmOcrService.ImageItem(imageBytes, attachment.getName()));
                    downloadSuccess.add(true);
                } else {
                    logger.warn("ImageProcessor.processBatch: Failed to download image: id={}, name={}",
                            attachment.getId(), attachment.getName());
                    imageItems.add(null);
                    downloadSuccess.add(false);
                }
            } else {
                logger.warn("ImageProcessor.processBatch: No file URL for attachment: id={}, name={}",
                        attachment.getId(), attachment.getName());
                imageItems.add(null);
                downloadSuccess.add(false);
            }
        }

        // 步骤2：过滤出下载成功的图片，批量调用 OCR
        List<LlmOcrService.ImageItem> successItems = new ArrayList<>(attachments.size());
        // Records each successful item's original position. For example, with three inputs where
        // the second download fails, successItems holds items 0 and 2 and successIndexes holds [0,
        // 2].
        List<Integer> successIndexes = new ArrayList<>(attachments.size());
        for (int i = 0; i < imageItems.size(); i++) {
            if (downloadSuccess.get(i)) {
                successItems.add(imageItems.get(i));
                successIndexes.add(i);
            }
        }

        // Called even when every download failed, in which case the list is empty. The loop below
        // reads ocrResults.get(i) for every success index, so it depends on the service returning
        // answers in the same order as successItems and at least as many of them. Exceptions from
        // this call are not caught here and reach the caller.
        List<String> ocrResults = llmOcrService.recognizeTexts(successItems);

        // 步骤3：构建结果映射表
        Map<Integer, String> ocrResultMap = new HashMap<>(16);
        for (int i = 0; i < successIndexes.size(); i++) {
            // Continuing the example, answers [t0, t2] become the map {0 → t0, 2 → t2}, so each
            // answer goes back to its original attachment.
            ocrResultMap.put(successIndexes.get(i), ocrResults.get(i));
        }

        // 步骤4：构建输出结果列表
        List<AttachmentProcessItem> results = new ArrayList<>(attachments.size());
        for (int i = 0; i < attachments.size(); i++) {
            AttachmentInfo attachment = attachments.get(i);
            AttachmentProcessItem item;

            // A failed download gives a failed item, but its extracted text is still set to the
            // basic header, so downstream code always has text to read.
            if (!downloadSuccess.get(i)) {
                item = AttachmentProcessItem.failed(
                        attachment.getId(),
                        ResManager.loadKDString("图片下载失败", "ImageProcessor_22", "qmc-pqt-8dcore"));
                item.setExtractedText(buildBasicInfo(attachment));
            } else {
                String ocrText = ocrResultMap.get(i);
                // Empty or missing OCR text still counts as success, with the basic header and a
                // different message. Unlike the single-image path, no chat notice is pushed here.
                if (ocrText != null && !ocrText.isEmpty()) {
                    item = AttachmentProcessItem.success(
                            attachment.getId(),
                            buildOcrResult(attachment, ocrText),
                            ResManager.loadKDString("图片OCR识别完成", "ImageProcessor_1", "qmc-pqt-8dcore"));
                } else {
                    item = AttachmentProcessItem.success(
                            attachment.getId(),
                            buildBasicInfo(attachment),
                            ResManager.loadKDString("图片处理完成", "ImageProcessor_23", "qmc-pqt-8dcore"));
                }
            }

            item.setAttachmentInfo(attachment);
            item.setProcessorName(getProcessorName());
            // Time is measured from the start of the batch, so each item's value includes all
            // downloads and the whole batch OCR. It grows slightly from item to item rather than
            // measuring that item alone.
            item.setProcessingTimeMs(System.currentTimeMillis() - startTime);
            results.add(item);
        }

        if (progressPusher != null) {
            if (count > 1) {
                // The count here is the number of inputs, including attachments whose download
                // failed.
                progressPusher.pushThinkChat(ResManager.loadKDString("{0} 张图片识别完成", "ImageProcessor_21", "qmc-pqt-8dcore", String.valueOf(count)), 0);
            } else {
                AttachmentInfo attachment = attachments.get(0);
                progressPusher.pushThinkChat(ResManager.loadKDString("图片识别完成: {0}", "ImageProcessor_24", "qmc-pqt-8dcore", attachment.getName()), 0);
            }
        }

        logger.info("ImageProcessor.processBatch completed: count={}, time={}ms",
                count, System.currentTimeMillis() - startTime);

        return results;
    }

    @Override
    public int getPriority() {
        // Always returns the constant 10. How that ranks against other processors depends on the
        // code that compares priorities.
        return 10;
    }
}
