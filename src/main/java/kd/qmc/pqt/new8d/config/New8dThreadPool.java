/*
 * Runs agent tasks on one shared pool and carries the submitting thread's MaasContext into them.
 * The wrappers take a snapshot of the context on the caller's thread at wrap time. They rebuild it
 * in the worker before the task runs and clear it afterwards.
 */
package kd.qmc.pqt.new8d.config;

import java.util.concurrent.Callable;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 智能体专用线程池。
 *
 * 封装 BOS 平台 ThreadPool，提供获取线程池和安全提交任务（含 MaasContext 传播）的能力。
 * <p>
 * <strong>ThreadLocal 传播说明：</strong> MaasContext 基于 ThreadLocal，不会自动传播到工作线程。
 * 通过 {@link #execute(Runnable)} 提交异步任务后，工作线程可调用 {@link MaasContext#getScene()} 等方法
 * 获取当前请求的 MAAS 上下文，无需手动重复设置。
 */
public class New8dThreadPool {

    /**
     * Created once when the class loads and shared by every caller in the JVM.
     */
    private static final ThreadPool POOL =
            ThreadPools.newCachedThreadPool("new8d-pool", 4, 100);

    private New8dThreadPool() {
    }

    /**
     * Tasks submitted straight to this pool are not wrapped, so they see no MaasContext unless
     * they set one themselves.
     */
    public static ThreadPool getPool() {
        return POOL;
    }

    /**
     * 安全提交异步任务到线程池，自动传播当前 MaasContext。
     *
     * @param task 要执行的异步任务
     */
    public static void execute(Runnable task) {
        POOL.execute(wrapRunnable(task));
    }

    /**
     * 包装 Runnable，在提交到线程池前捕获当前 MaasContext（scene / sceneSessionId / apiKey / licenseType），
     * 在工作线程执行任务前设置，执行完毕后清除。当前线程无 MaasContext 时直接返回原始任务。
     *
     * @param task 原始 Runnable
     * @return 包装后的 Runnable（有 MaasContext 时包含传播逻辑，否则透传）
     */
    public static Runnable wrapRunnable(Runnable task) {
        // Read on the submitting thread; when no context exists, scene and session id come back as
        // empty strings and the key and license type as null.
        String scene = MaasContext.getScene();
        String sceneSessionId = MaasContext.getSceneSessionId();
        String apiKey = MaasContext.getCachedApiKey();
        String licenseType = MaasContext.getLicenseType();
        // A license type alone does not count as context, so it is propagated only alongside a
        // scene, a session id or a key.
        boolean hasContext = (scene != null && !scene.isEmpty())
                || (sceneSessionId != null && !sceneSessionId.isEmpty())
                || apiKey != null;
        if (!hasContext) {
            return task;
        }
        return () -> {
            // set() must run before the key and license type are attached, since those setters
            // ignore a thread that has no context.
            MaasContext.set(scene, sceneSessionId);
            if (apiKey != null) {
                MaasContext.cacheApiKey(apiKey);
            }
            if (licenseType != null) {
                MaasContext.setLicenseType(licenseType);
            }
            try {
                task.run();
            } finally {
                // Clearing in finally keeps the context from leaking to the next task on this
                // pooled thread, even if the task throws.
                MaasContext.clear();
            }
        };
    }

    /**
     * 包装 Callable，在提交到线程池前捕获当前 MaasContext，
     * 在工作线程执行任务前设置，执行完毕后清除。当前线程无 MaasContext 时直接返回原始任务。
     *
     * @param task 原始 Callable
     * @param <T>  返回值类型
     * @return 包装后的 Callable（有 MaasContext 时包含传播逻辑，否则透传）
     */
    public static <T> Callable<T> wrapCallable(Callable<T> task) {
        // Follows the same capture and restore rules as wrapRunnable, passing through the call's
        // result or exception.
        String scene = MaasContext.getScene();
        String sceneSessionId = MaasContext.getSceneSessionId();
        String apiKey = MaasContext.getCachedApiKey();
        String licenseType = MaasContext.getLicenseType();
        boolean hasContext = (scene != null && !scene.isEmpty())
                || (sceneSessionId != null && !sceneSessionId.isEmpty())
                || apiKey != null;
        if (!hasContext) {
            return task;
        }
        return () -> {
            MaasContext.set(scene, sceneSessionId);
            if (apiKey != null) {
                MaasContext.cacheApiKey(apiKey);
            }
            if (licenseType != null) {
                MaasContext.setLicenseType(licenseType);
            }
            try {
                return task.call();
            } finally {
                MaasContext.clear();
            }
        };
    }

}
