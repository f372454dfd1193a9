// Stand-in for the host platform's kd.bos.fileservice.FileServiceFactory: one in-memory store for attachments and images.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;

public class FileServiceFactory {

    private static final FileService STORE = new MemoryFileService();

    public static FileService getAttachmentFileService() {
        return STORE;
    }

    public static FileService getImageFileService() {
        return STORE;
    }

    /**
     * Paths are kept without a leading slash; a download URL is resolved through its (decoded) path= parameter,
     * and a still URL-encoded path (the raw path= text of a download URL) through its decoded form.
     */
    private static final class MemoryFileService implements FileService {

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        @Override
        public String upload(FileItem item) {
            if (item == null || item.in() == null) {
                throw new KDBizException("upload: no file content");
            }
            String path = item.path();
            if (path == null || path.isBlank()) {
                path = "files/" + UUID.randomUUID() + "/" + (item.fileName() == null ? "file" : item.fileName());
            }
            path = normalize(path);
            try (InputStream in = item.in()) {
                files.put(path, in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException("upload failed: " + path, e);
            }
            return path;
        }

        @Override
        public long getFileSize(String path) {
            byte[] bytes = files.get(resolve(path));
            return bytes == null ? 0L : bytes.length;
        }

        @Override
        public InputStream getInputStream(String path) {
            byte[] bytes = files.get(resolve(path));
            if (bytes == null) {
                throw new KDBizException("file not found: " + path);
            }
            return new ByteArrayInputStream(bytes);
        }

        private String resolve(String pathOrUrl) {
            if (pathOrUrl == null) {
                return "";
            }
            String path = UrlUtil.getParam(pathOrUrl, "path");
            String key = normalize(path != null ? path : pathOrUrl);
            if (!files.containsKey(key) && key.contains("%")) {
                try {
                    return normalize(URLDecoder.decode(key, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    return key;
                }
            }
            return key;
        }

        private static String normalize(String path) {
            String p = path.trim();
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            return p;
        }
    }
}
