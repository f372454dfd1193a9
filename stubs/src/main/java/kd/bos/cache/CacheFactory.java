// Stand-in for the host platform's kd.bos.cache.CacheFactory: hands out in-memory caches.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.control.UrlUtil;
import kd.bos.url.UrlService;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, MemoryCache> regions = new ConcurrentHashMap<>();
    private final MemoryTempFileCache tempFiles = new MemoryTempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region == null ? "" : region, r -> new MemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    /** Key/value strings with an optional expiry time. */
    private static final class MemoryCache implements DistributeSessionlessCache {

        private record Entry(String value, long expiresAt) {
        }

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            Entry entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (entry.expiresAt() > 0 && System.currentTimeMillis() > entry.expiresAt()) {
                entries.remove(key, entry);
                return null;
            }
            return (T) entry.value();
        }

        @Override
        public void put(String key, String value) {
            entries.put(key, new Entry(value, 0L));
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            entries.put(key, new Entry(value, expiresAt));
        }
    }

    /** Temp files keyed by the "id" parameter of their download URL. */
    private static final class MemoryTempFileCache implements TempFileCache {

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        @Override
        public InputStream getInputStream(String url) {
            byte[] bytes = url == null ? null : files.get(keyOf(url));
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        @Override
        public String saveAsUrl(String fileName, byte[] content) {
            String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
            files.put(id, content == null ? new byte[0] : content.clone());
            String name = fileName == null ? "" : URLEncoder.encode(fileName, StandardCharsets.UTF_8);
            return UrlService.getDomainContextUrl()
                    + "/tempfile/download.do?configKey=tempfile&id=" + id + "&name=" + name;
        }

        private static String keyOf(String url) {
            String id = UrlUtil.getParam(url, "id");
            return id != null ? id : url;
        }
    }
}
