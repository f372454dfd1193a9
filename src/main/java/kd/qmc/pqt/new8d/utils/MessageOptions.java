/*
 * Immutable set of flags sent with a pushed message, built through Builder and copied into final
 * fields on build. The static factories are presets over the builder defaults: action type chat,
 * target area left, all flags false and all ids null. A preset changes only the fields it names,
 * so recommendQuestionsOptions and confirmOptionsOptions keep action type chat.
 */
package kd.qmc.pqt.new8d.utils;

/**
 * 消息推送控制选项
 * 用于控制消息发送时的行为，如连续文字、替换消息等
 */
public class MessageOptions {

    private final boolean concatLast;
    private final boolean replaceLast;
    private final boolean stream;
    private final String actionType;
    private final String flowId;
    private final String taskId;
    private final String id;
    private final String targetArea;

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect
     * instances already built.
     */
    private MessageOptions(Builder builder) {
        this.concatLast = builder.concatLast;
        this.replaceLast = builder.replaceLast;
        this.stream = builder.stream;
        this.actionType = builder.actionType;
        this.flowId = builder.flowId;
        this.taskId = builder.taskId;
        this.id = builder.id;
        this.targetArea = builder.targetArea;
    }

    public boolean isConcatLast() {
        return concatLast;
    }

    public boolean isReplaceLast() {
        return replaceLast;
    }

    public boolean isStream() {
        return stream;
    }

    public String getActionType() {
        return actionType;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getId() {
        return id;
    }

    public String getTargetArea() {
        return targetArea;
    }

    /**
     * defaultOptions and leftOptions produce equal values, since left is already the builder's
     * default area.
     */
    public static MessageOptions defaultOptions() {
        return builder().build();
    }
    /**
     * Equal in value to atomThinkOptions, because stream already defaults to false.
     */
    public static MessageOptions thinkOptions() {
        return builder().actionType("think_chat").build();
    }

    public static MessageOptions concatOptions() {
        return builder().concatLast(true).build();
    }

    public static MessageOptions replaceOptions() {
        return builder().replaceLast(true).build();
    }

    public static MessageOptions leftOptions() {
        return builder().build();
    }

    public static MessageOptions rightOptions() {
        return builder().targetArea("right").build();
    }

    public static MessageOptions streamChatOptions() {
        // Differs from atomChatOptions only in the stream flag; the explicit actionType repeats
        // the default.
        return builder().stream(true).actionType("chat").build();
    }

    public static MessageOptions atomChatOptions() {
        return builder().stream(false).actionType("chat").build();
    }

    public static MessageOptions streamThinkOptions() {
        return builder().stream(true).actionType("think_chat").build();
    }

    public static MessageOptions atomThinkOptions() {
        return builder().stream(false).actionType("think_chat").build();
    }

    public static MessageOptions recommendQuestionsOptions() {
        return builder().stream(false).targetArea("recommendQuestion").build();
    }

    public static MessageOptions confirmOptionsOptions() {
        return builder().stream(false).targetArea("confirmOptions").build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder for chaining. build can be called repeatedly, and each call
     * yields a new instance from the current values.
     */
    public static class Builder {
        private boolean concatLast = false;
        private boolean replaceLast = false;
        private boolean stream = false;
        /**
         * These defaults apply to every field that a preset or caller leaves unset.
         */
        private String actionType = "chat";
        private String flowId = null;
        private String taskId = null;
        private String id = null;
        private String targetArea = "left";

        public Builder concatLast(boolean concatLast) {
            this.concatLast = concatLast;
            return this;
        }

        public Builder replaceLast(boolean replaceLast) {
            this.replaceLast = replaceLast;
            return this;
        }

        public Builder stream(boolean stream) {
            this.stream = stream;
            return this;
        }

        public Builder actionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder flowId(String flowId) {
            this.flowId = flowId;
            return this;
        }

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder targetArea(String targetArea) {
            this.targetArea = targetArea;
            return this;
        }

        public MessageOptions build() {
            return new MessageOptions(this);
        }
    }
}
