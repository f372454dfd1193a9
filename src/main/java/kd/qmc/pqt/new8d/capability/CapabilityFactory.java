/*
 * Static front door to the handler registry. getHandler asks the CapabilityRegistry singleton for
 * the first handler whose matches accepts the id and type, and turns an empty result into a logged
 * IllegalArgumentException. hasHandler and getHandlerCount forward straight to the registry.
 * Lookups see only handlers already registered, so getHandler always throws while the registry is
 * empty.
 */
package kd.qmc.pqt.new8d.capability;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 能力工厂类（简化版）
 *
 * 直接从 CapabilityRegistry 查找对应的处理器
 *
 * 使用示例：
 * <pre>{@code
 * // 简化用法
 * CapabilityHandler handler = CapabilityFactory.getHandler(capabilityId, capabilityType);
 *
 * // 带上下文的用法
 * CapabilityContext context = CapabilityContext.builder()
 *     .sessionId(sessionId)
 *     .capabilityId(capabilityId)
 *     .capabilityType(capabilityType)
 *     .query(query)
 *     .build();
 * CapabilityHandler handler = CapabilityFactory.getHandler(capabilityId, capabilityType);
 * handler.execute(context);
 * }</pre>
 *
 */
public class CapabilityFactory {

    private static final Log logger = LogFactory.getLog(CapabilityFactory.class);

    private CapabilityFactory() {
        // 工具类，私有构造函数
    }

    /**
     * 获取能力处理器
     *
     * 直接从 CapabilityRegistry 查找，找不到时抛出 IllegalArgumentException
     *
     * @param capabilityId 能力标识
     * @param capabilityType 能力类型
     * @return 能力处理器
     * @throws IllegalArgumentException 未找到匹配的处理器
     */
    public static CapabilityHandler getHandler(String capabilityId, String capabilityType) {
        logger.debug("Getting handler for capabilityId={}, capabilityType={}", capabilityId, capabilityType);

        // The exception is built lazily inside orElseThrow, so the error log and message
        // formatting happen only when no handler matched; a null id or type is passed on unchanged
        // and prints as "null".
        return CapabilityRegistry.getInstance()
                .findHandler(capabilityId, capabilityType)
                .orElseThrow(() -> {
                    String errorMsg = String.format(
                            "No capability handler found for capabilityId=%1$s, capabilityType=%2$s",
                            capabilityId, capabilityType);
                    logger.error(errorMsg);
                    return new IllegalArgumentException(errorMsg);
                });
    }

    /**
     * 检查是否存在指定的能力处理器
     *
     * @param capabilityId 能力标识
     * @param capabilityType 能力类型
     * @return true 如果存在处理器
     */
    public static boolean hasHandler(String capabilityId, String capabilityType) {
        // Runs the same first-match search as getHandler, so it costs as much as a lookup and also
        // writes the registry's warning log when nothing matches, but it never throws for a
        // missing handler.
        return CapabilityRegistry.getInstance().hasHandler(capabilityId, capabilityType);
    }

    /**
     * 获取已注册的处理器数量
     *
     * @return 处理器数量
     */
    public static int getHandlerCount() {
        return CapabilityRegistry.getInstance().size();
    }
}
