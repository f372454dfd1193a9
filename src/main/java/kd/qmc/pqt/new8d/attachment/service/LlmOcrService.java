/*
 * Converts stored attachment images into text by sending them to a vision-capable chat model.
 * recognizeText fetches one file through the attachment file service and checks its header for a
 * known image signature. It then streams a single-image request and concatenates the chunks.
 * recognizeTexts takes ImageItem bytes that are already loaded and either reuses that single-image
 * path or packs all images into one message, whose reply is split back into one result per image
 * by numbered markers. Both prompts come from the PromptService held by the lazily created
 * singleton, and every failure is logged and turned into null rather than thrown.
 */
package kd.qmc.pqt.new8d.attachment.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.data.message.ImageContent;
import kd.ai.nova.core.data.message.TextContent;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.util.MimeType;
import kd.ai.nova.util.MimeTypeUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;

/**
 * 基于大模型视觉API的OCR识别服务
 * 单例模式
 */
public class LlmOcrService {

    private static final Log logger = LogFactory.getLog(LlmOcrService.class);
    
    /** 提示词服务 */
    private final PromptService promptService;

    /** 单例实例 */
    private static volatile LlmOcrService instance;

    /**
     * 获取单例实例
     *
     * @return LlmOcrService单例实例
     */
    public static LlmOcrService getInstance() {
        // Double-checked locking: the unlocked check avoids synchronizing once the instance
        // exists, and the volatile field makes a fully constructed instance visible to threads
        // that skip the lock.
        if (instance == null) {
            synchronized (LlmOcrService.class) {
                // Rechecked inside the lock so two threads that both saw null do not each build an
                // instance.
                if (instance == null) {
                    instance = new LlmOcrService();
                }
            }
        }
        return instance;
    }

    private LlmOcrService() {
        // Fetched once in the constructor, so every OCR call made through the singleton shares
        // this one prompt service reference.
        this.promptService = PromptServiceImpl.getInstance();
    }

