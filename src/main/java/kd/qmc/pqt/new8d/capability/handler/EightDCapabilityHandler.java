/*
 * Runs one 8D analysis turn for a session: it checks whether a graph checkpoint already exists for
 * the session id, builds the main or lightweight workflow graph, and then either lets the
 * attachment dispatcher answer directly or preprocesses attachments into a rewritten query. It
 * then either updates the saved graph state with the user's feedback or seeds fresh inputs, and
 * streams subgraph output back through the context's pusher and message helper. The session id
 * string is the graph thread id and is the one key shared by checkpoint lookups, the
 * RunnableConfig and the LifecycleListener. A static registry routes tool results seen in the
 * stream to output processors. Every early or normal return calls completeMessageLifecycle, while
 * an exception is logged and rethrown without it.
 */
package kd.qmc.pqt.new8d.capability.handler;

import com.alibaba.fastjson.JSON;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.data.message.ToolResponseMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.ChatResponseMetadata;
import kd.ai.nova.graph.CompiledGraph;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.ai.nova.graph.observation.GraphObservationLifecycleListener;
import kd.ai.nova.graph.streaming.StreamingOutput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.AttachmentPreprocessService;
import kd.qmc.pqt.new8d.attachment.AttachmentRewriteService;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.intent.AttachmentIntentDispatcher;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessResult;
import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.capability.CapabilityHandler;
import kd.qmc.pqt.new8d.config.ChatConfig;
import kd.qmc.pqt.new8d.config.GraphConfig;
import kd.qmc.pqt.new8d.config.New8dThreadPool;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.factory.GraphFactory;
import kd.qmc.pqt.new8d.listener.LifecycleListener;
import kd.qmc.pqt.new8d.persistence.MessagePersistenceFactory;
import kd.qmc.pqt.new8d.tool.processor.AnalysisToolOutputProcessor;
import kd.qmc.pqt.new8d.tool.processor.KnowledgeToolOutputProcessor;
import kd.qmc.pqt.new8d.tool.processor.ReportOutputProcessor;
import kd.qmc.pqt.new8d.tool.processor.ToolOutputProcessor;
import kd.qmc.pqt.new8d.tool.processor.ToolOutputProcessorRegistry;
import kd.qmc.pqt.new8d.utils.LocaleHelper;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 8D 分析能力处理器
 * 统一处理 8D 分析、轻量级分析等场景
 * 
 * 支持的能力 ID 前缀：
 * - "8d-analysis" 或 capabilityType = "eightd" -> 完整 8D 分析
 * - "light-analysis" -> 轻量级 8D 分析
 *
 */
public class EightDCapabilityHandler implements CapabilityHandler {

    private static final Log logger = LogFactory.getLog(EightDCapabilityHandler.class);
    
    /**
     * Built once when the class loads and shared by every execution of every handler instance.
     */
    private static final ToolOutputProcessorRegistry TOOL_OUTPUT_REGISTRY = buildToolOutputRegistry();

    /**
     * Several tool names share one processor instance: the four names in the first group all reach
     * the processor built with "8d_d4data", and each remaining name has its own processor with its
     * own key string.
     */
    private static ToolOutputProcessorRegistry buildToolOutputRegistry() {
        ToolOutputProcessor d4AnalysisProcessor = new AnalysisToolOutputProcessor("8d_d4data");
        ToolOutputProcessor d7AnalysisProcessor = new AnalysisToolOutputProcessor("8d_d7data");
        ToolOutputProcessor d5AnalysisProcessor = new AnalysisToolOutputProcessor("8d_d5data");

        return new ToolOutputProcessorRegistry()
                .register("risk_analysis", d4AnalysisProcessor)
                .register("five_why_analysis", d4AnalysisProcessor)
                .register("fishbone_analysis", d4AnalysisProcessor)
                .register("fault_tree_analysis", d4AnalysisProcessor)
                .register("preventive_action_analysis", d7AnalysisProcessor)
                .register("corrective_actions_analysis", d5AnalysisProcessor)
                .register("search_knowledge_base", new KnowledgeToolOutputProcessor())
                .register("submit_problem_description", new ReportOutputProcessor("8d_d2data"));
    }
    
