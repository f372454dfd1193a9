/*
 * Base for the workflow's sub-graphs: it builds and compiles a state graph and supplies node and
 * edge factories shared by every sub-graph. build() creates a key strategy factory from
 * addKeyStrategies and lets the subclass add nodes and edges in doBuild. It then compiles with the
 * context's checkpoint saver, lifecycle listeners, observation registry and any interrupt-after
 * nodes. The node factories cover progress messages, defaulted and cleared state keys, human
 * feedback, LLM intent confirmation and intent parsing. The routers turn a state value into a
 * known edge label. The chat client, request options and checkpoint settings all come from the
 * shared GraphContext.
 */
package kd.qmc.pqt.new8d.graph.subgraph;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.graph.CompileConfig;
import kd.ai.nova.graph.CompiledGraph;
import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.KeyStrategy;
import kd.ai.nova.graph.KeyStrategyFactory;
import kd.ai.nova.graph.OverAllState;
import kd.ai.nova.graph.StateGraph;
import kd.ai.nova.graph.action.AsyncEdgeAction;
import kd.ai.nova.graph.checkpoint.config.SaverConfig;
import kd.ai.nova.graph.exception.GraphStateException;
import kd.ai.nova.graph.observation.GraphObservationLifecycleListener;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.util.ConvertUtils;
import kd.qmc.pqt.new8d.advisor.JsonRetryAdvisor;
import kd.qmc.pqt.new8d.exception.AIDataParseException;
import kd.qmc.pqt.new8d.graph.GraphContext;
import kd.qmc.pqt.new8d.graph.node.CustomNode;
import kd.qmc.pqt.new8d.graph.node.HumanFeedbackNode;
import kd.qmc.pqt.new8d.graph.node.LlmNode;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.MessagePusherFactory;
import kd.qmc.pqt.new8d.utils.QuestionsGenerator;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractSubGraph {

    private static final Log LOGGER = LogFactory.getLog(AbstractSubGraph.class);

    protected final GraphContext context;

    protected final PromptService promptService;

    protected AbstractSubGraph(GraphContext context) {
        this.context = context;
        // The prompt service is a shared instance, used to load system prompts by code.
        this.promptService = PromptServiceImpl.getInstance();
    }

    protected ChatClient chatClient() {
        return context.getChatClient();
    }

    protected RequestOptions requestOptions() {
        return context.getRequestOptions();
    }

    /**
     * Order matters: strategies must exist before the StateGraph is created, and doBuild must add
     * every node before compile.
     */
    public CompiledGraph build() throws GraphStateException {
        KeyStrategyFactory keyStrategyFactory = createKeyStrategyFactory();
        StateGraph stateGraph = new StateGraph(keyStrategyFactory);
        doBuild(stateGraph);
        return compileSubGraph(stateGraph);
    }

    protected abstract void doBuild(StateGraph stateGraph) throws GraphStateException;

    /**
     * Nodes listed here pause the graph after they run; an empty list compiles with no interrupts.
     */
    protected List<String> getAfterInterruptNodes() {
        return Collections.emptyList();
    }

    /**
     * Hook for subclasses; the default leaves the map empty.
     */
    protected void addKeyStrategies(Map<String, KeyStrategy> strategyMap) {
    }

    private KeyStrategyFactory createKeyStrategyFactory() {
        // The map is built afresh each time the factory is called, so addKeyStrategies runs on
        // every call rather than once.
        return () -> {
            Map<String, KeyStrategy> strategyMap = new HashMap<>(16);
            addKeyStrategies(strategyMap);
            return strategyMap;
        };
    }

    private CompiledGraph compileSubGraph(StateGraph stateGraph) throws GraphStateException {
        CompileConfig.Builder builder = getCompileConfigBuilder();
        List<String> afterInterruptNodes = getAfterInterruptNodes();
        if (!afterInterruptNodes.isEmpty()) {
            builder.interruptAfter(afterInterruptNodes.toArray(new String[0]));
        }
        return stateGraph.compile(builder.build());
    }

    /**
     * 创建进度节点 - 使用通用 push 接口发送 8d_progress 消息类型 并更新数据库中的 currentDPhase 字段
     */
    protected CustomNode createProgressNode(String stageId, String targetArea) {
        // The node id is stageId in lower case plus "_progress". The pushed text is JSON of the
        // form {"type":"8d_progress","data":{"id":stageId}}, sent at index 0 to targetArea and
        // followed by stream done.
        return new CustomNode(stageId.toLowerCase() + "_progress", state -> {
            MessagePusher messagePusher = getMessagePusher(state);
            
            Map<String, Object> progressData = new HashMap<>();
            progressData.put("id", stageId);
            
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("type", "8d_progress");
            messageData.put("data", progressData);
            
            messagePusher.pushChat(JSON.toJSONString(messageData), 0,
                MessageOptions.builder().targetArea(targetArea).build());
            messagePusher.pushStreamDone();
            
            // 更新数据库中的 currentDPhase 字段
            try {
                // A missing sessionId defaults to 0 and a non-numeric value becomes 0; in both
                // cases the database is not touched.
                Object sessionIdRaw = state.value("sessionId", 0L);
                final Long sessionId = sessionIdRaw instanceof Number ? ((Number) sessionIdRaw).longValue() : 0L;
                if (sessionId > 0) {
                    SessionRepository sessionRepository = new SessionRepository();
                    sessionRepository.updateCurrentDPhase(sessionId, stageId);
                }
            } catch (Exception e) {
                // Database failures are logged and swallowed, so the progress message still counts
                // as sent and the node returns normally.
                LOGGER.error("[AbstractSubGraph] Failed to update current D phase for session", e);
            }
            
            // Returns no updates, so this node leaves the state unchanged.
            return new HashMap<>();
        });
    }

    protected CustomNode createKbDefaultValueNode(String nodeId, String stateKey) {
        return new CustomNode(nodeId, state -> {
            Map<String, Object> result = new HashMap<>();
            // Writes an empty string under stateKey and nothing else.
            result.put(stateKey, "");
            return result;
        });
    }

    protected CustomNode createCleanupNode(String nodeId, String... stateKeys) {
        return new CustomNode(nodeId, state -> {
            Map<String, Object> result = new HashMap<>(stateKeys.length);
            for (String key : stateKeys) {
                // Each listed key is written with a null value, which HashMap accepts.
                result.put(key, null);
            }
            return result;
        });
    }

    protected HumanFeedbackNode createHumanFeedbackNode(String nodeId, String messageKey, String stage) {
        // The message is read from messageKey at run time, defaulting to ""; the feedback options
        // are generated from the state for the given stage.
        return HumanFeedbackNode.builder()
                .nodeId(nodeId)
                .messageFunction(state -> state.value(messageKey, ""))
                .feedbackOptionsFunction(state -> QuestionsGenerator.generateFeedback(state, stage))
                .build();
    }

    protected LlmNode createConfirmIntentNode(String nodeId, PromptCode promptCode, String userPromptKey,
                                              String outputKey) {
        // The model reads its input from userPromptKey and writes the raw reply to outputKey; when
        // that key is the intentKey of createParseIntentNode, the parser turns the reply into a
        // label.
        return LlmNode.builder().nodeId(nodeId)
                .advisors(Collections.singletonList(new JsonRetryAdvisor()))
                .systemPrompt(promptService.getSystemPrompt(promptCode))
                .requestOptions(requestOptions())
                .userPromptKey(userPromptKey)
                .outputKey(outputKey)
                .chatClient(chatClient())
                .build();
    }

    protected CustomNode createParseIntentNode(String nodeId, String intentKey, String humanFeedbackMessageKey) {
        return new CustomNode(nodeId, overAllState -> {
            Map<String, Object> updateStateMap = new HashMap<>(16);

            // A missing intent defaults to "{}", which parses to a map with no result and so
            // yields "unknown".
            String intentJson = overAllState.value(intentKey, "{}");
            Map<String, Object> intentData;

            try {
                intentData = SerializationUtils.fromJsonString(intentJson, Map.class);
            } catch (Exception e) {
                // A parse failure keeps the raw text and the step name in the exception.
                throw new AIDataParseException("Failed to parse intent JSON", e, intentJson, "parseIntent");
            }

            String result = ConvertUtils.toString(intentData.get("result"), "unknown");
            // The JSON in intentKey is replaced by its result label, so a router reading this key
            // sees "modify" for {"result":"modify"}.
            updateStateMap.put(intentKey, result);

            if (result.equals("unknown")) {
                // A missing message also defaults to the text "unknown", which is not empty and so
                // is stored as the feedback message.
                String message = ConvertUtils.toString(intentData.get("message"), "unknown");
                if (StringUtils.isNotEmpty(message)) {
                    updateStateMap.put(humanFeedbackMessageKey, message);
                }
            }

            return updateStateMap;
        });
    }

    /**
     * Any value outside validKeys, or null, routes to the fallback. With valid keys confirm and
     * cancel and fallback "unknown", a state value "yes" routes to "unknown".
     */
    protected AsyncEdgeAction safeStateRoute(String stateKey, String fallback, String... validKeys) {
        Set<String> validKeySet = new HashSet<>(Arrays.asList(validKeys));
        return AsyncEdgeAction.edge_async(state -> {
            String value = state.value(stateKey, fallback);
            if (value != null && validKeySet.contains(value)) {
                return value;
            }
            return fallback;
        });
    }

    protected AsyncEdgeAction createIntentRouter(String intentKey) {
        // The fallback "unknown" is also a valid key, so unmatched intents still route to the
        // "unknown" edge.
        return safeStateRoute(intentKey, "unknown", "confirm", "cancel", "modify", "unknown");
    }

    protected MessagePusher getMessagePusher(OverAllState state) {
        // A pusher already in the state is reused; otherwise the factory builds one from the state
        // data on each call.
        Object pusherObj = state.data().get("messagePusher");
        if (pusherObj instanceof MessagePusher) {
            return (MessagePusher) pusherObj;
        }
        
        return MessagePusherFactory.createMessagePusher(state.data());
    }

    protected CompileConfig.Builder getCompileConfigBuilder() {
        return getCompileConfigBuilder(false);
    }

    /**
     * The context's checkpoint saver is always registered, so interrupted runs leave a checkpoint
     * that isInterruptAtSubGraph can read.
     */
    protected CompileConfig.Builder getCompileConfigBuilder(boolean isAgent) {
        CompileConfig.Builder builder = CompileConfig.builder()
                .saverConfig(SaverConfig.builder().register(context.getCheckpointSaver()).build());

        GraphLifecycleListener[] lifecycleListeners = context.getLifecycleListeners();
        if (ArrayUtils.isNotEmpty(lifecycleListeners)) {
            for (GraphLifecycleListener listener : lifecycleListeners) {
                // For agent graphs, observation listeners are left out and all others are kept;
                // for other graphs every listener is added.
                if (!isAgent || !(listener instanceof GraphObservationLifecycleListener)) {
                    builder.withLifecycleListener(listener);
                }
            }
        }

        if (context.getObservationRegistry() != null) {
            builder.observationRegistry(context.getObservationRegistry());
        }

        return builder;
    }

    /**
     * Uses the agent variant, unlike build(), which compiles with every listener.
     */
    protected CompileConfig getCompileConfig() {
        return getCompileConfigBuilder(true).build();
    }
}
