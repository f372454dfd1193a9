// Stand-in for the host platform's kd.bos.url.UrlService: URLs under the context URL (system property "bos.contextUrl").
package kd.bos.url;

public class UrlService {

    private static final String CONTEXT_URL_PROPERTY = "bos.contextUrl";
    private static final String DEFAULT_CONTEXT_URL = "http://127.0.0.1:8080/ierp";

    /** The context URL without a trailing slash, e.g. http://127.0.0.1:8080/ierp. */
    public static String getDomainContextUrl() {
        String url = System.getProperty(CONTEXT_URL_PROPERTY);
        if (url == null || url.isBlank()) {
            url = DEFAULT_CONTEXT_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The download URL of a stored image; path is URL-encoded here. */
    public static String getImageFullUrl(String path) {
        return getAttachmentFullUrl(java.net.URLEncoder.encode(path == null ? "" : path,
                java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The download URL of a stored attachment; the path is already URL-encoded by the caller. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + (path == null ? "" : path);
    }
}