    /**
     * matches() tests both id prefixes with startsWith, and buildWorkflowGraph picks the
     * lightweight graph by the same prefix test, so an id such as "light-analysis-x" is matched
     * here and runs the lightweight graph.
     */
    private static final String CAPABILITY_TYPE_EIGHTD = "eightd";
    private static final String CAPABILITY_ID_PREFIX = "8d-analysis";
    private static final String LIGHTWEIGHT_ID_PREFIX = "light-analysis";
    
    @Override
    public void execute(CapabilityContext context) throws Exception {
        logger.info("EightDCapabilityHandler executing for sessionId={}, chatSessionId={}, capabilityId={}, capabilityType={}",
                   context.getSessionId(), context.getChatSessionId(),
                   context.getCapabilityId(), context.getCapabilityType());
        
        // Evaluated before anything else so later steps know whether to resume a saved workflow or
        // start a new one; resolveCurrentDStep reads the same checkpoint again later.
        boolean workflowStateExists = checkWorkflowStateExists(context.getSessionIdStr());
        
        // Called outside the try, so a failure here is not logged by this method's error handler.
        startMessageLifecycle(context);
        
        try {
            RunnableConfig config = buildRunnableConfig(context);

            // The graph is built even on the direct-handle path below, which returns before the
            // graph is used.
            CompiledGraph graph = buildWorkflowGraph(context, workflowStateExists, config);

            // When the dispatcher handles the attachments itself, the graph never runs; the last
            // recommended questions are replayed instead so the user still gets follow-up options.
            List<Long> attachmentIds = getAttachmentIds(context);
            if (!attachmentIds.isEmpty()) {
                AttachmentIntentDispatcher dispatcher = new AttachmentIntentDispatcher();
                if (dispatcher.tryDirectHandle(context, attachmentIds)) {
                    pushRecommendQuestionsForDirectHandle(context);
                    completeMessageLifecycle(context);
                    return;
                }
            }
            
            // An empty query means the user was asked to confirm how to handle failed attachments
            String finalQuery = processAttachments(context, attachmentIds);
            // processAttachments returns null when there are no attachments, and null does not
            // equal "", so that path continues to the graph.
            if ("".equals(finalQuery)) {
                completeMessageLifecycle(context);
                return;
            }
            
            // Filled in place by buildInputsAndUpdateState; config is reassigned because updating
            // graph state returns a new config that the stream must use.
            Map<String, Object> inputs = new HashMap<>(16);
            config = buildInputsAndUpdateState(context, graph, config, workflowStateExists,
                                               attachmentIds, finalQuery, inputs);

            // Blocks until the graph stream finishes, so completeMessageLifecycle runs only after
            // all output has been pushed.
            executeWorkflow(graph, inputs, config, context);
            
            completeMessageLifecycle(context);
            
            logger.info("EightDCapabilityHandler completed successfully for sessionId={}", 
                       context.getSessionId());
            
        } catch (Exception e) {
            logger.error("EightDCapabilityHandler execute error for sessionId={}", 
                        context.getSessionId(), e);
            // Rethrown after logging; completeMessageLifecycle is not reached on this path.
            throw e;
        }
    }
    
    private void startMessageLifecycle(CapabilityContext context) {
        if (context.getMessageHelper() != null) {
            context.getMessageHelper().start();
        }
    }
    
    private void completeMessageLifecycle(CapabilityContext context) {
        if (context.getMessageHelper() != null) {
            context.getMessageHelper().complete();
        }
    }
    
    /**
     * The thread id is the session id string, the same key checkWorkflowStateExists and
     * resolveCurrentDStep use, so checkpoints saved by this run can be found on the next turn;
     * parallel graph branches run on New8dThreadPool.
     */
    private RunnableConfig buildRunnableConfig(CapabilityContext context) {
        return RunnableConfig.builder()
                .addMetadata("__TYPE__", context.getCapabilityId())
                .defaultParallelExecutor(New8dThreadPool::execute)
                .threadId(context.getSessionIdStr())
                .build();
    }
    
