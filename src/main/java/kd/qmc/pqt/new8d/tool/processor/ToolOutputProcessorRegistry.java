/*
 * Maps tool names to output processors and falls back to one shared DefaultToolOutputProcessor for
 * unknown or null names. Callers therefore get a non-null processor unless null itself was
 * registered under a name.
 */
package kd.qmc.pqt.new8d.tool.processor;

import java.util.HashMap;
import java.util.Map;

/**
 * 工具输出处理器注册表，有注册则使用，无注册则调用默认处理器处理。
 */
public class ToolOutputProcessorRegistry {
    /**
     * 处理器注册表
     */
    private final Map<String, ToolOutputProcessor> processors = new HashMap<>();

    /**
     * 默认处理器
     */
    private final ToolOutputProcessor defaultProcessor = new DefaultToolOutputProcessor();

    /**
     * 注册工具输出处理器
     * @param toolName 工具名称
     * @param processor 工具输出处理器
     * @return 工具输出处理器注册表
     */
    public ToolOutputProcessorRegistry register(String toolName, ToolOutputProcessor processor) {
        // Registering the same name again replaces the earlier processor; returning this lets
        // registrations be chained.
        processors.put(toolName, processor);
        return this;
    }

    /**
     * 获取工具输出处理器
     * @param toolName 工具名称
     * @return 工具输出处理器
     */
    public ToolOutputProcessor getProcessor(String toolName) {
        if (toolName == null) {
            return defaultProcessor;
        }
        return processors.getOrDefault(toolName, defaultProcessor);
    }
}
