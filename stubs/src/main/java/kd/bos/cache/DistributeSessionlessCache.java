// Stand-in for the host platform's kd.bos.cache.DistributeSessionlessCache: a string cache (in memory here).
package kd.bos.cache;

public interface DistributeSessionlessCache {

    /** The value under key, or null when absent or expired. */
    <T> T get(String key);

    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);
}
