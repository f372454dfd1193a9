package kd.qmc.pqt.new8d.tool.processor;

import kd.qmc.pqt.new8d.capability.CapabilityContext;

/**
 * 工具输出处理器接口。
 * 不同工具的输出格式与推送目标可能不同，
 * 通过该接口隔离差异。
 */
@FunctionalInterface
public interface ToolOutputProcessor {

    /**
     * 处理工具输出。
     *
     * @param toolOutput 工具返回的字符串结果
     * @param context    能力上下文，提供消息推送能力
     */
    void process(String toolOutput, CapabilityContext context);

}