    /**
     * Creates fresh meter and observation registries on every call, so metrics are not accumulated
     * across requests. When state exists, the graph context receives the raw query as human
     * feedback together with the config; attachment rewriting has not happened yet at this point.
     */
    private CompiledGraph buildWorkflowGraph(CapabilityContext context, boolean workflowStateExists,
                                              RunnableConfig config) throws Exception {
        MeterRegistry meterRegistry = new SimpleMeterRegistry();
        ObservationRegistry observationRegistry = ObservationRegistry.create();

        GraphObservationLifecycleListener graphLifecycleListener =
                new GraphObservationLifecycleListener(observationRegistry);

        // The LifecycleListener gets the thread id, or "" when the config has none.
        GraphContext.Builder graphContextBuilder = GraphContext.builder()
                .lifecycleListener(graphLifecycleListener, new LifecycleListener(config.threadId().orElse("")))
                .observationRegistry(observationRegistry)
                .meterRegistry(meterRegistry)
                .checkpointSaver(GraphConfig.checkpointSaver())
                .requestOptions(ChatConfig.requestOptions())
                .chatClient(ChatConfig.chatClient());

        if (workflowStateExists) {
            graphContextBuilder.humanFeedback(context.getQuery())
                    .runnableConfig(config);
        }

        GraphContext graphContext = graphContextBuilder.build();
        GraphFactory graphFactory = new GraphFactory(graphContext);


        if (context.getCapabilityId() != null && context.getCapabilityId().startsWith(LIGHTWEIGHT_ID_PREFIX)) {
            return graphFactory.createLightweightGraph();
        } else {
            return graphFactory.createMainGraph();
        }
    }
    
    /**
     * Turns a null list into a new empty list so every later isEmpty check and map entry works
     * without null checks.
     */
    private List<Long> getAttachmentIds(CapabilityContext context) {
        return context.getAttachmentIds() != null ? context.getAttachmentIds() : new ArrayList<>();
    }
    
    /**
     * Returns null when there are no attachments, "" after asking the user to confirm a failed
     * preprocessing, and otherwise the query rebuilt from the preprocessing result, the user's
     * query and the last assistant message.
     */
    private String processAttachments(CapabilityContext context, List<Long> attachmentIds) {
        if (attachmentIds.isEmpty()) {
            return null;
        }

        AttachmentPreprocessService preprocessService = new AttachmentPreprocessService();

        MessagePusher messagePusher = context.getMessagePusher();

        AttachmentProcessResult preResult = preprocessService.preprocess(
                attachmentIds, context.getQuery(), messagePusher);
        
        logger.info("Attachment preprocessing completed: status={}, attachmentCount={}", 
            preResult.getStatus(), attachmentIds.size());

        if (preResult.needUserConfirm()) {
            String errorDetail = preResult.getErrorMessage();
            // A null or empty error message is replaced by a localized generic failure text so the
            // user message always has a reason.
            if (errorDetail == null || errorDetail.isEmpty()) {
                errorDetail = ResManager.loadKDString("部分附件识别失败", "EightDCapabilityHandler_3", "qmc-pqt-8dcore", new Object[0]);
            }
            logger.warn("Attachment preprocessing failed, requesting user confirmation: {}", errorDetail);
            
            if (messagePusher != null) {
                // For SSE pushers, immediate saving is switched on only while the failure notice
                // and choices are pushed, then switched off again.
                if (messagePusher instanceof SseMessagePusher) {
                    ((SseMessagePusher) messagePusher).saveImmediately(true);
                }
                
                // The first localized string carries a %s placeholder that receives errorDetail;
                // the second line is appended after a newline before formatting.
                String failureMsg = String.format(
                        ResManager.loadKDString("附件识别遇到问题：%s", "EightDCapabilityHandler_4", "qmc-pqt-8dcore", new Object[0]) + "\n" +
                        ResManager.loadKDString("您可以选择以下操作：", "EightDCapabilityHandler_5", "qmc-pqt-8dcore", new Object[0]), errorDetail);
                
                messagePusher.pushChat(failureMsg, 0);
                messagePusher.pushStreamDone();
                
                // The three localized labels are sent as one JSON array of strings with
                // recommend-question options, each push closed by its own stream-done.
                List<String> choiceLabels = new ArrayList<>();
                choiceLabels.add(ResManager.loadKDString("重新上传附件", "EightDCapabilityHandler_6", "qmc-pqt-8dcore", new Object[0]));
                choiceLabels.add(ResManager.loadKDString("忽略附件继续", "EightDCapabilityHandler_7", "qmc-pqt-8dcore", new Object[0]));
                choiceLabels.add(ResManager.loadKDString("取消", "EightDCapabilityHandler_8", "qmc-pqt-8dcore", new Object[0]));
                String questionsJson = SerializationUtils.toJsonString(choiceLabels);
                messagePusher.pushChat(questionsJson, 0, MessageOptions.recommendQuestionsOptions());
                messagePusher.pushStreamDone();
                
                if (messagePusher instanceof SseMessagePusher) {
                    ((SseMessagePusher) messagePusher).saveImmediately(false);
                }
            }
            
            // The empty string tells execute to complete the lifecycle and stop before running the
            // graph.
            return "";
        }

        // Progress notes are pushed as think messages, each closed with stream-done.
        if (context.getMessagePusher() != null) {
            context.getMessagePusher().pushThinkChat(
                ResManager.loadKDString("附件识别完成，正在整合内容...", "EightDCapabilityHandler_9", "qmc-pqt-8dcore", new Object[0]), 0);
            context.getMessagePusher().pushStreamDone();
        }
        
        // Stays null if the lookup fails, and the rewrite then proceeds without the previous
        // assistant content.
        String systemQuestion = null;
        try {
            systemQuestion = MessagePersistenceFactory.getInstance().findLastAssistantContent(context.getSessionId());
        } catch (Exception e) {
            logger.warn("Failed to query last assistant message, continuing without context", e);
        }

        AttachmentRewriteService rewriteService = new AttachmentRewriteService();
        String finalQuery = rewriteService.buildFinalQuery(preResult, context.getQuery(), systemQuestion);
        
        // Only the length is logged, not the query text.
        if (finalQuery != null && !finalQuery.isEmpty()) {
            logger.debug("Final query set for HUMAN_FEEDBACK, length={}", finalQuery.length());
        }
        
        try {
            // Write-back failures are logged and ignored; they do not change finalQuery.
            MessageContentBuilder.batchUpdateAttachmentContent(preResult.getItems());
        } catch (Exception e) {
            logger.warn("Failed to write back attachment content, continuing", e);
        }

        if (context.getMessagePusher() != null) {
            context.getMessagePusher().pushThinkChat(
                ResManager.loadKDString("内容整合完成，正在启动分析流程...", "EightDCapabilityHandler_10", "qmc-pqt-8dcore", new Object[0]), 0);
            context.getMessagePusher().pushStreamDone();
        }

        return finalQuery;
    }
    
