/*
 * An analysis method (template) of the 8D knowledge base: id, number, name, category and
 * description, the D-stages it applies to, its tools, execution steps and output format, a prompt
 * template, the review status with source case and reviewer, and the creation time as text. The
 * nested ToolDefinition, ExecutionStep and OutputFormat beans are read from and written to JSON
 * with fastjson, so their property names are the JSON keys. Plain accessors only; every field
 * stays null until set.
 */
package kd.qmc.pqt.new8d.knowledge.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 分析方法
 * 8D分析方法模板，包含适用阶段、工具、执行步骤、输出格式和提示词模板
 */
public class AnalysisMethod implements Serializable {
    /**
     * Fixed at 1; Java serialization rejects a stream whose class UID differs, so keep it when
     * fields change compatibly, and the List and Map fields serialize only if their runtime
     * implementations are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private Long id;

    /**
     * 方法编码
     */
    private String number;

    /**
     * 方法名称
     */
    private String name;

    /**
     * 方法分类
     */
    private String category;

    /**
     * 方法描述
     */
    private String description;

    /**
     * 适用阶段，如 ["D4","D5"]
     */
    private List<String> applicableStages;

    /**
     * 分析工具
     */
    private List<ToolDefinition> tools;

    /**
     * 执行步骤
     */
    private List<ExecutionStep> executionSteps;

    /**
     * 输出格式
     */
    private OutputFormat outputFormat;

    /**
     * 提示词模板
     */
    private String promptTemplate;

    /**
     * 数据状态（C=已审核）
     */
    private String status;

    /**
     * 来源案例ID
     */
    private String sourceCaseId;

    /**
     * 审核人
     */
    private String reviewedBy;

    /**
     * 审核时间
     */
    private String reviewedAt;

    /**
     * 创建时间
     */
    private String createTime;

    /**
     * Boxed and null until set; MethodLoadNode copies this value into each candidate as both id
     * and methodId, so unboxing it elsewhere needs a null check.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * MethodLoadNode places name, category and description as they are into the candidate JSON
     * read by the method matching and selection nodes.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, not a copy; changes made through it change this method
     * object.
     */
    public List<String> getApplicableStages() {
        return applicableStages;
    }

    /**
     * Keeps the caller's list reference as given; no copying, null check or stage validation
     * happens here.
     */
    public void setApplicableStages(List<String> applicableStages) {
        this.applicableStages = applicableStages;
    }

    public List<ToolDefinition> getTools() {
        return tools;
    }

    public void setTools(List<ToolDefinition> tools) {
        this.tools = tools;
    }

    public List<ExecutionStep> getExecutionSteps() {
        return executionSteps;
    }

    public void setExecutionSteps(List<ExecutionStep> executionSteps) {
        this.executionSteps = executionSteps;
    }

    /**
     * May be null when no output format was set; callers must check before reading its type or
     * schema.
     */
    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    /**
     * Stored as raw text; nothing in this class fills or checks its placeholders.
     */
    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    /**
     * Plain text compared by callers; this class does not enforce the C value or any other.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSourceCaseId() {
        return sourceCaseId;
    }

    public void setSourceCaseId(String sourceCaseId) {
        this.sourceCaseId = sourceCaseId;
    }

    public String getReviewedBy() {
        return reviewedBy;
    }

    public void setReviewedBy(String reviewedBy) {
        this.reviewedBy = reviewedBy;
    }

    /**
     * Review and creation times are kept as strings, so no date parsing or format check happens in
     * this class.
     */
    public String getReviewedAt() {
        return reviewedAt;
    }

    public void setReviewedAt(String reviewedAt) {
        this.reviewedAt = reviewedAt;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * 分析工具定义
     */
    public static class ToolDefinition implements Serializable {
        /**
         * Checked separately from the outer class when a tools list is deserialized, so changes
         * here need the same care with the UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * 工具名称
         */
        private String name;

        /**
         * 工具类型
         */
        private String type;

        /**
         * Name and type are free text; no list of allowed tool types exists in this class.
         */
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * 执行步骤
     */
    public static class ExecutionStep implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 步骤序号
         */
        private Integer step;

        /**
         * 执行动作
         */
        private String action;

        /**
         * 步骤产出
         */
        private String output;

        /**
         * Boxed step number, possibly null; nothing here keeps steps unique or ordered, so list
         * order and this number can disagree.
         */
        public Integer getStep() {
            return step;
        }

        public void setStep(Integer step) {
            this.step = step;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getOutput() {
            return output;
        }

        public void setOutput(String output) {
            this.output = output;
        }
    }

    /**
     * 输出格式
     */
    public static class OutputFormat implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 输出类型
         */
        private String type;

        /**
         * 输出结构
         */
        private Map<String, Object> schema;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Returns the stored map itself; its values are untyped Objects whose shapes this class
         * does not check.
         */
        public Map<String, Object> getSchema() {
            return schema;
        }

        public void setSchema(Map<String, Object> schema) {
            this.schema = schema;
        }
    }
}
