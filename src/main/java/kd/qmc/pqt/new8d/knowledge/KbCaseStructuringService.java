/*
 * Extracts structured 8D report data from one case's text by running nine language-model stages in
 * parallel and saving the combined result. The caller's thread first fills a prompt map with the
 * system and user prompt for D1–D8 and the report meta stage. Only after that map is complete are
 * the nine tasks submitted to New8dThreadPool, and the tasks only read it. Each task streams one
 * chat reply into a string. The caller waits at most ten minutes for all of them, copies whichever
 * results are done into a KbCaseStructuredData, saves it through the repository and returns it
 * even when saving fails.
 */
package kd.qmc.pqt.new8d.knowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.ai.nova.chat.ChatClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.config.New8dThreadPool;
import kd.qmc.pqt.new8d.knowledge.model.KbCaseStructuredData;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;

/**
 * 知识库历史案例结构化服务
 * <p>
 * 从8D报告文本中提取D1-D8结构化数据并存入结构化表
 * 使用两步法：PromptCache预加载 → 并行提取D1-D8+META
 * 每个Stage独立提取
 */
public class KbCaseStructuringService {

    private static final Log logger = LogFactory.getLog(KbCaseStructuringService.class);
    /**
     * Eager singleton, built when the class loads; the constructor binds the repository once, so
     * every caller shares the same repository reference.
     */
    private static final KbCaseStructuringService INSTANCE = new KbCaseStructuringService();

    /**
     * 并行任务超时时间（分钟）
     */
    private static final long TASK_TIMEOUT_MINUTES = 10;

    /**
     * 用户提示词中的片段占位符
     */
    private static final String SEGMENTS_PLACEHOLDER = "{{segments}}";

    private final KbCaseStructuredRepository repository;

    private KbCaseStructuringService() {
        this.repository = KbCaseStructuredRepository.getInstance();
    }

    public static KbCaseStructuringService getInstance() {
        return INSTANCE;
    }

