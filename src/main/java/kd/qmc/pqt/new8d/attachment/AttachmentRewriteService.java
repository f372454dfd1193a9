/*
 * Decides the final query text to hand on after attachment preprocessing. buildFinalQuery returns
 * the original query when there is no result or no enhanced query. It then asks
 * hasExtractedAttachmentContent whether attachment text was really added, and only in that case
 * calls rewriteQueryWithLlm; a null or empty rewrite falls back to the enhanced query.
 * rewriteQueryWithLlm gathers the extracted text of successful items, fills the ATTACHMENT_MERGE
 * user prompt, streams the model reply into one string and strips thinking blocks through
 * filterThinkingContent. Every failure inside the rewrite is caught and returned as null, so
 * buildFinalQuery can fall back.
 */
package kd.qmc.pqt.new8d.attachment;

import java.util.List;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessResult;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;

/**
 * 附件 Query 改写服务
 * 
 * 负责将附件提取的内容与原始问题合并，生成规范化的查询。
 * 
 * 处理规则：
 * 1. 如果有附件内容，调用 LLM 进行智能合并
 * 2. 如果 LLM 调用失败，回退到增强 Query（简单拼接）
 * 3. 如果没有附件内容，使用增强 Query；增强 Query 为空时使用原始 Query
 */
public class AttachmentRewriteService {

    private static final Log logger = LogFactory.getLog(AttachmentRewriteService.class);

    /**
     * 构建最终的 effectiveQuery
     * 
     * @param preResult 预处理结果
     * @param originalQuery 原始用户问题
     * @param systemQuestion 系统提供的问题描述（可为 null）
     * @return 最终的 effectiveQuery
     */
    public String buildFinalQuery(AttachmentProcessResult preResult, String originalQuery, String systemQuestion) {
        if (preResult == null) {
            return originalQuery;
        }

        String enhancedQuery = preResult.getEnhancedQuery();
        // An empty enhanced query means nothing usable came out of preprocessing, so the LLM is
        // never called in that case.
        if (enhancedQuery == null || enhancedQuery.isEmpty()) {
            return originalQuery;
        }

        // 检查是否有附件内容需要合并
        boolean hasAttachmentContent = hasExtractedAttachmentContent(preResult, originalQuery);

        if (hasAttachmentContent) {
            // 有附件内容，调用 LLM 进行智能合并
            logger.info("Calling LLM to rewrite query with attachment content");
            String rewrittenQuery = rewriteQueryWithLlm(originalQuery, preResult, systemQuestion);
            
            if (rewrittenQuery != null && !rewrittenQuery.isEmpty()) {
                logger.info("LLM rewrite successful, result length={}", rewrittenQuery.length());
                return rewrittenQuery;
            } else {
                // LLM 调用失败，回退到简单拼接
                logger.warn("LLM rewrite failed, falling back to simple concatenation");
                return enhancedQuery;
            }
        } else {
            // 没有附件内容，直接返回增强 Query
            logger.debug("No attachment content extracted, using enhanced query");
            return enhancedQuery;
        }
    }

    /**
     * 检查预处理结果中是否有提取到的附件内容
     */
    public boolean hasExtractedAttachmentContent(AttachmentProcessResult preResult, String originalQuery) {
        if (preResult == null || !preResult.hasProcessedAttachments()) {
            return false;
        }
        
        List<AttachmentProcessItem> successItems = preResult.getSuccessfulItems();
        if (successItems.isEmpty()) {
            return false;
        }
        
        // 检查 enhancedQuery 是否比原始 query 长，判断是否包含附件内容
        String enhancedQuery = preResult.getEnhancedQuery();
        // The length test below needs more than ten extra characters: with a 20-character original
        // query, an enhanced query of 31 characters or more counts as carrying attachment content,
        // while one of 30 does not. A null originalQuery throws at that comparison.
        if (enhancedQuery == null || enhancedQuery.isEmpty()) {
            return false;
        }
        
        // 如果增强版 Query 比原始 Query 长出 10 个字符以上，说明包含了附件内容
        return enhancedQuery.length() > originalQuery.length() + 10;
    }

