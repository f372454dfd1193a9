/*
 * Gives callers one fixed entry point to the knowledge base and passes every operation to a
 * provider chosen from system configuration. No provider is cached: each public call reads the
 * provider type from KnowledgeConfigService, builds a new proxy, Bailian or Dify provider with
 * that type's settings, and delegates to it. Because of this, a changed parameter takes effect on
 * the very next call.
 */
package kd.qmc.pqt.new8d.knowledge;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentPageDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO;
import kd.qmc.pqt.new8d.knowledge.provider.BailianKnowledgeBaseProvider;
import kd.qmc.pqt.new8d.knowledge.provider.DifyKnowledgeBaseProvider;
import kd.qmc.pqt.new8d.knowledge.provider.KnowledgeBaseProvider;
import kd.qmc.pqt.new8d.knowledge.provider.ProxyKnowledgeBaseProvider;

/**
 * 知识库服务（Facade 模式）
 * <p>
 * 提供统一的知识库访问入口，内部根据配置的 Provider 类型
 * （Proxy / Bailian / Dify）委托给对应的 KnowledgeBaseProvider 实现。
 * <p>
 * 调用方只需持有本单例，无需感知具体
 * 使用的是哪家知识库厂商。如需切换厂商，只需修改系统参数
 * EIGHTD_KNOWLEDGE_PROVIDER 即可。
 *
 */
public class KnowledgeBaseService {

    /**
     * Singleton holding no state; the chosen provider is never stored on it.
     */
    private static final KnowledgeBaseService INSTANCE = new KnowledgeBaseService();
    private static final Log logger = LogFactory.getLog(KnowledgeBaseService.class);

    private KnowledgeBaseService() {
        // Provider 按请求动态构造（见 getProvider()），以响应系统参数变更，不在构造时初始化
    }

    public static KnowledgeBaseService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new provider on every call, so two calls inside one request may use different
     * providers if the configuration changes in between.
     */
    private KnowledgeBaseProvider getProvider() {
        // 按请求动态构造 Provider，确保系统参数修改后立即生效（无缓存）
        return createProvider();
    }

    /**
     * 动态构造知识库 Provider，每次请求都重新读取配置（确保系统参数修改立即生效）。
     * 底层 KnowledgeConfigService 的查询走缓存读取。
     */
    private KnowledgeBaseProvider createProvider() {
        KnowledgeConfigService config = KnowledgeConfigService.getInstance();
        // getProvider returns the stored value or "dify" when it is unset, so the type is never
        // null here.
        String providerType = config.getProvider();
        KnowledgeBaseProvider provider;
        // Matching ignores case, so "PROXY" or "Bailian" select those providers. Any other value,
        // including an unknown word, falls through to the Dify provider.
        if ("proxy".equalsIgnoreCase(providerType)) {
            provider = new ProxyKnowledgeBaseProvider(
                    config.getProxyApiUrl(),
                    config.getProxyCookie());
        } else if ("bailian".equalsIgnoreCase(providerType)) {
            provider = new BailianKnowledgeBaseProvider(
                    config.getBailianAccessKeyId(),
                    config.getBailianAccessKeySecret(),
                    config.getBailianEndpoint(),
                    config.getBailianWorkspaceId(),
                    config.getBailianIndexId()
            );
        } else {
            // 默认使用 Dify
            provider = new DifyKnowledgeBaseProvider(
                    config.getDifyApiUrl(),
                    config.getDifyApiKey()
            );
        }
        logger.debug("知识库 Provider 动态构造完成，类型: {}", providerType);
        return provider;
    }

    /**
     * 获取当前 Provider 类型
     */
    public String getProviderType() {
        // Reflects the same value createProvider uses, including the "dify" default when the
        // parameter is unset.
        String type = KnowledgeConfigService.getInstance().getProvider();
        return type != null ? type : "null";
    }

    // ===== 以下方法直接委托给 Provider =====

    public KnowledgeQueryResult query(KnowledgeQueryRequest request) {
        // Like the methods below, this builds a fresh provider first and returns whatever it
        // returns; errors from the provider reach the caller unchanged.
        return getProvider().query(request);
    }

    public KnowledgeDocumentPageDTO listDocuments(String datasetId, int page, int limit, String keyword) {
        return getProvider().listDocuments(datasetId, page, limit, keyword);
    }

    public KnowledgeDocumentDTO createDocumentByText(String datasetId, String name, String text) {
        return getProvider().createDocumentByText(datasetId, name, text);
    }

    public KnowledgeDocumentDTO createDocumentByFile(String datasetId, String name, byte[] fileBytes, String fileName) {
        return getProvider().createDocumentByFile(datasetId, name, fileBytes, fileName);
    }

    public void deleteDocument(String datasetId, String documentId) {
        getProvider().deleteDocument(datasetId, documentId);
    }

    public String getDocumentIndexingStatus(String datasetId, String batchId) {
        return getProvider().getDocumentIndexingStatus(datasetId, batchId);
    }

    public KnowledgeStatsDTO getStats(String datasetId) {
        return getProvider().getStats(datasetId);
    }

    public List<KnowledgeSegment> getDocumentSegments(String datasetId, String documentId) {
        return getProvider().getDocumentSegments(datasetId, documentId);
    }
}