    /**
     * Two modes: for an existing workflow, the saved state is updated through graph.updateState
     * and the returned config replaces the old one; for a new workflow, the user text and the
     * default init inputs go into inputs. Both modes then add the same session, trace, locale and
     * attachment keys. In both modes the text is finalQuery when non-empty and otherwise the raw
     * query; for example, with no attachments finalQuery is null, so the raw query is used.
     */
    private RunnableConfig buildInputsAndUpdateState(CapabilityContext context, CompiledGraph graph,
                                                      RunnableConfig config,
                                                      boolean workflowStateExists,
                                                      List<Long> attachmentIds,
                                                      String finalQuery,
                                                      Map<String, Object> inputs) throws Exception {
        // Resolved before the state update so it reads the checkpoint's next node as it was saved
        // on the previous turn.
        DStep currentDStep = resolveCurrentDStep(context);

        if (workflowStateExists) {
            Map<String, Object> updateMap = new HashMap<>();
            String feedbackContent = (finalQuery != null && !finalQuery.isEmpty()) ? finalQuery : context.getQuery();
            updateMap.put("human_feedback", feedbackContent);
            updateMap.put("attachment_ids", attachmentIds);
            updateMap.put("chatTraceId", context.getChatTraceId());
            updateMap.put("chatSessionId", context.getChatSessionId());
            updateMap.put("sessionId", context.getSessionId());
            updateMap.put("capabilityId", context.getCapabilityId());
            
            // A null step leaves current_d_step out of the updated state rather than writing null.
            if (currentDStep != null) {
                updateMap.put("current_d_step", currentDStep.getCode());
            }
            
            config = graph.updateState(config, updateMap);
            logger.debug("Updated state for existing workflow, sessionIdStr={}",
                    context.getSessionIdStr());
            
            inputs.put("attachment_ids", attachmentIds);
        } else {
            String userInput = (finalQuery != null && !finalQuery.isEmpty()) ? finalQuery : context.getQuery();
            inputs.put("input", userInput);
            inputs.put("user_input", userInput);
            inputs.put("human_feedback", userInput);
            
            Map<String, Object> initInputs = GraphConfig.initInputs();
            // Merged after the three user-text keys, so an init input with the same key name
            // replaces them.
            inputs.putAll(initInputs);
        }

        // These common keys are written after initInputs and so take precedence over any
        // same-named default.
        inputs.put("sessionId", context.getSessionId());
        inputs.put("chatSessionId", context.getChatSessionId());
        inputs.put("chatTraceId", context.getChatTraceId());
        inputs.put("capabilityId", context.getCapabilityId());
        inputs.put("license_type", context.getLicenseType());
        // The pusher object itself travels in the graph inputs so graph nodes can push messages.
        inputs.put("messagePusher", context.getMessagePusher());

        inputs.put("attachment_ids", attachmentIds);

        inputs.put("user_locale", LocaleHelper.getCurrentLocale());

        // Written only when this turn has attachments, so an empty list never overwrites an
        // accumulated value.
        if (!attachmentIds.isEmpty()) {
            inputs.put("accumulated_attachment_ids", attachmentIds);
        }
        
        if (currentDStep != null) {
            inputs.put("current_d_step", currentDStep.getCode());
            logger.debug("Passing current DStep to inputs: {}", currentDStep.getCode());
        }
        
        return config;
    }
    
