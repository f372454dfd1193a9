/*
 * Holds the process-wide ordered list of CapabilityHandler instances and resolves a capability id
 * and type to the first handler, in list order, whose matches returns true. Order is priority:
 * register inserts at the front so the latest one wins, and registerDynamic appends at the back so
 * existing handlers win. The list is a CopyOnWriteArrayList, so a lookup iterates a snapshot and
 * may run while other threads register or remove handlers.
 */
package kd.qmc.pqt.new8d.capability;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 能力处理器注册中心
 * 使用单例模式管理所有能力处理器
 * 支持注册和查找能力处理器
 *
 */
public class CapabilityRegistry {

    private static final Log logger = LogFactory.getLog(CapabilityRegistry.class);

    /**
     * 单例实例
     */
    private static final CapabilityRegistry INSTANCE = new CapabilityRegistry();

    /**
     * 已注册的能力处理器列表
     */
    private final List<CapabilityHandler> handlers = new CopyOnWriteArrayList<>();

    /**
     * 私有构造函数，确保单例模式
     */
    private CapabilityRegistry() {
        // Singleton pattern
    }

    /**
     * 获取单例实例
     *
     * @return CapabilityRegistry 实例
     */
    public static CapabilityRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * 注册能力处理器（注册到队列头部，优先级高于已有处理器）
     *
     * @param handler 能力处理器
     */
    public void register(CapabilityHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null");
        }

        // 添加到列表头部，保证新注册的处理器优先级最高
        handlers.add(0, handler);

        logger.info("CapabilityHandler registered: {}", handler.getHandlerName());
    }

    /**
     * 动态注册能力处理器（优先级低于已有处理器）
     *
     * 新注册的处理器添加到队列尾部
     *
     * @param handler 能力处理器
     */
    public void registerDynamic(CapabilityHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null");
        }

        // 添加到列表尾部，新注册的处理器优先级较低
        handlers.add(handler);

        logger.info("CapabilityHandler dynamically registered: {}", handler.getHandlerName());
    }

    /**
     * 注销能力处理器
     *
     * @param handler 能力处理器
     * @return true 如果成功移除，false 如果找不到
     */
    public boolean unregister(CapabilityHandler handler) {
        // Removes only the first equal entry, so a handler registered twice stays listed once.
        // Passing null returns false because null is never registered.
        boolean removed = handlers.remove(handler);
        if (removed) {
            logger.info("CapabilityHandler unregistered: {}", handler.getHandlerName());
        }
        return removed;
    }

    /**
     * 根据能力标识和类型查找对应的处理器
     *
     * @param capabilityId 能力标识
     * @param capabilityType 能力类型
     * @return Optional 包含处理器，未找到时为空
     */
    public Optional<CapabilityHandler> findHandler(String capabilityId, String capabilityType) {
        for (CapabilityHandler handler : handlers) {
            try {
                // A handler whose matches throws is logged and skipped, so one faulty handler
                // cannot stop later ones from being tried.
                if (handler.matches(capabilityId, capabilityType)) {
                    logger.debug("Found matching handler: {} for capabilityId={}, capabilityType={}",
                            handler.getHandlerName(), capabilityId, capabilityType);
                    return Optional.of(handler);
                }
            } catch (Exception e) {
                logger.error("Error while matching handler: {}", handler.getHandlerName(), e);
            }
        }

        // Reached when the list is empty or no handler matched; hasHandler also triggers this
        // warning.
        logger.warn("No matching handler found for capabilityId={}, capabilityType={}",
                capabilityId, capabilityType);
        return Optional.empty();
    }

    /**
     * 获取已注册处理器的数量
     *
     * @return 处理器数量
     */
    public int size() {
        return handlers.size();
    }

    /**
     * 清空所有注册的处理器
     */
    public void clear() {
        handlers.clear();
        logger.warn("All CapabilityHandlers have been cleared");
    }

    /**
     * 检查是否有处理指定能力的处理器
     *
     * @param capabilityId 能力标识
     * @param capabilityType 能力类型
     * @return true 如果有处理器
     */
    public boolean hasHandler(String capabilityId, String capabilityType) {
        return findHandler(capabilityId, capabilityType).isPresent();
    }
}
