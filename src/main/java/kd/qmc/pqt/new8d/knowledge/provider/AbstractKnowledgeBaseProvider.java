/*
 * Shared base for knowledge-base providers. It offers a static URL check for outbound HTTP
 * addresses, a keyword guess of the document type, and small helpers. It also implements the
 * optional provider operations as stubs that log a localized "not supported" warning and return
 * empty objects, null or nothing, so a subclass overrides only what its backend supports. The
 * message uses getType(), which the concrete provider supplies.
 */
package kd.qmc.pqt.new8d.knowledge.provider;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentPageDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO;
import kd.qmc.pqt.new8d.service.EightDAgentConfigService;

/**
 * 知识库 Provider 抽象基类。
 * 提供 URL 校验、文档类型推断以及不支持操作的默认实现。
 */
public abstract class AbstractKnowledgeBaseProvider implements KnowledgeBaseProvider {

    /** HTTP 连接超时（毫秒） */
    protected static final int CONNECT_TIMEOUT = 30000;
    /** HTTP 读取超时（毫秒） */
    protected static final int READ_TIMEOUT = 120000;

    /**
     * Shared by the static URL checks and the instance stubs.
     */
    private static final Log logger = LogFactory.getLog(AbstractKnowledgeBaseProvider.class);

    // =========================================================================
    // SSRF 防护
    // =========================================================================

    /**
     * SSRF 防护：验证 URL 安全性。
     * 当 EIGHTD_SKIP_URL_VALIDATION=true 时跳过校验。
     *
     * @param url 待校验的 URL
     * @throws IllegalArgumentException 当 URL 包含回环/私有 IP 或非法协议时抛出
     */
    protected static void validateUrl(String url) {
        // The skip switch is read before any other check, so when it is "true" even a null or
        // empty URL is accepted.
        EightDAgentConfigService configService = EightDAgentConfigService.getInstance();
        if ("true".equalsIgnoreCase(configService.getConfigValue("EIGHTD_SKIP_URL_VALIDATION"))) {
            return;
        }
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }

