/*
 * Registers the built-in 8D handler into the CapabilityRegistry singleton once per successful run.
 * A volatile flag plus class-level synchronization ensure that concurrent initialize calls
 * register it only once. reset clears the whole registry and the flag, so the next initialize
 * registers again.
 */
package kd.qmc.pqt.new8d.capability;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.capability.handler.EightDCapabilityHandler;

/**
 * 能力处理器初始化器
 * 负责注册所有内置的能力处理器
 *
 */
public class CapabilityInitializer {

    private static final Log logger = LogFactory.getLog(CapabilityInitializer.class);

    private static volatile boolean initialized = false;

    private CapabilityInitializer() {
        // Utility class
    }

    /**
     * 初始化所有能力处理器
     * 重复调用时直接跳过
     */
    public static synchronized void initialize() {
        if (initialized) {
            logger.info("CapabilityInitializer already initialized, skipping...");
            return;
        }

        logger.info("CapabilityInitializer starting...");

        try {
            // 注册8D能力处理器
            registerEightDHandler();

            // The flag is set only after registration succeeds. If register throws, the flag stays
            // false, the error is rethrown as a RuntimeException, and a later call retries.
            initialized = true;
            logger.info("CapabilityInitializer completed successfully, registered {} handlers",
                    CapabilityRegistry.getInstance().size());

        } catch (Exception e) {
            logger.error("CapabilityInitializer failed", e);
            throw new RuntimeException("Failed to initialize capability handlers", e);
        }
    }

    /**
     * 注册8D能力处理器
     */
    private static void registerEightDHandler() {
        CapabilityRegistry.getInstance().register(new EightDCapabilityHandler());
        logger.info("EightDCapabilityHandler registered");
    }

    /**
     * 检查是否已初始化
     *
     * @return true if initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 重置初始化状态并清空已注册的处理器
     */
    public static synchronized void reset() {
        if (initialized) {
            // Clears every handler in the registry, including ones registered by other code, not
            // only the one added here; when never initialized, the call does nothing.
            CapabilityRegistry.getInstance().clear();
            initialized = false;
            logger.warn("CapabilityInitializer has been reset");
        }
    }
}