    /**
     * wasReasoning is shared across all stream events so the switch from reasoning to normal text
     * can be detected once per transition.
     */
    private void executeWorkflow(CompiledGraph graph, Map<String, Object> inputs, RunnableConfig config, 
                                  CapabilityContext context) {
        final MessageOptions streamOpts = MessageOptions.streamChatOptions();
        final AtomicBoolean wasReasoning = new AtomicBoolean(false);

        // Only subgraph events that are StreamingOutput with a non-blank agent reach the handlers;
        // every other event is dropped. Each accepted event first turns off immediate saving on
        // the pusher.
        graph
                .stream(inputs, config)
                .filter(x -> x.isSubGraph()
                        && (x instanceof StreamingOutput<?>)
                        && StringUtils.isNotBlank(x.agent()))
                .doOnNext(x -> {
                    ((SseMessagePusher) context.getMessagePusher()).saveImmediately(false);

                    StreamingOutput<?> streamingOutput = (StreamingOutput<?>) x;
                    ChatMessage message = streamingOutput.message();

                    // Message types other than AI messages and tool responses are ignored.
                    if (message instanceof AiMessage) {
                        handleAiMessage(streamingOutput, (AiMessage) message, context, streamOpts, wasReasoning);
                    } else if (message instanceof ToolResponseMessage) {
                        handleToolResponse((ToolResponseMessage) message, context);
                    }
                })
                .doOnError(throwable -> handleWorkflowError(throwable, context))
                .blockLast();
    }

    /**
     * A null text is skipped, and a message carrying tool calls only closes the current stream
     * segment. Otherwise a trailing blank line is stripped, the chunk is classified as reasoning
     * or normal text, and it is pushed through the message helper.
     */
    private void handleAiMessage(StreamingOutput<?> streamingOutput, AiMessage message,
                                  CapabilityContext context,
                                  MessageOptions opts, AtomicBoolean wasReasoning) {
        String content = message.text();
        if (content == null) {
            return;
        }

        if (message.hasToolCalls()) {
            context.getMessagePusher().pushStreamDone();
            return;
        }

        // For example, "abc\n\n" becomes "abc", while a chunk that is exactly "\n\n" is dropped
        // entirely.
        if (content.endsWith("\n\n")) {
            if (content.length() > 2) {
                content = content.substring(0, content.length() - 2);
            } else {
                return;
            }
        }

        boolean isReasoning = false;
        Object originData = streamingOutput.getOriginData();

        // Origin data that is not a ChatResponse is treated as normal text; otherwise the
        // metadata's "reasoning" flag decides, defaulting to false.
        if (originData instanceof ChatResponse) {
            ChatResponse chatResponse = (ChatResponse) originData;
            ChatResponseMetadata chatResponseMetadata = chatResponse.metadata();
            isReasoning = (Boolean) chatResponseMetadata.getOrDefault("reasoning", false);
        }

        if (isReasoning) {
            wasReasoning.set(true);
            context.getMessageHelper().pushThink(content);
        } else {
            // compareAndSet closes the think stream exactly once, on the first normal chunk after
            // reasoning, before that text is pushed.
            if (wasReasoning.compareAndSet(true, false)) {
                context.getMessagePusher().pushStreamDone();
            }
            context.getMessageHelper().pushText(content, opts);
        }
    }
    