    /**
     * 调用 LLM 进行 Query 改写
     */
    public String rewriteQueryWithLlm(String originalQuery, AttachmentProcessResult preResult, String systemQuestion) {
        try {
            // 构建附件内容描述
            StringBuilder attachmentContent = new StringBuilder();
            List<AttachmentProcessItem> successItems = preResult.getSuccessfulItems();
            
            // Items without extracted content are skipped, so successful items that yielded no
            // text add nothing to the prompt.
            for (AttachmentProcessItem item : successItems) {
                if (item.hasExtractedContent()) {
                    attachmentContent.append(String.format(ResManager.loadKDString("【附件：%s】", "AttachmentRewriteService_0", "qmc-pqt-8dcore", new Object[0]), item.getAttachmentName()))
                        .append("\n")
                        .append(item.getExtractedText())
                        .append("\n\n");
                }
            }
            
            // With no usable text there is nothing to merge, and returning null makes
            // buildFinalQuery fall back to the enhanced query.
            if (attachmentContent.length() == 0) {
                return null;
            }
            
            // 获取 Prompt
            PromptService promptService = PromptServiceImpl.getInstance();
            String systemPrompt = promptService.getSystemPrompt(PromptCode.ATTACHMENT_MERGE);
            String userPrompt = promptService.getUserPrompt(PromptCode.ATTACHMENT_MERGE);
            
            // 替换变量
            userPrompt = userPrompt
                .replace("{originalQuery}", originalQuery)
                .replace("{attachmentContent}", attachmentContent.toString().trim())
                .replace("{systemQuestion}", systemQuestion != null ? systemQuestion : "");
            
            // 调用 LLM
            ChatClient chatClient = ChatConfig.chatClient();
            StringBuilder fullResponse = new StringBuilder();
            
            logger.debug("Calling LLM for query rewrite, originalQuery length={}, attachmentContent length={}", 
                originalQuery.length(), attachmentContent.length());
            
            // The text of each streamed chunk is appended in arrival order, and chunks without text
            // are dropped. blockLast waits until the stream completes, so fullResponse is read only
            // after the whole reply is in, and a stream error is rethrown here into the catch
            // below.
            chatClient.request(ChatConfig.requestOptions())
                .system(systemPrompt)
                .user(userPrompt)
                .advisors(new Advisor[]{new LoggingAdvisor()})
                .stream()
                .doOnNext(chatResponse -> {
                    String content = chatResponse.aiMessage().getText();
                    if (content != null) {
                        fullResponse.append(content);
                    }
                })
                .blockLast();
            
            String result = fullResponse.toString();
            
            // 过滤深度思考内容
            result = filterThinkingContent(result);
            
            // A reply made only of thinking blocks is empty after filtering and is treated like a
            // failed call.
            if (result != null && !result.isEmpty()) {
                return result;
            } else {
                logger.warn("LLM rewrite returned empty result");
                return null;
            }
            
        } catch (Exception e) {
            // Exceptions from the prompt lookup, from replace with a null originalQuery, or from
            // the stream all end here and yield null.
            logger.error("Failed to rewrite query with LLM: {}", e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 过滤 LLM 返回中的深度思考内容（<think> 或 <thinking> 标签）
     */
    private String filterThinkingContent(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        
        // The reluctant .*? under (?s) removes each block separately and across line breaks, so
        // text between two blocks survives; for example "<think>a</think>Q<think>b</think>"
        // becomes "Q".
        String result = content;
        
        // 移除 <think>...</think> 标签及其内容
        result = result.replaceAll("(?s)<think>.*?</think>", "");
        
        // 移除 <thinking>...</thinking> 标签及其内容
        result = result.replaceAll("(?s)<thinking>.*?</thinking>", "");
        
        // 移除可能存在的单独开始/结束标签
        result = result.replaceAll("</?think>", "");
        // Unpaired tags are removed last and the text they enclosed stays in place, so "<think>Q"
        // becomes "Q".
        result = result.replaceAll("</?thinking>", "");
        
        // 去除首尾空白
        result = result.trim();
        
        return result;
    }
}
