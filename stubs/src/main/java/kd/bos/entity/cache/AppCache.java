// Stand-in for the host platform's kd.bos.entity.cache.AppCache: one in-memory cache per region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return REGIONS.computeIfAbsent(appId == null ? "" : appId, r -> new MemoryAppCache());
    }

    private static final class MemoryAppCache implements IAppCache {

        private record Entry(Object value, long expiresAt) {
        }

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Entry entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (entry.expiresAt() > 0 && System.currentTimeMillis() > entry.expiresAt()) {
                entries.remove(key, entry);
                return null;
            }
            return type.isInstance(entry.value()) ? type.cast(entry.value()) : null;
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            if (value == null) {
                entries.remove(key);
                return;
            }
            long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            entries.put(key, new Entry(value, expiresAt));
        }
    }
}
