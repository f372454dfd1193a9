/*
 * Builds language model clients for three model tiers, each call creating a fresh client from
 * whatever EightDAgentConfigService returns at that moment. The nested ModelType picks the tier's
 * model name for either connection mode. ConnectionInfo carries the resolved base URL, key, model
 * and token limit into the builders. In MAAS mode the key and the request headers come partly from
 * the calling thread's MaasContext, so clients must be built on a thread where that context was
 * set or was propagated by New8dThreadPool. Streaming models use the same connection resolution
 * but are built directly as OpenAI-compatible streaming models.
 */
package kd.qmc.pqt.new8d.config;

import java.util.Map;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.MaasModelBuilder;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.model.provider.openai.OpenAiChatRequestParameters;
import kd.ai.nova.core.model.provider.openai.OpenAiStreamingChatModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

/**
 * ChatClient 配置类。
 * <p>
 * 直连模式直接调用 OpenAI 兼容接口。
 * MAAS 模式通过 MaasModelBuilder 构建请求头，向 MAAS 网关发起调用。
 * <p>
 * 三层 ChatClient：
 * <ul>
 *   <li>{@code chatClient()} — 标准模型</li>
 *   <li>{@code chatClientVL()} — 视觉模型</li>
 *   <li>{@code fastChatClient()} — 快速模型</li>
 * </ul>
 */
public class ChatConfig {

    private static final Log logger = LogFactory.getLog(ChatConfig.class);

    private ChatConfig() {
    }

    // ==================== 模型类型 ====================

    /**
     * 模型类型枚举，统一收敛 getAiXxx() / getMaasXxx() 的分支逻辑。
     */
    private enum ModelType {
        /**
         * Each constant binds a tier to its pair of config getters, so the mode branch lives in
         * resolveMaasConnection and resolveDirectConnection rather than in each tier.
         */
        STANDARD {
            @Override String getDirectModel(EightDAgentConfigService svc) { return svc.getAiModel(); }
            @Override String getMaasModel(EightDAgentConfigService svc)   { return svc.getMaasModel(); }
        },
        VL {
            @Override String getDirectModel(EightDAgentConfigService svc) { return svc.getAiVLModel(); }
            @Override String getMaasModel(EightDAgentConfigService svc)   { return svc.getMaasVLModel(); }
        },
        FAST {
            @Override String getDirectModel(EightDAgentConfigService svc) { return svc.getAiFastModel(); }
            @Override String getMaasModel(EightDAgentConfigService svc)   { return svc.getMaasFastModel(); }
        };

        /**
         * Both methods are abstract, so a new tier will not compile until it names a model for
         * both the direct and the MAAS mode.
         */
        abstract String getDirectModel(EightDAgentConfigService svc);
        abstract String getMaasModel(EightDAgentConfigService svc);
    }

    /**
     * 连接信息值对象，封装 baseUrl / apiKey / model / maxTokens。
     */
    private static final class ConnectionInfo {
        /**
         * Final fields: an instance is resolved once per build and is only read afterwards.
         */
        final String baseUrl;
        final String apiKey;
        final String model;
        final int maxTokens;

        ConnectionInfo(String baseUrl, String apiKey, String model, int maxTokens) {
            this.baseUrl = baseUrl;
            this.apiKey = apiKey;
            this.model = model;
            this.maxTokens = maxTokens;
        }
    }

    // ==================== ChatClient（非流式） ====================

    /**
     * 创建标准模型 ChatClient
     */
    public static ChatClient chatClient() {
        return buildChatClient(ModelType.STANDARD);
    }

    /**
     * 创建 VL 视觉模型 ChatClient。
     * 模型配置独立于标准模型。
     */
    public static ChatClient chatClientVL() {
        return buildChatClient(ModelType.VL);
    }

    /**
     * 创建快速模型 ChatClient。
     */
    public static ChatClient fastChatClient() {
        return buildChatClient(ModelType.FAST);
    }

    // ==================== StreamingChatModel（流式） ====================

    /**
     * 创建标准流式模型。
     */
    public static StreamingChatModel streamingChatModel() {
        return buildStreamingChatModel(ModelType.STANDARD);
    }

    /**
     * 创建快速流式模型。
     */
    public static StreamingChatModel fastStreamingChatModel() {
        return buildStreamingChatModel(ModelType.FAST);
    }

    /**
     * 默认请求选项（关闭 thinking）。
     */
    public static RequestOptions requestOptions() {
        // Thinking is always switched off here, whereas buildStreamingChatModel takes the flag
        // from configuration.
        return RequestOptions.builder().enableThinking(false).build();
    }

    // ==================== 统一构建逻辑 ====================