    /**
     * Single-file entry point. It returns the model's text, or null when the URL is empty, when
     * the download yields no valid image, or when any step throws. A null from callLlmForOcr is
     * passed straight through, and the completion log then reports a text length of 0.
     */
    public String recognizeText(String fileUrl, String fileName) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            logger.warn("LlmOcrService: fileUrl is empty, skip OCR");
            return null;
        }

        long startTime = System.currentTimeMillis();
        logger.info("LlmOcrService: Starting OCR for file: {}, url: {}", fileName, fileUrl);

        try {
            // downloadImage already returns null for content that is not an image, so this check
            // also covers error bodies that were stored or served in place of the file.
            byte[] imageBytes = downloadImage(fileUrl);
            if (imageBytes == null || imageBytes.length == 0) {
                logger.warn("LlmOcrService: Failed to download valid image: {}", fileName);
                return null;
            }
            
            logger.info("LlmOcrService: Image downloaded and validated, size={} bytes", imageBytes.length);

            String result = callLlmForOcr(imageBytes, fileName);

            long endTime = System.currentTimeMillis();
            logger.info("LlmOcrService: OCR completed for file: {}, duration: {}ms, text length: {}",
                    fileName, endTime - startTime, result != null ? result.length() : 0);
            return result;
        } catch (Exception e) {
            logger.error("LlmOcrService: OCR failed for file: {}", fileName, e);
            return null;
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and returns the bytes only when their
     * leading bytes match a PNG, JPEG, GIF or WebP signature. Any exception, such as a missing
     * file or a failed read, is logged and yields null.
     */
    public byte[] downloadImage(String fileUrl) {
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();

            // The file service is given a storage path rather than the raw URL, so links that
            // carry a path= query parameter are unwrapped first.
            String filePath = extractFilePath(fileUrl);
            logger.info("LlmOcrService: Original url={}, extracted path={}", fileUrl, filePath);

            try (InputStream inputStream = fileService.getInputStream(filePath);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                
                byte[] data = outputStream.toByteArray();
                
                // Validation runs only after the full read, so a large body that is not an image
                // is still fully buffered before it is rejected.
                if (!isValidImageData(data)) {
                    // A JSON error body is logged whole. Any other unrecognised content is logged
                    // only by its first 16 bytes in hex, enough to identify the format without
                    // dumping binary data.
                    String errorResponse = tryParseAsErrorResponse(data);
                    if (errorResponse != null) {
                        logger.error("LlmOcrService: Server returned error response instead of image. url={}, response={}", fileUrl, errorResponse);
                    } else {
                        logger.error("LlmOcrService: Downloaded content is not a valid image format. url={}, size={} bytes, header={}", 
                                fileUrl, data.length, bytesToHex(data, 0, Math.min(16, data.length)));
                    }
                    return null;
                }
                
                return data;
            }
        } catch (Exception e) {
            logger.error("LlmOcrService: Failed to download image from url: {}", fileUrl, e);
            return null;
        }
    }

    /**
     * Returns the input unchanged when it is empty, starts with //, or has no path= parameter.
     * Otherwise it takes the text after the first path= up to the next & or the end, then
     * URL-decodes it. For example, a URL ending in ?path=a%2Fb.png&x=1 gives a/b.png.
     */
    private String extractFilePath(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        if (url.startsWith("//")) {
            return url;
        }

        int pathIndex = url.indexOf("path=");
        if (pathIndex == -1) {
            return url;
        }

        int startIndex = pathIndex + 5; // "path=".length()
        int endIndex = url.indexOf("&", startIndex);

        String filePath;
        if (endIndex == -1) {
            filePath = url.substring(startIndex);
        } else {
            filePath = url.substring(startIndex, endIndex);
        }

        try {
            // Decoding turns %XX escapes and + into characters. A malformed escape throws
            // IllegalArgumentException, which is not caught here, so downloadImage returns null.
            filePath = URLDecoder.decode(filePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("LlmOcrService: Failed to URL-decode file path: {}", filePath, e);
        }

        return filePath;
    }

    /**
     * Accepts only data whose leading bytes match the same signatures that
     * detectMimeTypeFromHeader checks. Data shorter than 4 bytes is rejected outright, and WebP
     * also needs at least 12 bytes because bytes 8 to 11 are compared.
     */
    private boolean isValidImageData(byte[] data) {
        if (data == null || data.length < 4) {
            return false;
        }
        
        if (data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47) {
            return true;
        }
        
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[2] == (byte) 0xFF) {
            return true;
        }
        
        if (data[0] == 0x47 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x38) {
            return true;
        }
        
        if (data.length >= 12 && data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46
                && data[8] == 0x57 && data[9] == 0x45 && data[10] == 0x42 && data[11] == 0x50) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Treats the data as a possible error reply only when its first byte is '{'. It then decodes
     * the whole body as UTF-8 and returns it if the text contains "error", "forbidden" or the
     * localized keyword loaded from resources. Otherwise, or if anything throws, it returns null.
     */
    private String tryParseAsErrorResponse(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        
        try {
            if (data[0] != '{') {
                return null;
            }
            
            String jsonStr = new String(data, "UTF-8");
            if (jsonStr.contains("error") || jsonStr.contains(ResManager.loadKDString("禁止", "LlmOcrService_0", "qmc-pqt-8dcore", new Object[0])) || jsonStr.contains("forbidden")) {
                return jsonStr;
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Formats the bytes from offset to offset+length as space-separated, two-digit uppercase hex,
     * and clamps the end to the array length. For example, the bytes 0x89 and 0x50 give "89 50",
     * since the final trim removes the trailing space.
     */
    private String bytesToHex(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int end = Math.min(offset + length, bytes.length);
        for (int i = offset; i < end; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString().trim();
    }

    /**
     * 调用大模型视觉API进行OCR
     *
     * @param imageBytes 图片字节数组
     * @param fileName   文件名
     * @return 识别的文字
     */
    private String callLlmForOcr(byte[] imageBytes, String fileName) {
        // The client is obtained before the try block, so a failure here propagates to the caller
        // instead of returning null. Both recognizeText and recognizeTexts catch it.
        ChatClient visionClient = ChatConfig.chatClientVL();

        try {
            // The header-detected type is the one sent with the image. The extension-based type is
            // only logged, so a mismatch between the file name and the actual content shows up in
            // the logs.
            MimeType mimeType = detectMimeTypeFromHeader(imageBytes);
            MimeType extensionMimeType = getMimeType(fileName);
            logger.info("LlmOcrService: Calling LLM for OCR, fileName={}, imageSize={} bytes, detectedMimeType={}, extensionMimeType={}",
                    fileName, imageBytes.length, mimeType, extensionMimeType);

            String systemPrompt = promptService.getSystemPrompt(PromptCode.ATTACHMENT_OCR);
            String userPrompt = promptService.getUserPrompt(PromptCode.ATTACHMENT_OCR);

            // Filled from the stream callback. blockLast waits for the stream to complete, so the
            // builder holds the full reply by the time it is read below.
            StringBuilder fullResponse = new StringBuilder();

            visionClient
                    .request(ChatConfig.requestOptions())
                    .system(systemPrompt)
                    .user(userPrompt)
                    .userMedia(mimeType, imageBytes)
                    .advisors(new Advisor[]{new LoggingAdvisor()})
                    .stream()
                    .doOnNext(chatResponse -> {
                        String text = chatResponse.aiMessage().getText();
                        // Only null chunks are dropped here, so whitespace-only chunks such as
                        // line breaks are kept. The batch path also keeps whitespace-only chunks.
                        if (text != null) {
                            fullResponse.append(text);
                        }
                    })
                    .blockLast();

            // If the stream emitted no text or only whitespace, the result is an empty string, not
            // null, and only its first 200 characters go to the log.
            String result = fullResponse.toString();
            if (StringUtils.isBlank(result)) {
                result = "";
            }
            logger.info("LlmOcrService: LLM response received, resultLength={}, result={}",
                    result.length(), result.substring(0, Math.min(200, result.length())));
            return result;

        } catch (Exception e) {
            logger.error("LlmOcrService: Failed to call LLM for OCR: {}", fileName, e);
            return null;
        }
    }

    /**
     * Maps the file extension, case-insensitively, to a MIME type. A null name or an unrecognised
     * extension defaults to JPEG, and the result is used only for logging.
     */
    private MimeType getMimeType(String fileName) {
        if (fileName == null) {
            return MimeTypeUtils.IMAGE_JPEG;
        }

        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".png")) {
            return MimeTypeUtils.IMAGE_PNG;
        } else if (lowerName.endsWith(".gif")) {
            return MimeTypeUtils.IMAGE_GIF;
        } else if (lowerName.endsWith(".webp")) {
            return MimeType.valueOf("image/webp");
        } else {
            return MimeTypeUtils.IMAGE_JPEG;
        }
    }

    private MimeType detectMimeTypeFromHeader(byte[] imageBytes) {
        // Inputs shorter than 8 bytes, and headers that match no signature below, fall back to
        // JPEG. WebP additionally requires 12 bytes.
        if (imageBytes == null || imageBytes.length < 8) {
            return MimeTypeUtils.IMAGE_JPEG;
        }

        // PNG: 89 50 4E 47
        if (imageBytes[0] == (byte) 0x89 && imageBytes[1] == 0x50 && imageBytes[2] == 0x4E && imageBytes[3] == 0x47) {
            return MimeTypeUtils.IMAGE_PNG;
        }

        // JPEG: FF D8 FF
        if (imageBytes[0] == (byte) 0xFF && imageBytes[1] == (byte) 0xD8 && imageBytes[2] == (byte) 0xFF) {
            return MimeTypeUtils.IMAGE_JPEG;
        }

        // GIF: 47 49 46 38
        if (imageBytes[0] == 0x47 && imageBytes[1] == 0x49 && imageBytes[2] == 0x46 && imageBytes[3] == 0x38) {
            return MimeTypeUtils.IMAGE_GIF;
        }

        // WebP: 52 49 46 46 ... 57 45 42 50
        if (imageBytes.length >= 12 && imageBytes[0] == 0x52 && imageBytes[1] == 0x49 
                && imageBytes[2] == 0x46 && imageBytes[3] == 0x46
                && imageBytes[8] == 0x57 && imageBytes[9] == 0x45 
                && imageBytes[10] == 0x42 && imageBytes[11] == 0x50) {
            return MimeType.valueOf("image/webp");
        }

        return MimeTypeUtils.IMAGE_JPEG;
    }

    /**
     * 批量识别多张图片的文字（多图合并调用LLM）
     * 
     * <p>将多张图片合并为一次LLM调用</p>
     * 
     * @param items 图片列表
     * @return 识别结果列表，顺序与输入一致
     */
    public List<String> recognizeTexts(List<ImageItem> items) {
        // Returns exactly one entry per input item, in input order, and a null entry marks an
        // image that yielded no text. A null or empty list returns an empty list without calling
        // the model.
        if (items == null || items.isEmpty()) {
            logger.info("LlmOcrService: recognizeTexts called with empty items, returning empty list");
            return new ArrayList<>();
        }

        long startTime = System.currentTimeMillis();
        logger.info("LlmOcrService: Starting batch OCR for {} images", items.size());

        try {
            List<String> results;
            
            // 单张图片走普通识别
            if (items.size() == 1) {
                ImageItem item = items.get(0);
                // A single image uses the single-image prompt and the userMedia path, so its reply
                // contains no markers and needs no splitting.
                String result = callLlmForOcr(item.getImageBytes(), item.getFileName());
                results = new ArrayList<>();
                results.add(result);
            } else {
                // 多张图片合并调用
                results = callLlmForBatchOcr(items);
            }

            long endTime = System.currentTimeMillis();
            logger.info("LlmOcrService: Batch OCR completed, duration: {}ms, result count: {}", 
                    endTime - startTime, results.size());
            return results;

        } catch (Exception e) {
            // Both call paths catch their own exceptions, so this mainly catches a failure to
            // obtain the vision client. The list of nulls keeps the size contract with the caller.
            logger.error("LlmOcrService: Batch OCR failed", e);
            // 返回空结果，保持顺序
            List<String> errorResults = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                errorResults.add(null);
            }
            return errorResults;
        }
    }

    /**
     * 批量调用大模型视觉API进行OCR（多图合并）
     * 
     * @param items 图片列表
     * @return 识别结果列表
     */
    private List<String> callLlmForBatchOcr(List<ImageItem> items) {
        // As in callLlmForOcr, the client is obtained outside the try block, so its failure is
        // handled by recognizeTexts.
        ChatClient visionClient = ChatConfig.chatClientVL();

        try {
            // 使用专用的批量OCR系统提示词
            String systemPrompt = promptService.getSystemPrompt(PromptCode.ATTACHMENT_BATCH_OCR);
            
            // 构建用户提示词（包含图片数量信息）
            String batchUserPrompt = buildBatchUserPrompt(items.size());

            // 构建UserMessage，包含所有图片
            UserMessage.Builder userMessageBuilder = UserMessage.builder();
            // The text prompt goes first and the images follow in list order. parseBatchResult
            // assigns the answers back to images by that same position.
            userMessageBuilder.addContent(TextContent.from(batchUserPrompt));
            
            // 添加所有图片
            for (int i = 0; i < items.size(); i++) {
                ImageItem item = items.get(i);
                MimeType mimeType = detectMimeTypeFromHeader(item.getImageBytes());
                // Each image is sent as a base64 string together with its header-detected MIME
                // type, whereas the single-image path passes raw bytes.
                String base64Image = Base64.getEncoder().encodeToString(item.getImageBytes());
                userMessageBuilder.addContent(ImageContent.from(base64Image, mimeType.toString()));
            }
            
            UserMessage userMessage = userMessageBuilder.build();

            logger.info("LlmOcrService: Calling LLM for batch OCR, imageCount={}, userPromptLength={}", 
                    items.size(), batchUserPrompt.length());

            StringBuilder fullResponse = new StringBuilder();

            visionClient
                    .request(ChatConfig.requestOptions())
                    .system(systemPrompt)
                    .messages(Collections.singletonList(userMessage))
                    .advisors(new Advisor[]{new LoggingAdvisor()})
                    .stream()
                    .doOnNext(chatResponse -> {
                        String text = chatResponse.aiMessage().getText();
                        // As in the single-image path, whitespace-only chunks are kept here, so
                        // line breaks around the markers survive for splitting.
                        if (text != null) {
                            fullResponse.append(text);
                        }
                    })
                    .blockLast();

            String result = fullResponse.toString();
            logger.info("LlmOcrService: Batch LLM response received, resultLength={}", result.length());

            // 解析合并响应结果
            return parseBatchResult(result, items.size());

        } catch (Exception e) {
            logger.error("LlmOcrService: Failed to call LLM for batch OCR", e);
            // 返回空结果，保持顺序
            List<String> errorResults = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                errorResults.add(null);
            }
            return errorResults;
        }
    }

    /**
     * 构建批量OCR的用户提示词
     */
    private String buildBatchUserPrompt(int imageCount) {
        // 获取用户提示词模板并填充变量
        String template = promptService.getUserPrompt(PromptCode.ATTACHMENT_BATCH_OCR);
        // Fills the {imageCount} placeholder in the template, so 3 images replace {imageCount}
        // with 3. A template without the placeholder is sent unchanged.
        return template.replace("{imageCount}", String.valueOf(imageCount));
    }

    /**
     * 解析批量OCR结果
     * 
     * @param fullResponse 完整响应文本
     * @param expectedCount 期望的结果数量
     * @return OCR结果列表，顺序与输入图片一致
     */
    private List<String> parseBatchResult(String fullResponse, int expectedCount) {
        // Splits the reply on markers of the form === followed by a localized label, digits and
        // ===. Each following section becomes one result. The digits in a marker are ignored, so
        // sections are assigned by position rather than by the number they carry.
        List<String> results = new ArrayList<>();
        
        if (fullResponse == null || fullResponse.isEmpty()) {
            logger.warn("LlmOcrService: Empty response for batch OCR");
            for (int i = 0; i < expectedCount; i++) {
                results.add(null);
            }
            return results;
        }
        String imageLabel = ResManager.loadKDString("图片", "LlmOcrService_1", "qmc-pqt-8dcore", new Object[0]);
        // 使用正则表达式按标记分割
        Pattern pattern = Pattern.compile("===" + imageLabel + "\\d+===\\s*");
        // The pattern also consumes whitespace after each marker. A reply that contains no marker
        // at all yields a single part holding the whole text.
        String[] parts = pattern.split(fullResponse);
        
        // 第一个元素通常是空字符串（因为文本以标记开头），跳过
        int startIndex = 0;
        // For a reply shaped ===L1===a ===L2===b, with L as the label, the split gives "", "a "
        // and "b", and the empty first part is skipped. Any text before the first marker is
        // skipped as well. A reply with no markers is therefore skipped entirely and ends up as
        // all nulls.
        if (parts.length > 0 && parts[0].trim().isEmpty()) {
            startIndex = 1;
        } else if (parts.length > 0 && !fullResponse.startsWith("===" + imageLabel)) {
            // 开头不是图片标记时，第一个元素是标记前的文本，跳过
            startIndex = 1;
        }
        
        // 提取各段内容
        for (int i = startIndex; i < parts.length && results.size() < expectedCount; i++) {
            // Sections are trimmed, and an empty section becomes null, so a blank answer is
            // reported the same way as an image that failed.
            String content = parts[i].trim();
            // 空内容转为null
            results.add(content.isEmpty() ? null : content);
        }
        
        // 如果解析结果不足，用null填充
        if (results.size() < expectedCount) {
            // Missing trailing sections are padded with null. The images at the end then get no
            // text, while earlier images keep theirs.
            logger.warn("LlmOcrService: Batch result count {} less than expected {}, padding with null", 
                    results.size(), expectedCount);
            while (results.size() < expectedCount) {
                results.add(null);
            }
        } else if (results.size() > expectedCount) {
            logger.warn("LlmOcrService: Batch result count {} more than expected {}, truncating", 
                    results.size(), expectedCount);
            // subList returns a view backed by the list built above, and that view is what callers
            // receive.
            results = results.subList(0, expectedCount);
        }
        
        logger.info("LlmOcrService: Parsed batch result, expected={}, actual={}", expectedCount, results.size());
        return results;
    }

    /**
     * 图片项，包含图片字节和文件名
     */
    public static class ImageItem {
        /**
         * Stores the array reference it is given without copying it, so changes made to that array
         * before OCR runs change what is sent to the model.
         */
        private final byte[] imageBytes;
        private final String fileName;
        
        public ImageItem(byte[] imageBytes, String fileName) {
            this.imageBytes = imageBytes;
            this.fileName = fileName;
        }
        
        public byte[] getImageBytes() {
            return imageBytes;
        }
        
        public String getFileName() {
            return fileName;
        }
    }
}
