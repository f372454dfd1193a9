/*
 * Turns an analysis method into prompt text for a language-model call, and can join several
 * methods into one block. convert returns the method's own prompt template when it has non-blank
 * text. Otherwise buildPromptFromMethod fills the D0 format template from the prompt service, and
 * each private builder renders one structured field as a plain-text section. convertMultiple and
 * buildGenerationPrompt both go through convert, so they share the rule that a stored template
 * wins. The class has only static members; its one piece of shared state is the prompt service
 * singleton.
 */
package kd.qmc.pqt.new8d.knowledge.method;

import java.util.List;
import java.util.Map;

import kd.qmc.pqt.new8d.knowledge.model.AnalysisMethod;
import kd.qmc.pqt.new8d.prompt.PromptCode;
import kd.qmc.pqt.new8d.prompt.PromptService;
import kd.qmc.pqt.new8d.prompt.PromptServiceImpl;

/**
 * 方法Prompt转换器
 * 将结构化的分析方法（AnalysisMethod）转换为Prompt文本
 */
public class MethodPromptConverter {

    // 默认常量
    private static final String LINE_SEPARATOR = "\n";
    /**
     * Fixed text pieces used when building sections: LIST_PREFIX starts each tool line and
     * STEP_PREFIX goes between a step's number and its action.
     */
    private static final String INDENT = "   ";
    private static final String LIST_PREFIX = "- ";
    private static final String STEP_PREFIX = ". ";

    // D0阶段Prompt服务
    private static final PromptService promptService = PromptServiceImpl.getInstance();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private MethodPromptConverter() {
    }

    // =========================================================================
    // 核心转换方法
    // =========================================================================

    /**
     * 将分析方法转换为Prompt文本
     * 
     * @param method 分析方法
     * @return Prompt文本
     */
    public static String convert(AnalysisMethod method) {
        // A null method gives an empty string rather than an exception, so callers can add the
        // result to other text without checking it.
        if (method == null) {
            return "";
        }

        // 优先使用已有的promptTemplate（如果有）
        String promptTemplate = method.getPromptTemplate();
        // A template made only of whitespace counts as absent and falls through to the structured
        // build; any other template is returned exactly as stored, with no trimming.
        if (promptTemplate != null && !promptTemplate.trim().isEmpty()) {
            return promptTemplate;
        }

        // 否则从结构化字段组装Prompt
        return buildPromptFromMethod(method);
    }

