/*
 * Keeps per-thread MAAS request data: a scene and a session id fixed when set() runs, plus an API
 * key and a license type that may be attached afterwards. set() must come first, because the
 * attach methods do nothing when the thread has no context.
 */
package kd.qmc.pqt.new8d.config;

import java.util.UUID;

/**
 * 线程本地上下文，用于存储 MAAS 请求头参数
 */
public class MaasContext {

    private static final ThreadLocal<MaasContext> CONTEXT = new ThreadLocal<>();

    private final String scene;
    private final String sceneSessionId;
    private String apiKey;
    private String licenseType;

    private MaasContext(String scene, String sceneSessionId) {
        this.scene = scene;
        this.sceneSessionId = sceneSessionId;
    }

    /**
     * 设置当前线程的 MAAS 场景参数
     */
    public static void set(String scene, String sceneSessionId) {
        // Replaces any existing context, which also discards a previously cached key and license
        // type.
        CONTEXT.set(new MaasContext(scene, sceneSessionId));
    }

    /**
     * 获取在当前线程上设置的业务场景
     */
    public static String getScene() {
        MaasContext ctx = CONTEXT.get();
        // A missing context yields an empty string here, but null from the key and license
        // getters.
        return ctx != null ? ctx.scene : "";
    }

    /**
     * 获取在当前线程上设置的场景会话 ID
     */
    public static String getSceneSessionId() {
        MaasContext ctx = CONTEXT.get();
        return ctx != null ? ctx.sceneSessionId : "";
    }

    public static String getCachedApiKey() {
        MaasContext ctx = CONTEXT.get();
        return ctx != null ? ctx.apiKey : null;
    }

    public static void cacheApiKey(String apiKey) {
        MaasContext ctx = CONTEXT.get();
        if (ctx != null) {
            ctx.apiKey = apiKey;
        }
    }

    public static String getLicenseType() {
        MaasContext ctx = CONTEXT.get();
        return ctx != null ? ctx.licenseType : null;
    }

    public static void setLicenseType(String licenseType) {
        MaasContext ctx = CONTEXT.get();
        if (ctx != null) {
            ctx.licenseType = licenseType;
        }
    }

    /**
     * 清除当前线程的上下文
     */
    public static void clear() {
        // Needed on pooled threads, which would otherwise carry the context into their next task.
        CONTEXT.remove();
    }

    /**
     * 生成场景会话 ID
     */
    public static String generateSceneSessionId() {
        // The format is "001|" followed by the epoch seconds, then the 32 hex characters of a
        // random UUID with its four dashes removed, with no separator between the two.
        return "001|" + (System.currentTimeMillis() / 1000)
                + UUID.randomUUID().toString().replace("-", "");
    }
}
