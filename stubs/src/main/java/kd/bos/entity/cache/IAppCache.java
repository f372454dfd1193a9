// Stand-in for the host platform's application cache (returned by kd.bos.entity.cache.AppCache.get): in memory.
package kd.bos.entity.cache;

public interface IAppCache {

    /** The value under key if it is of the given type and not expired, else null. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);
}
