// Stand-in for the host platform's temp-file cache (reached via CacheFactory.getTempFileCache()): temp URLs to bytes, in memory.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** The bytes behind a temp download URL (matched by its "id" parameter), or null when unknown. */
    InputStream getInputStream(String url);

    /**
     * Stand-in only: keeps the bytes as a temp file and returns its download URL,
     * {@code <context url>/tempfile/download.do?configKey=tempfile&id=...&name=...}. HostServer's
     * {@code /ierp/tempfile/upload.do} uses it in place of the platform's temp upload.
     */
    String saveAsUrl(String fileName, byte[] content);
}