    /**
     * 统一构建 ChatClient，根据 isMaasMode() 决定直连或 MAAS 模式。
     * <p>
     * 直连模式：直接调用 OpenAI 兼容接口。
     * MAAS 模式：通过 MaasModelBuilder 构建请求头，向 MAAS 网关发起调用。
     */
    private static ChatClient buildChatClient(ModelType modelType) {
        // The singleton is looked up on every build and nothing is cached in this class, so each
        // call yields a new client.
        EightDAgentConfigService svc = EightDAgentConfigService.getInstance();

        if (svc.isMaasMode()) {
            ConnectionInfo info = resolveMaasConnection(svc, modelType);
            // Headers are read from the current thread's MaasContext; with no context the scene
            // falls back to a default and the session id is empty.
            Map<String, String> maasHeaders = buildMaasHeaders(svc);
            logger.info("[ChatConfig] Creating {} ChatClient in MAAS mode, baseUrl: {}, model: {}, maxTokens: {}",
                    modelType, info.baseUrl, info.model, info.maxTokens);
            // Only the MAAS branch sets a temperature (0.7) and custom headers; the direct branch
            // below leaves both unset.
            ModelOptions options = ModelOptions.builder()
                    .baseUrl(info.baseUrl)
                    .apiKey(info.apiKey)
                    .model(info.model)
                    .maxTokens(info.maxTokens)
                    .setCustomHeaders(maasHeaders)
                    .temperature(0.7)
                    .build();
            return ChatClient.builder(options).build();
        } else {
            ConnectionInfo info = resolveDirectConnection(svc, modelType);
            logger.info("[ChatConfig] Creating {} ChatClient in DIRECT mode, baseUrl: {}, model: {}, maxTokens: {}",
                    modelType, info.baseUrl, info.model, info.maxTokens);
            ModelOptions options = ModelOptions.builder()
                    .baseUrl(info.baseUrl)
                    .apiKey(info.apiKey)
                    .model(info.model)
                    .maxTokens(info.maxTokens)
                    .build();
            return ChatClient.builder(options).build();
        }
    }

    /**
     * 统一构建 StreamingChatModel，按配置显式设置 enableThinking。
     */
    private static StreamingChatModel buildStreamingChatModel(ModelType modelType) {
        EightDAgentConfigService svc = EightDAgentConfigService.getInstance();
        // resolveConnection checks the mode again on its own. In MAAS mode the streaming builder
        // gets the same gateway headers as the ChatClient.
        ConnectionInfo info = resolveConnection(modelType);
        String mode = svc.isMaasMode() ? "MAAS" : "DIRECT";
        boolean enableThinking = svc.isEnableThinking();
        logger.info("[ChatConfig] Creating {} StreamingChatModel in {} mode, baseUrl: {}, model: {}, maxTokens: {}, enableThinking: {}",
                modelType, mode, info.baseUrl, info.model, info.maxTokens, enableThinking);
        return OpenAiStreamingChatModel.builder()
                .defaultRequestParameters(OpenAiChatRequestParameters.builder()
                        .enableThinking(enableThinking)
                        .build())
                .modelName(info.model)
                .maxTokens(info.maxTokens)
                .baseUrl(info.baseUrl)
                .apiKey(info.apiKey)
                .customHeaders(svc.isMaasMode() ? buildMaasHeaders(svc) : Map.of())
                .build();
    }

    // ==================== 连接解析（统一返回 ConnectionInfo） ====================

    /**
     * 根据当前模式（直连/MAAS）和模型层级，统一解析连接信息。
     */
    private static ConnectionInfo resolveConnection(ModelType modelType) {
        EightDAgentConfigService svc = EightDAgentConfigService.getInstance();
        if (svc.isMaasMode()) {
            return resolveMaasConnection(svc, modelType);
        }
        return resolveDirectConnection(svc, modelType);
    }

    /**
     * 解析 MAAS 模式连接信息。
     */
    private static ConnectionInfo resolveMaasConnection(EightDAgentConfigService svc, ModelType modelType) {
        // The MAAS URL and token limit are shared by all tiers and only the model name depends on
        // modelType. The key may come from the thread cache rather than from the service.
        return new ConnectionInfo(
                svc.getMaasFullUrl(),
                resolveMaasApiKey(svc),
                modelType.getMaasModel(svc),
                svc.getMaxTokens());
    }

    /**
     * 解析直连模式连接信息。
     */
    private static ConnectionInfo resolveDirectConnection(EightDAgentConfigService svc, ModelType modelType) {
        // Direct mode likewise shares the base URL, key and token limit across tiers and varies
        // only the model name.
        return new ConnectionInfo(
                svc.getAiBaseUrl(),
                svc.getAiApiKey(),
                modelType.getDirectModel(svc),
                svc.getMaxTokens());
    }

    // ==================== MAAS 辅助方法 ====================

    private static String resolveMaasApiKey(EightDAgentConfigService svc) {
        // A cached key is reused only if it is non-empty; a null or empty cache falls through to
        // the service. cacheApiKey does nothing when the thread has no MaasContext, so without a
        // context every build fetches the key again.
        String cachedKey = MaasContext.getCachedApiKey();
        if (cachedKey != null && !cachedKey.isEmpty()) {
            logger.info("[ChatConfig] Using cached MAAS API Key");
            return cachedKey;
        }
        String apiKey = svc.getMaasApiKey();
        MaasContext.cacheApiKey(apiKey);
        logger.info("[ChatConfig] Fetched and cached MAAS API Key");
        return apiKey;
    }

    private static Map<String, String> buildMaasHeaders(EightDAgentConfigService svc) {
        String sourceCode = svc.getMaasAgentNum();
        String scene = MaasContext.getScene();
        // getScene returns an empty string, not null, when no context is set, so this default
        // covers both a missing context and an empty scene.
        if (scene == null || scene.isEmpty()) {
            scene = "8D_L";
        }
        // This value is empty when no context is set; it is passed through unchanged.
        String sceneSessionId = MaasContext.getSceneSessionId();
        Map<String, String> headers = MaasModelBuilder.createBuilder()
                .sourceCode(sourceCode)
                .scene(scene)
                .sceneSessionId(sceneSessionId)
                .toHeaders();
        logger.info("[ChatConfig] MAAS headers: {}", headers);
        return headers;
    }
}
