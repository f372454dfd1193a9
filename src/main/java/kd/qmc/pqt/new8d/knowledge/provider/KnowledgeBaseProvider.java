package kd.qmc.pqt.new8d.knowledge.provider;

import java.util.List;

import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeDocumentPageDTO;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryResult;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeSegment;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeStatsDTO;

public interface KnowledgeBaseProvider {
    String getType();
    
    /**
     * 查询知识库
     * @param request 查询请求
     * @return 查询结果
     */
    KnowledgeQueryResult query(KnowledgeQueryRequest request);
    
    /**
     * 列出数据集中的文档（分页）
     * @param datasetId 数据集ID
     * @param page 页码
     * @param pageSize 每页大小
     * @param keyword 搜索关键词（可选）
     * @return 分页文档列表
     */
    KnowledgeDocumentPageDTO listDocuments(String datasetId, int page, int pageSize, String keyword);
    
    /**
     * 通过文本创建文档（导入到知识库）
     * @param datasetId 数据集ID
     * @param name 文档名称
     * @param text 文档内容
     * @return 创建的文档信息
     */
    KnowledgeDocumentDTO createDocumentByText(String datasetId, String name, String text);
    
    /**
     * 通过文件创建文档（导入到知识库）
     * @param datasetId 数据集ID
     * @param name 文档名称
     * @param fileBytes 文件内容
     * @param fileName 文件名
     * @return 创建的文档信息
     */
    KnowledgeDocumentDTO createDocumentByFile(String datasetId, String name,
                                              byte[] fileBytes, String fileName);
    
    /**
     * 删除文档
     * @param datasetId 数据集ID
     * @param documentId 文档ID
     */
    void deleteDocument(String datasetId, String documentId);
    
    /**
     * 获取文档索引状态
     * @param datasetId 数据集ID
     * @param batchId 上传批次ID
     * @return 索引状态
     */
    String getDocumentIndexingStatus(String datasetId, String batchId);
    
    /**
     * 获取知识库统计信息
     * @param datasetId 数据集ID
     * @return 统计信息
     */
    KnowledgeStatsDTO getStats(String datasetId);
    
    /**
     * 获取文档的段落列表
     *
     * @param datasetId  数据集 ID（百炼平台中为 IndexId）
     * @param documentId 文档 ID（百炼平台中为 FileId）
     * @return 段落列表
     */
    List<KnowledgeSegment> getDocumentSegments(String datasetId, String documentId);
}