        // Host and protocol are parsed from the URL separately, and a malformed URL becomes
        // IllegalArgumentException("Invalid URL format").
        String host = extractHost(url);
        String protocol = extractProtocol(url);

        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("Only HTTP/HTTPS protocols are allowed");
        }

        // IPv6 主机名由 URL.getHost() 带方括号返回
        if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host)
                || "[::1]".equals(host)) {
            // Literal loopback names are rejected before any DNS lookup happens.
            throw new IllegalArgumentException("Loopback addresses are not allowed");
        }

        // The cheap text checks run first, then DNS resolution, so a hostname that resolves to a
        // private or loopback address is also rejected.
        validateNotPrivateIp(host);
        validateResolvedAddresses(host);
    }

    /**
     * Resolves every address for the host and rejects the URL if any one of them is loopback,
     * wildcard, link-local or site-local; a host that does not resolve also fails.
     */
    private static void validateResolvedAddresses(String host) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            logger.warn("URL validation failed: unresolvable host");
            throw new IllegalArgumentException("Invalid URL host");
        }
        for (InetAddress address : addresses) {
            if (address.isLoopbackAddress()) {
                throw new IllegalArgumentException("Loopback addresses are not allowed");
            }
            // The IPv6 test masks off the lowest bit of the first byte: fd12:: has first byte
            // 0xfd, and 0xfd & 0xfe is 0xfc, so it is rejected; 2001:: has 0x20 and passes.
            if (address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                throw new IllegalArgumentException("Private IP addresses are not allowed");
            }
        }
    }

    /**
     * java.net.URL returns an IPv6 literal host with its brackets, which is why the loopback check
     * also compares against "[::1]".
     */
    private static String extractHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            logger.warn("URL validation failed: malformed URL");
            throw new IllegalArgumentException("Invalid URL format");
        }
    }

    private static String extractProtocol(String url) {
        try {
            return new URL(url).getProtocol();
        } catch (MalformedURLException e) {
            logger.warn("URL validation failed: malformed URL");
            throw new IllegalArgumentException("Invalid URL format");
        }
    }

    private static void validateNotPrivateIp(String host) {
        if (host.startsWith("10.") || host.startsWith("192.168.")) {
            throw new IllegalArgumentException("Private IP addresses are not allowed");
        }
        if (host.startsWith("172.")) {
            String[] parts = host.split("\\.");
            if (parts.length >= 2) {
                // The IllegalArgumentException thrown here is not a NumberFormatException, so it
                // is not caught and reaches the caller.
                try {
                    int second = Integer.parseInt(parts[1]);
                    if (second >= 16 && second <= 31) {
                        throw new IllegalArgumentException("Private IP addresses are not allowed");
                    }
                } catch (NumberFormatException ignored) {
                    // 非数字第二段，不是私有 IP
                }
            }
        }
    }

    // =========================================================================
    // 文档类型推断
    // =========================================================================

    /**
     * 从案例标题/描述中自动推断文档类型。
     *
     * @param text 案例标题或描述
     * @return 文档类型标识，如 "ppap"/"fmea"/"msa"/"spc"/"apqp"，无法识别返回 null
     */
    protected static String inferDocType(String text) {
        // Null or empty text gives null, the same as text with no known keyword.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Substring match checked in a fixed order, so the first hit wins: "FMEA and PPAP review"
        // gives "ppap".
        String lower = text.toLowerCase();
        if (lower.contains("ppap")) {
            return "ppap";
        }
        if (lower.contains("fmea")) {
            return "fmea";
        }
        if (lower.contains("msa")) {
            return "msa";
        }
        if (lower.contains("spc")) {
            return "spc";
        }
        if (lower.contains("apqp")) {
            return "apqp";
        }
        return null;
    }

    // =========================================================================
    // 工具方法
    // =========================================================================

    /**
     * 判断字符串是否为空（null 或空白）。
     */
    protected boolean isBlank(String value) {
        // Whitespace-only text counts as blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * 记录不支持的操作日志。
     * @param operation 操作名称描述
     * @param params    可选参数
     */
    protected void logUnsupported(String operation, Object... params) {
        // The localized pattern takes the provider type as %1$s and the operation name as %2$s.
        String message = ResManager.loadKDString("%1$s 知识库暂不支持%2$s功能", "AbstractKnowledgeBaseProvider_2", "qmc-pqt-8dcore");
        logger.warn(String.format(message, getType(), operation));
    }

    // =========================================================================
    // 默认 stub 实现
    // =========================================================================

    @Override
    public KnowledgeDocumentPageDTO listDocuments(String datasetId, int page, int limit, String keyword) {
        // Default for backends without listing: an empty page object, so callers get no documents
        // instead of an error.
        String operationName = ResManager.loadKDString("文档列表查询", "AbstractKnowledgeBaseProvider_3", "qmc-pqt-8dcore");
        logUnsupported(operationName);
        return new KnowledgeDocumentPageDTO();
    }

    /**
     * Default returns null, so a caller must check the result before using it.
     */
    @Override
    public KnowledgeDocumentDTO createDocumentByText(String datasetId, String name, String text) {
        String operationName = ResManager.loadKDString("文本创建文档", "AbstractKnowledgeBaseProvider_4", "qmc-pqt-8dcore");
        logUnsupported(operationName);
        return null;
    }

    /**
     * Same default as text creation: the file bytes are ignored and null is returned.
     */
    @Override
    public KnowledgeDocumentDTO createDocumentByFile(String datasetId, String name, byte[] fileBytes, String fileName) {
        String operationName = ResManager.loadKDString("文件上传创建文档", "AbstractKnowledgeBaseProvider_5", "qmc-pqt-8dcore");
        logUnsupported(operationName);
        return null;
    }

    /**
     * Logs the warning only; nothing is deleted and no error reaches the caller.
     */
    @Override
    public void deleteDocument(String datasetId, String documentId) {
        String operationName = ResManager.loadKDString("删除文档", "AbstractKnowledgeBaseProvider_6", "qmc-pqt-8dcore");
        logUnsupported(operationName);
    }

    /**
     * Returns null status, which callers must tell apart from a real indexing state.
     */
    @Override
    public String getDocumentIndexingStatus(String datasetId, String batchId) {
        String operationName = ResManager.loadKDString("获取文档索引状态", "AbstractKnowledgeBaseProvider_7", "qmc-pqt-8dcore");
        logUnsupported(operationName);
        return null;
    }

    /**
     * Returns a new stats object with its default values rather than null.
     */
    @Override
    public KnowledgeStatsDTO getStats(String datasetId) {
        String operationName = ResManager.loadKDString("获取统计信息", "AbstractKnowledgeBaseProvider_8", "qmc-pqt-8dcore");
        logUnsupported(operationName);
        return new KnowledgeStatsDTO();
    }

    /**
     * Returns a new empty list, so callers can iterate over it without a null check.
     */
    @Override
    public List<KnowledgeSegment> getDocumentSegments(String datasetId, String documentId) {
        String operationName = ResManager.loadKDString("按文档获取段落列表", "AbstractKnowledgeBaseProvider_9", "qmc-pqt-8dcore");
        logUnsupported(operationName);
        return new ArrayList<>();
    }
}
