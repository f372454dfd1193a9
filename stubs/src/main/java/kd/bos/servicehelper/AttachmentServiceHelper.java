// Stand-in for the host platform's kd.bos.servicehelper.AttachmentServiceHelper: attachment panels bound to records, in memory.
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.url.UrlService;

/**
 * Binds (formId, pk, attachKey) to a list of attachment maps. The bytes stay in the file service;
 * an uploaded map's "url" is the stored path, which getAttachments turns into a download URL
 * ({@code <context url>/attachment/download.do?path=<encoded path>}).
 */
public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> stored : PANELS.getOrDefault(keyOf(formId, pkId, attachKey), List.of())) {
            Map<String, Object> att = new HashMap<>(stored);
            String url = downloadUrl((String) stored.get("url"));
            att.put("url", url);
            att.put("previewurl", url);
            result.add(att);
        }
        return result;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean enableTempAccess) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** Unbinds every attachment of the record's panel (the bytes stay in the file service). */
    public static void remove(String formId, Object pkId, String attachKey) {
        PANELS.remove(keyOf(formId, pkId, attachKey));
    }

    /** Adds the attachments (name, url = stored path, size, ...) to the record's panel; returns what was stored. */
    public static List<Map<String, Object>> upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> stored = new ArrayList<>();
        if (attachments == null) {
            return stored;
        }
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> att = new HashMap<>(attachment);
            Object size = att.get("size");
            att.put("size", size instanceof Number n ? n.longValue() : 0L);
            stored.add(att);
        }
        PANELS.computeIfAbsent(keyOf(formId, pkId, attachKey), k -> new CopyOnWriteArrayList<>()).addAll(stored);
        return stored;
    }

    private static String keyOf(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }

    private static String downloadUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return UrlService.getAttachmentFullUrl(URLEncoder.encode(path, StandardCharsets.UTF_8));
    }
}
