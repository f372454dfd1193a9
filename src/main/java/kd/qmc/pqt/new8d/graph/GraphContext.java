/*
 * Holds the runtime dependencies a graph run needs: chat client, request options, run
 * configuration, checkpoint saver, lifecycle listeners, observability and metrics registries, and
 * any human feedback text. Instances come only from the nested Builder. Its fluent setters fill
 * fields, and its build() checks the required ones before the private constructor copies them
 * across. The chat client, checkpoint saver and listener array must be set, and request options
 * get a default when missing. Feedback, run configuration and both registries may stay null.
 */
package kd.qmc.pqt.new8d.graph;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import java.util.Objects;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.graph.GraphLifecycleListener;
import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;

/**
 * 图执行上下文
 * <p>
 * 包含所有运行时依赖的上下文信息：
 * - 恢复点
 * - AI服务客户端
 * - 请求选项（包含语言等上下文）
 */
public class GraphContext {

    /** 人类反馈 */
    private final String humanFeedback;
    /** AI聊天客户端 */
    private final ChatClient chatClient;
    /** 请求选项 */
    private final RequestOptions requestOptions;
    /** 执行配置 */
    private final RunnableConfig runnableConfig;
    /** 检查点保存器 */
    private final BaseCheckpointSaver checkpointSaver;
    /** 生命周期监听器 */
    private final GraphLifecycleListener[] lifecycleListeners;
    /** 可观测性注册表 */
    private final ObservationRegistry observationRegistry;
    /** 指标注册表 */
    private final MeterRegistry meterRegistry;

    /**
     * 私有构造函数，仅供 Builder 使用
     */
    private GraphContext(Builder builder) {
        // No checks are made here; the private constructor is reached only through build(), so the
        // non-null guarantees come from there.
        this.chatClient = builder.chatClient;
        this.humanFeedback = builder.humanFeedback;
        this.requestOptions = builder.requestOptions;
        this.runnableConfig = builder.runnableConfig;
        this.checkpointSaver = builder.checkpointSaver;
        this.lifecycleListeners = builder.lifecycleListeners;
        this.observationRegistry = builder.observationRegistry;
        this.meterRegistry = builder.meterRegistry;
    }

    // ==================== Getters ====================

    /**
     * 获取AI聊天客户端
     */
    public ChatClient getChatClient() {
        return chatClient;
    }

    /**
     * 获取请求选项
     */
    public RequestOptions getRequestOptions() {
        return requestOptions;
    }

    /**
     * 获取人类反馈
     */
    public String getHumanFeedback() {
        return humanFeedback;
    }

    /**
     * 获取执行配置
     */
    public RunnableConfig getRunnableConfig() {
        return runnableConfig;
    }

    /**
     * 获取检查点保存器
     */
    public BaseCheckpointSaver getCheckpointSaver() {
        return checkpointSaver;
    }

    /**
     * 获取生命周期监听器
     */
    public GraphLifecycleListener[] getLifecycleListeners() {
        // Returns the same array that was handed to the builder, not a copy, so changes a caller
        // makes to it are seen through this context.
        return lifecycleListeners;
    }

    /**
     * 获取可观测性注册表
     */
    public ObservationRegistry getObservationRegistry() {
        return observationRegistry;
    }

    /**
     * 获取指标注册表
     */
    public MeterRegistry getMeterRegistry() {
        return meterRegistry;
    }

    // ==================== Builder ====================

    /**
     * 创建构建器
     */
    public static Builder builder() {
        // Each call returns a fresh builder with every field null.
        return new Builder();
    }

    /**
     * 建造者类
     */
    public static class Builder {

        private String humanFeedback;
        private ChatClient chatClient;
        private RequestOptions requestOptions;
        private RunnableConfig runnableConfig;
        private BaseCheckpointSaver checkpointSaver;
        private GraphLifecycleListener[] lifecycleListeners;
        private ObservationRegistry observationRegistry;
        private MeterRegistry meterRegistry;

        public Builder humanFeedback(String humanFeedback) {
            this.humanFeedback = humanFeedback;
            return this;
        }

        /**
         * 设置AI聊天客户端
         */
        public Builder chatClient(ChatClient chatClient) {
            this.chatClient = chatClient;
            return this;
        }

        /**
         * 设置请求选项
         */
        public Builder requestOptions(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
            return this;
        }

        public Builder checkpointSaver(BaseCheckpointSaver checkpointSaver) {
            this.checkpointSaver = checkpointSaver;
            return this;
        }

        /**
         * Optional, because build() does not check it, so getRunnableConfig() can return null.
         */
        public Builder runnableConfig(RunnableConfig runnableConfig) {
            this.runnableConfig = runnableConfig;
            return this;
        }

        /**
         * Varargs: calling with no arguments stores an empty array, which passes build()'s null
         * check, and a second call replaces the earlier listeners instead of adding to them.
         */
        public Builder lifecycleListener(GraphLifecycleListener... lifecycleListeners) {
            this.lifecycleListeners = lifecycleListeners;
            return this;
        }

        public Builder observationRegistry(ObservationRegistry observationRegistry) {
            this.observationRegistry = observationRegistry;
            return this;
        }

        public Builder meterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        /**
         * 构建 GraphContext 实例
         */
        public GraphContext build() {
            // 参数校验
            Objects.requireNonNull(chatClient, "chatClient must not be null");
            // Together with the chatClient check just above, a missing client, saver or listener
            // array makes build() throw NullPointerException with the given message.
            Objects.requireNonNull(checkpointSaver, "checkpointSaver must not be null");
            Objects.requireNonNull(lifecycleListeners, "lifecycleListener must not be null");

            // 如果未设置 requestOptions，使用默认值
            if (requestOptions == null) {
                // The default is written into the builder's own field, so later build() calls on
                // the same builder reuse it.
                requestOptions = RequestOptions.builder().build();
            }

            // The builder can be reused, and each call makes a new context from its current field
            // values.
            return new GraphContext(this);
        }
    }
}
