/*
 * Serves one knowledge_* request type per instance, fixed by the RequestActionType given to the
 * constructor, and uses that type both as the event name and as the result action. handle calls
 * execute, which resolves a dataset id and dispatches on the action to a KnowledgeBaseService
 * method. handle then reports success as "execute returned non-null". Missing required fields make
 * requireParam throw, and that exception is caught in handle like any service error.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.RequestActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.knowledge.KnowledgeBaseService;
import kd.qmc.pqt.new8d.knowledge.KnowledgeConfigService;
import kd.qmc.pqt.new8d.knowledge.model.KnowledgeQueryRequest;

/**
 * 知识库管理事件处理器
 *
 * <p>一个实例处理一个 knowledge_* 事件（结果类型与事件同名，见 ResultActionType），委托给 {@link KnowledgeBaseService}（Provider 由系统参数
 * EIGHTD_KNOWLEDGE_PROVIDER 决定）。datasetId 缺省时使用 EIGHTD_KNOWLEDGE_DEFAULT_DATASET_ID。</p>
 *
 * <p>请求参数：</p>
 * <ul>
 *   <li>knowledge_query：question、topK、minScore</li>
 *   <li>knowledge_list_documents：page（默认 1）、limit（默认 20）、keyword</li>
 *   <li>knowledge_create_by_text：name、text</li>
 *   <li>knowledge_create_by_file：fileBase64（可带 data:xxx;base64, 前缀）、fileName、name（默认 fileName）</li>
 *   <li>knowledge_delete_document：documentId</li>
 *   <li>knowledge_indexing_status：batchId</li>
 *   <li>knowledge_stats：无</li>
 * </ul>
 *
 * <p>响应数据：{"success": true, "errorMessage": "", "data": ...}</p>
 */
public class KnowledgeBaseHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(KnowledgeBaseHandler.class);

    /**
     * Fixed at construction. This one value selects both the event this instance answers and the
     * switch branch that execute takes.
     */
    private final RequestActionType action;

    public KnowledgeBaseHandler(RequestActionType action) {
        this.action = action;
    }

    @Override
    public String getEventName() {
        return action.name();
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        Map<String, Object> payload = new HashMap<>(3);
        try {
            Object data = execute(requestData);
            // A null result from execute counts as a failure even without an exception. An example
            // is an indexing-status lookup that returns null.
            boolean success = data != null;
            payload.put("success", success);
            payload.put("errorMessage", success ? "" : ResManager.loadKDString("知识库操作失败", "KnowledgeBaseHandler_0", "qmc-pqt-8dcore"));
            payload.put("data", data);
        } catch (Exception ex) {
            // The exception is caught here, so a missing parameter, a bad Base64 string or a
            // service error all come back as success false with the exception's message.
            logger.error("[知识库] {} 处理失败", action, ex);
            payload.put("success", false);
            payload.put("errorMessage", ex.getMessage() == null
                    ? ResManager.loadKDString("知识库操作失败", "KnowledgeBaseHandler_0", "qmc-pqt-8dcore")
                    : ex.getMessage());
        }
        return ResponseResultHelper.buildResult(action.name(), payload);
    }

    /**
     * 执行知识库操作
     *
     * @return 操作结果，失败时返回 null
     */
    private Object execute(JSONObject requestData) {
        KnowledgeBaseService service = KnowledgeBaseService.getInstance();
        String datasetId = requestData.getString("datasetId");
        // An empty or absent datasetId falls back to the configured default before any branch
        // runs, so every action shares this resolution.
        if (StringUtils.isEmpty(datasetId)) {
            datasetId = KnowledgeConfigService.getInstance().getDefaultDatasetId();
        }
        switch (action) {
            case knowledge_query:
                KnowledgeQueryRequest request = new KnowledgeQueryRequest();
                request.setDatasetId(datasetId);
                request.setQuestion(requireParam(requestData, "question"));
                request.setTopK(requestData.getInteger("topK"));
                request.setMinScore(requestData.getDouble("minScore"));
                return service.query(request);
            case knowledge_list_documents:
                // Absent page or limit default to 1 and 20. A supplied value such as 0 is passed
                // through unchanged.
                int page = requestData.getInteger("page") != null ? requestData.getIntValue("page") : 1;
                int limit = requestData.getInteger("limit") != null ? requestData.getIntValue("limit") : 20;
                return service.listDocuments(datasetId, page, limit, requestData.getString("keyword"));
            case knowledge_create_by_text:
                return service.createDocumentByText(datasetId, requireParam(requestData, "name"), requireParam(requestData, "text"));
            case knowledge_create_by_file:
                String fileBase64 = requireParam(requestData, "fileBase64");
                // The Base64 text decoded below is whatever follows the first comma. With no
                // comma, indexOf returns -1 and the whole string is decoded. Invalid Base64 makes
                // the decoder throw IllegalArgumentException.
                String fileName = requireParam(requestData, "fileName");
                // 清理 Base64 前缀（如果有 data:xxx;base64, 前缀）
                byte[] fileBytes = Base64.getDecoder().decode(fileBase64.substring(fileBase64.indexOf(',') + 1));
                // The document name falls back to fileName when name is empty.
                String name = StringUtils.isEmpty(requestData.getString("name")) ? fileName : requestData.getString("name");
                return service.createDocumentByFile(datasetId, name, fileBytes, fileName);
            case knowledge_delete_document:
                String documentId = requireParam(requestData, "documentId");
                // deleteDocument returns nothing, so a map echoing the documentId is built to give
                // handle a non-null result meaning success.
                service.deleteDocument(datasetId, documentId);
                Map<String, Object> deleted = new HashMap<>(1);
                deleted.put("documentId", documentId);
                return deleted;
            case knowledge_indexing_status:
                String batchId = requireParam(requestData, "batchId");
                Map<String, Object> status = new HashMap<>(2);
                status.put("batchId", batchId);
                status.put("indexingStatus", service.getDocumentIndexingStatus(datasetId, batchId));
                // The status map is returned only when the service gave a non-null indexing
                // status. Otherwise null makes handle report failure.
                return status.get("indexingStatus") != null ? status : null;
            case knowledge_stats:
                return service.getStats(datasetId);
            default:
                // This is reached only for an action outside the knowledge_* cases above.
                throw new IllegalArgumentException("Unsupported knowledge action: " + action);
        }
    }

    private String requireParam(JSONObject requestData, String key) {
        String value = requestData.getString(key);
        // Both null and "" are rejected. The thrown message names the missing key through the
        // localized %s template.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("参数 %s 不能为空", "KnowledgeBaseHandler_1", "qmc-pqt-8dcore"), key));
        }
        return value;
    }
}