    /**
     * Each result with non-null text is unwrapped by transform and handed to the processor
     * registered for its tool name; results with null text are skipped.
     */
    private void handleToolResponse(ToolResponseMessage toolResponseMessage, CapabilityContext context) {
        for (ToolExecutionResultMessage output : toolResponseMessage.getMessages()) {
            String toolName = output.name();
            String jsonStr = output.text();
            
            if (jsonStr != null) {
                ToolOutputProcessor processor = TOOL_OUTPUT_REGISTRY.getProcessor(toolName);
                processor.process(transform(jsonStr), context);
            }
        }
    }
    
    /**
     * Trims the text and, when it is wrapped in double quotes, parses it as a JSON string to
     * remove one layer of serialization; for example, a quoted JSON object with escaped inner
     * quotes becomes the plain object text. A lone double quote both starts and ends with a quote,
     * so it also goes to the parser, fails and raises AIDataParseException with phase "transform".
     */
    private String transform(String jsonStr) {
        String trimmed = jsonStr.trim();
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            try {
                trimmed = JSON.parseObject(trimmed, String.class);
            } catch (Exception e) {
                throw new AIDataParseException(
                    "Failed to parse double-serialized JSON string", 
                    e, 
                    jsonStr, 
                    "transform"
                );
            }
        }
        return trimmed;
    }
    
    /**
     * Only AIDataParseException produces a user-facing message, a localized request to retry with
     * a clearer description; it also logs the parse phase and the raw data. Other errors get no
     * message here.
     */
    private void handleWorkflowError(Throwable throwable, CapabilityContext context) {
        if (throwable instanceof AIDataParseException) {
            AIDataParseException parseException = (AIDataParseException) throwable;
            logger.error(
                "AI data parse error, phase:{}, rawData:{}, errorMessage:{}",
                parseException.getParsePhase(),
                parseException.getRawData(),
                parseException.getMessage(),
                parseException
            );

            String userMessage = ResManager.loadKDString(
                "助手繁忙，请尝试重新输入，尽量准确说明您的需求。", "EightDCapabilityHandler_12", "qmc-pqt-8dcore", new Object[0]);

            if (context.getMessageHelper() != null) {
                context.getMessageHelper().pushMessages(userMessage);
            }
        }
    }
    
    /**
     * Matches when the type is "eightd", when the id starts with either prefix, or when both id
     * and type are null or empty, so this handler also takes requests that name no capability. For
     * example, ("", null) matches, ("x", "eightd") matches by type, and ("light-analysis-2",
     * "other") matches by id.
     */
    @Override
    public boolean matches(String capabilityId, String capabilityType) {
        boolean matchByType = CAPABILITY_TYPE_EIGHTD.equals(capabilityType);
        boolean matchById = capabilityId != null && 
                           (capabilityId.startsWith(CAPABILITY_ID_PREFIX) || 
                            capabilityId.startsWith(LIGHTWEIGHT_ID_PREFIX));
        boolean matchAll = (capabilityId == null || capabilityId.isEmpty()) && 
                          (capabilityType == null || capabilityType.isEmpty());
        
        boolean matched = matchByType || matchById || matchAll;
        
        if (matched) {
            logger.debug("EightDCapabilityHandler matched: capabilityId={}, capabilityType={}", 
                        capabilityId, capabilityType);
        }
        
        return matched;
    }
    
    @Override
    public String getHandlerName() {
        return "EightDCapabilityHandler";
    }
    
    /**
     * Returns false for a missing session id and for any lookup failure, so an unreadable
     * checkpoint makes the turn start a new workflow instead of failing.
     */
    private boolean checkWorkflowStateExists(String sessionIdStr) {
        if (sessionIdStr == null || sessionIdStr.isEmpty()) {
            return false;
        }
        
        try {
            BaseCheckpointSaver saver = GraphConfig.checkpointSaver();
            RunnableConfig runnableConfig = RunnableConfig.builder()
                    .threadId(sessionIdStr)
                    .build();
            
            Optional<Checkpoint> checkpoint = saver.get(runnableConfig);
            boolean exists = checkpoint.isPresent();
            
            logger.debug("Workflow state exists check: sessionId={}, exists={}", sessionIdStr, exists);
            return exists;
        } catch (Exception e) {
            logger.warn("Failed to check workflow state exists: sessionId={}", sessionIdStr, e);
            return false;
        }
    }

    /**
     * Lowercases the checkpoint's next node id and returns the first DStep, in declaration order,
     * whose lowercased name equals it or prefixes it followed by "_"; a constant named X therefore
     * matches node ids "x" and "x_anything". If there is no checkpoint, no match or an exception,
     * it falls back to the step extracted from the capability id, which may be null.
     */
    private DStep resolveCurrentDStep(CapabilityContext context) {
        try {
            BaseCheckpointSaver saver = GraphConfig.checkpointSaver();
            RunnableConfig runnableConfig = RunnableConfig.builder()
                    .threadId(context.getSessionIdStr())
                    .build();
            java.util.Optional<Checkpoint> checkpointOpt = saver.get(runnableConfig);

            if (checkpointOpt.isPresent()) {
                Checkpoint checkpoint = checkpointOpt.get();
                String nextNodeId = checkpoint.getNextNodeId();
                if (nextNodeId != null) {
                    String normalized = nextNodeId.toLowerCase();
                    for (DStep step : DStep.values()) {
                        String code = step.name().toLowerCase();
                        if (code.equals(normalized) || normalized.startsWith(code + "_")) {
                            logger.debug("resolveCurrentDStep from checkpoint: sessionId={}, nextNodeId={}, step={}",
                                    context.getSessionIdStr(), nextNodeId, step);
                            return step;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("resolveCurrentDStep from checkpoint failed, fallback to capabilityId, sessionId={}",
                    context.getSessionIdStr(), e);
        }

        // Reached both when the checkpoint yields no step and after a checkpoint failure.
        DStep step = AttachmentIntentDispatcher.extractDStepFromCapabilityId(context.getCapabilityId());
        if (step != null) {
            logger.debug("resolveCurrentDStep fallback to capabilityId: capabilityId={}, step={}",
                    context.getCapabilityId(), step);
        }
        return step;
    }
    
    /**
     * Replays the session's most recent recommended questions, aimed at the recommendQuestion area
     * for SSE pushers. Any failure is logged and not thrown, so the direct-handle path in execute
     * still completes the lifecycle.
     */
    private void pushRecommendQuestionsForDirectHandle(CapabilityContext context) {
        MessagePusher messagePusher = context.getMessagePusher();
        if (messagePusher == null) {
            logger.warn("pushRecommendQuestionsForDirectHandle: messagePusher is null");
            return;
        }
        
        try {
            String lastRecommendQuestions = MessagePersistenceFactory.getInstance()
                    .findLastRecommendQuestion(context.getSessionId());
            
            // Pushes nothing when the history has no recommended questions or only an empty value.
            if (lastRecommendQuestions != null && !lastRecommendQuestions.isEmpty()) {
                logger.info("pushRecommendQuestionsForDirectHandle: reusing recommend questions from history");
                
                if (messagePusher instanceof SseMessagePusher) {
                    ((SseMessagePusher) messagePusher).targetArea("recommendQuestion");
                }
                messagePusher.pushChat(lastRecommendQuestions, 0, 
                        MessageOptions.recommendQuestionsOptions());
                messagePusher.pushStreamDone();
            } else {
                logger.debug("pushRecommendQuestionsForDirectHandle: no recommend questions found in history for sessionId={}", 
                        context.getSessionId());
            }
        } catch (Exception e) {
            logger.warn("pushRecommendQuestionsForDirectHandle failed: {}", e.getMessage(), e);
        }
    }
}