    /**
     * 对单份文档执行9阶段并行结构化提取
     * 流程：主线程预加载所有提示词 → 并行提取D1-D8 + Meta
     *
     * @param documentId 文档ID
     * @param datasetId 数据集ID
     * @param title 案例标题
     * @param segments 拼接好的待分析片段文本
     * @return 结构化数据实体
     */
    public KbCaseStructuredData structureDocument(String documentId, String datasetId, String title, String segments) {
        logger.info("[KbCaseStructuringService] 开始并行结构化提取: documentId={}, title={}", documentId, title);
        long startTime = System.currentTimeMillis();

        // ========== 第一步：主线程预加载所有9个阶段的提示词 ==========
        PromptService promptService = PromptServiceImpl.getInstance();
        // Sized for exactly the nine stage codes below; each value is a two-element array of
        // system prompt then user prompt, either of which may be null.
        Map<PromptCode, String[]> promptCache = new HashMap<>(9);
        PromptCode[] stageCodes = {
            PromptCode.KB_D1_STRUCTURING, PromptCode.KB_D2_STRUCTURING,
            PromptCode.KB_D3_STRUCTURING, PromptCode.KB_D4_STRUCTURING,
            PromptCode.KB_D5_STRUCTURING, PromptCode.KB_D6_STRUCTURING,
            PromptCode.KB_D7_STRUCTURING, PromptCode.KB_D8_STRUCTURING,
            PromptCode.KB_REPORT_META_STRUCTURING
        };
        // Prompts are looked up here on the calling thread rather than inside the tasks; a null
        // system prompt is kept as is and makes that stage return null without calling the model.
        for (PromptCode code : stageCodes) {
            String sys = promptService.getSystemPrompt(code);
            String usr = promptService.getUserPrompt(code);
            promptCache.put(code, new String[]{sys, usr});
        }
        logger.info("[KbCaseStructuringService] 主线程预加载{}个阶段提示词完成", promptCache.size());

        // ========== 第二步：各Stage并行提取 ==========
        CompletableFuture<String> futureD1 = submitStageTask(PromptCode.KB_D1_STRUCTURING, segments, "D1", promptCache);
        CompletableFuture<String> futureD2 = submitStageTask(PromptCode.KB_D2_STRUCTURING, segments, "D2", promptCache);
        CompletableFuture<String> futureD3 = submitStageTask(PromptCode.KB_D3_STRUCTURING, segments, "D3", promptCache);
        CompletableFuture<String> futureD4 = submitStageTask(PromptCode.KB_D4_STRUCTURING, segments, "D4", promptCache);
        CompletableFuture<String> futureD5 = submitStageTask(PromptCode.KB_D5_STRUCTURING, segments, "D5", promptCache);
        CompletableFuture<String> futureD6 = submitStageTask(PromptCode.KB_D6_STRUCTURING, segments, "D6", promptCache);
        CompletableFuture<String> futureD7 = submitStageTask(PromptCode.KB_D7_STRUCTURING, segments, "D7", promptCache);
        CompletableFuture<String> futureD8 = submitStageTask(PromptCode.KB_D8_STRUCTURING, segments, "D8", promptCache);
        CompletableFuture<String> futureMeta = submitStageTask(PromptCode.KB_REPORT_META_STRUCTURING, segments, "META", promptCache);

        // 等待全部完成
        List<CompletableFuture<String>> allFutures = new ArrayList<>();
        allFutures.add(futureD1);
        allFutures.add(futureD2);
        allFutures.add(futureD3);
        allFutures.add(futureD4);
        allFutures.add(futureD5);
        allFutures.add(futureD6);
        allFutures.add(futureD7);
        allFutures.add(futureD8);
        allFutures.add(futureMeta);

        try {
            // Each stage catches its own exceptions and completes with null, so this wait normally
            // ends only by completion, timeout or interruption. Any of these is logged and the
            // code continues with whatever stages have finished.
            CompletableFuture.allOf(allFutures.toArray(new CompletableFuture[0]))
                    .get(TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (Exception e) {
            logger.warn("[KbCaseStructuringService] 等待并行任务超时或中断: documentId={}", documentId, e);
        }

        // 收集结果
        KbCaseStructuredData data = new KbCaseStructuredData();
        data.setKbDocumentId(documentId);
        data.setKbDatasetId(datasetId);
        data.setTitle(title);

        // A stage still running after the timeout yields null here rather than blocking, so a slow
        // stage leaves only its own field empty.
        data.setD1Team(getFutureResult(futureD1, "D1"));
        data.setD2ProblemDesc(getFutureResult(futureD2, "D2"));
        data.setD3Containment(getFutureResult(futureD3, "D3"));
        data.setD4RootCause(getFutureResult(futureD4, "D4"));
        data.setD5Corrective(getFutureResult(futureD5, "D5"));
        data.setD6Verification(getFutureResult(futureD6, "D6"));
        data.setD7Preventive(getFutureResult(futureD7, "D7"));
        data.setD8Recognition(getFutureResult(futureD8, "D8"));
        data.setReportMeta(getFutureResult(futureMeta, "META"));

        // The measured time includes prompt loading, the parallel wait and result collection, but
        // not the save.
        long cost = System.currentTimeMillis() - startTime;
        logger.info("[KbCaseStructuringService] 并行结构化提取完成: documentId={}, costMs={}", documentId, cost);

        // 持久化到结构化表
        try {
            // A save failure is only logged; the caller still gets the in-memory data and cannot
            // tell from the return value whether it was stored.
            repository.save(data);
            logger.info("[KbCaseStructuringService] 结构化数据持久化成功: documentId={}", documentId);
        } catch (Exception e) {
            logger.error("[KbCaseStructuringService] 结构化数据持久化失败: documentId={}", documentId, e);
            // 不抛异常，继续返回data
        }

        return data;
    }

    /**
     * 提交单个阶段的提取任务（预加载提示词版）
     * 直接使用主线程预加载的promptCache
     *
     * @param promptCode 提示码
     * @param segments 待分析文本（替换{{segments}}占位符）
     * @param stageName 阶段名称（用于日志）
     * @param promptCache 预加载的提示词缓存
     * @return 异步Future
     */
    private CompletableFuture<String> submitStageTask(PromptCode promptCode, String segments,
                                                       String stageName, Map<PromptCode, String[]> promptCache) {
        // Runs the stage on New8dThreadPool through its execute method used as the executor. The
        // task resolves to the full reply text, or to null when the prompt is missing, the reply
        // is empty or any exception occurs, so it never completes exceptionally from its own body.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String[] prompts = promptCache.get(promptCode);
                // Only the system prompt is required; a missing user prompt is sent as an empty
                // string further down.
                if (prompts == null || prompts[0] == null) {
                    logger.warn("[KbCaseStructuringService] 阶段[{}]提示词未找到: {}", stageName, promptCode);
                    return null;
                }
                String systemPrompt = prompts[0];
                String userPrompt = prompts[1];

                // 将{{segments}}占位符替换为待分析文本
                if (userPrompt != null) {
                    // String.replace swaps every occurrence of the placeholder; null segments
                    // become empty text, so the model still receives the rest of the template.
                    userPrompt = userPrompt.replace(SEGMENTS_PLACEHOLDER, segments != null ? segments : "");
                }

                // 直接使用ChatConfig的ChatClient进行流式调用
                ChatClient chatClient = ChatConfig.chatClient();
                StringBuilder result = new StringBuilder();
                // blockLast holds this pool thread until the stream ends, so the reply is fully
                // assembled before the length check below; null or empty chunks are skipped.
                chatClient.request(ChatConfig.requestOptions())
                        .advisors(new LoggingAdvisor())
                        .system(systemPrompt)
                        .user(userPrompt != null ? userPrompt : "")
                        .stream()
                        .doOnNext(chatResponse -> {
                            String text = chatResponse.aiMessage().getText();
                            if (text != null && text.length() > 0) {
                                result.append(text);
                            }
                        })
                        .blockLast();

                // An empty reply is reported as null, the same value used for failures, so the
                // saved field cannot show which of the two happened.
                if (result.length() == 0) {
                    logger.info("[KbCaseStructuringService] 阶段[{}]提取完成, 内容为空", stageName);
                    return null;
                }

                String content = result.toString();
                logger.info("[KbCaseStructuringService] 阶段[{}]提取完成, 内容长度={}", stageName, content.length());
                return content;
            } catch (Exception e) {
                logger.error("[KbCaseStructuringService] 阶段[{}]提取异常", stageName, e);
                return null;
            }
        }, New8dThreadPool::execute);
    }

    /**
     * 取已完成任务的结果，未完成或异常时返回null
     */
    private String getFutureResult(CompletableFuture<String> future, String stageName) {
        try {
            // isDone keeps this from blocking on a stage that outlived the shared timeout; for a
            // finished future get returns at once, and any exception it throws is logged and
            // turned into null.
            return future.isDone() ? future.get() : null;
        } catch (Exception e) {
            logger.warn("[KbCaseStructuringService] 获取阶段[{}]结果异常", stageName, e);
            return null;
        }
    }

}