    /**
     * 转换多个方法为Prompt文本
     * 各方法间用分隔符连接
     * 
     * @param methods 方法列表
     * @return 组合的Prompt文本
     */
    public static String convertMultiple(List<AnalysisMethod> methods) {
        // Null or empty input gives "", the same result as a list in which every method is
        // skipped.
        if (methods == null || methods.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        for (AnalysisMethod method : methods) {
            // Null entries and methods whose prompt comes out blank are dropped without adding a
            // separator, so the result never starts with one or holds two in a row.
            if (method == null) {
                continue;
            }

            String methodPrompt = convert(method);
            if (methodPrompt == null || methodPrompt.trim().isEmpty()) {
                continue;
            }

            // 非首个方法添加分隔
            if (!isFirst) {
                // Separator between methods: for prompts "A" and "B" the result is
                // "A\n\n---\n\nB".
                sb.append(LINE_SEPARATOR);
                sb.append(LINE_SEPARATOR);
                sb.append("---").append(LINE_SEPARATOR);
                sb.append(LINE_SEPARATOR);
            }

            sb.append(methodPrompt);
            // isFirst is cleared only after some text has been appended, so a blank first entry
            // does not cause a separator to be written before the second.
            isFirst = false;
        }

        return sb.toString();
    }

    /**
     * 构建方法驱动Prompt（完整Prompt结构）
     * 
     * @param method 分析方法
     * @param caseContent 案例内容
     * @param problemDescription 问题描述
     * @return 完整的Prompt文本
     */
    public static String buildGenerationPrompt(AnalysisMethod method, String caseContent, String problemDescription) {
        if (method == null) {
            return "";
        }
        // The D0 method-driven template is fetched on every call, and this method adds no caching.
        String template = promptService.getUserPrompt(PromptCode.D0_METHOD_DRIVEN_GENERATE);
        String methodPrompt = convert(method);
        // Placeholders are replaced in order with String.replace, which replaces every literal
        // occurrence. methodPrompt goes in last, so its own text is not searched again for the
        // other two placeholders.
        return template.replace("{problemDescription}", nullToEmpty(problemDescription))
                .replace("{caseContent}", nullToEmpty(caseContent))
                .replace("{methodPrompt}", nullToEmpty(methodPrompt));
    }

    // =========================================================================
    // 私有辅助方法
    // =========================================================================

    /**
     * 从方法结构化字段组装Prompt
     */
    private static String buildPromptFromMethod(AnalysisMethod method) {
        // Every section is rendered before any substitution, so empty or null fields have already
        // become "None" or "No special requirements" when they are placed into the template.
        String template = promptService.getUserPrompt(PromptCode.D0_METHOD_FORMAT_TEMPLATE);
        String applicableStages = buildApplicableStages(method.getApplicableStages());
        String toolsSection = buildToolsSection(method.getTools());
        String executionStepsSection = buildExecutionStepsSection(method.getExecutionSteps());
        String outputFormatSection = buildOutputFormatSection(method.getOutputFormat());
        return template.replace("{methodName}", nullToEmpty(method.getName()))
                .replace("{category}", nullToEmpty(method.getCategory()))
                .replace("{applicableStages}", applicableStages)
                .replace("{description}", nullToEmpty(method.getDescription()))
                .replace("{toolsSection}", toolsSection)
                .replace("{executionStepsSection}", executionStepsSection)
                .replace("{outputFormatSection}", outputFormatSection);
    }

    /**
     * 构建适用阶段部分
     */
    private static String buildApplicableStages(List<String> stages) {
        if (stages == null || stages.isEmpty()) {
            // "None" is written into the template so the prompt still has something after the
            // stages label.
            return "None";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stages.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Null stage names become empty text but keep their separator: ["D2", null] gives "D2,
            // ".
            sb.append(nullToEmpty(stages.get(i)));
        }
        return sb.toString();
    }

    /**
     * 构建工具部分
     */
    private static String buildToolsSection(List<AnalysisMethod.ToolDefinition> tools) {
        if (tools == null || tools.isEmpty()) {
            // "None" is returned only for a null or empty list. A list that holds only null tools
            // gives "" instead.
            return "None";
        }

        StringBuilder sb = new StringBuilder();

        for (AnalysisMethod.ToolDefinition tool : tools) {
            if (tool == null) {
                continue;
            }

            // One line per tool, for example name "Pareto" with type "chart" gives "- Pareto
            // (chart)\n".
            sb.append(LIST_PREFIX).append(nullToEmpty(tool.getName())).append(" (")
                    .append(nullToEmpty(tool.getType())).append(")").append(LINE_SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * 构建执行步骤部分
     */
    private static String buildExecutionStepsSection(List<AnalysisMethod.ExecutionStep> steps) {
        if (steps == null || steps.isEmpty()) {
            // The same fallback as the tools section: a list containing only nulls gives "" rather
            // than "None".
            return "None";
        }

        StringBuilder sb = new StringBuilder();

        for (AnalysisMethod.ExecutionStep step : steps) {
            if (step == null) {
                continue;
            }

            // getStep() is appended as-is, so numbering follows the stored step values and not the
            // position in the list. Step 1 with action "Collect data" and output "Sheet" gives "1.
            // Collect data -> Output: Sheet\n".
            sb.append(step.getStep()).append(STEP_PREFIX).append(nullToEmpty(step.getAction())).append(" -> Output: ")
                    .append(nullToEmpty(step.getOutput())).append(LINE_SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * 构建输出格式部分
     */
    private static String buildOutputFormatSection(AnalysisMethod.OutputFormat outputFormat) {
        if (outputFormat == null) {
            // With no output format at all, a fixed wording replaces the section.
            return "No special requirements";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Type: ").append(nullToEmpty(outputFormat.getType())).append(LINE_SEPARATOR);

        Map<String, Object> schema = outputFormat.getSchema();
        // The schema line is written only for a non-empty map. An output format that has only a
        // type gives the single line "Type: x\n".
        if (schema != null && !schema.isEmpty()) {
            sb.append("Schema：").append(schemaToString(schema)).append(LINE_SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * 将Schema Map转换为可读字符串
     */
    private static String schemaToString(Map<String, Object> schema) {
        // Callers check for null before calling; this guard covers direct use.
        if (schema == null) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");

        boolean isFirst = true;
        // Entries appear in the map's own iteration order. Keys and string values are quoted but
        // their contents are not escaped.
        for (Map.Entry<String, Object> entry : schema.entrySet()) {
            if (!isFirst) {
                sb.append(", ");
            }

            sb.append("\"").append(entry.getKey()).append("\": ");

            Object value = entry.getValue();
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                // String values are quoted, while numbers and booleans fall through to toString:
                // {"a":"x","b":2} gives {"a": "x", "b": 2}.
                sb.append("\"").append(value).append("\"");
            } else if (value instanceof List) {
                // 简化处理，不递归展开
                sb.append("[]");
            } else if (value instanceof Map) {
                // Nested maps are rendered by recursion, so {"d":{"e":null}} gives {"d": {"e":
                // null}}. Lists always render as [] whatever they contain.
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedMap = (Map<String, Object>) value;
                sb.append(schemaToString(nestedMap));
            } else {
                sb.append(value.toString());
            }

            isFirst = false;
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * null转空字符串
     */
    private static String nullToEmpty(String str) {
        // Used for every field read from the method so that String.replace never receives a null
        // replacement.
        return str == null ? "" : str;
    }
}
