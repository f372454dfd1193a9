/*
 * Handles the deleteAttachment event by recording an attachment_deletion assistant message in the
 * session, which describes the removed file and where it was attached. The request goes through
 * several checks in order: the four required fields, fileId parsed as a long, and sessionId
 * resolved to a numeric session id. Then the file name is looked up, which is best-effort and
 * falls back to an empty string. Every failure returns success=false with the original fileId and
 * a localized error, built under the deleteAttachment result action. Only a failed save is logged
 * as an error; a missing file name never blocks the message.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.constant.MessagePersistenceConst;
import kd.qmc.pqt.new8d.model.MessageRecord;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.persistence.MessagePersistence;
import kd.qmc.pqt.new8d.persistence.MessagePersistenceFactory;
import kd.qmc.pqt.new8d.repository.SessionRepository;
import kd.qmc.pqt.new8d.utils.IdGenerator;

/**
 * 处理 deleteAttachment 事件
 * 删除附件处理器（消息化版本）
 * 
 * 功能：
 * 1. 接收删除请求（sessionId、fileId、dStep、locationType 等）
 * 2. 生成 attachment_deletion 类型消息并入库
 */
public class DeleteAttachmentHandler implements EventHandler {
    
    private static final Log logger = LogFactory.getLog(DeleteAttachmentHandler.class);
    /**
     * Used only when sessionId is not numeric, to find the session by its chat session id.
     */
    private final SessionRepository sessionRepository = new SessionRepository();
    
    @Override
    public String getEventName() {
        // The registry keys this handler by this exact string.
        return "deleteAttachment";
    }
    
    /**
     * The handler never throws for bad input. Every outcome, success or failure, is returned as a
     * result map, and the caller can match the echoed fileId to its request.
     */
    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        String sessionId = requestData.getString("sessionId");
        String fileIdStr = requestData.getString("fileId");
        String dStep = requestData.getString("dStep");
        String locationType = requestData.getString("locationType");
        
        // 验证必填参数
        if (StringUtils.isEmpty(sessionId) || StringUtils.isEmpty(fileIdStr)
                || StringUtils.isEmpty(dStep) || StringUtils.isEmpty(locationType)) {
            // Any one of the four fields being null or empty fails here, before any parsing or
            // database access.
            Map<String, Object> err = new HashMap<>(4);
            err.put("success", false);
            err.put("fileId", fileIdStr);
            err.put("errorMessage", 
                ResManager.loadKDString("必填参数缺失：sessionId、fileId、dStep、locationType", "DeleteAttachmentHandler_0", "qmc-pqt-8dcore"));
            return ResponseResultHelper.buildResult(ResultActionType.deleteAttachment.name(), err);
        }
        
        // 可选参数
        String subLocation = requestData.getString("subLocation");
        String itemNumber = requestData.getString("itemNumber");
        
        // 解析 fileId
        Long fileId;
        try {
            // The id must be a plain decimal long. For example "abc" or "1.5" takes the
            // invalid-format branch.
            fileId = Long.parseLong(fileIdStr);
        } catch (NumberFormatException e) {
            Map<String, Object> err = new HashMap<>(4);
            err.put("success", false);
            err.put("fileId", fileIdStr);
            err.put("errorMessage", ResManager.loadKDString("fileId 格式无效", "DeleteAttachmentHandler_1", "qmc-pqt-8dcore"));
            return ResponseResultHelper.buildResult(ResultActionType.deleteAttachment.name(), err);
        }
        
        // 解析 sessionId
        Long sessionLongId = resolveSessionId(sessionId);
        // A null here covers both an unknown chat session id and a failed lookup; both are
        // reported to the caller as "session does not exist".
        if (sessionLongId == null) {
            Map<String, Object> err = new HashMap<>(4);
            err.put("success", false);
            err.put("fileId", fileIdStr);
            err.put("errorMessage", ResManager.loadKDString("会话不存在", "DeleteAttachmentHandler_2", "qmc-pqt-8dcore"));
            return ResponseResultHelper.buildResult(ResultActionType.deleteAttachment.name(), err);
        }
        
        // 查询文件名称
        String fileName = queryFileName(fileId);
        
        // Only the save is guarded. Any exception it raises becomes a generic error response
        // rather than reaching the caller.
        try {
            // 持久化 attachment_deletion 消息
            persistDeletionMessage(sessionLongId, fileId, fileName, dStep, locationType, subLocation, itemNumber);
            
        } catch (Exception e) {
            logger.error("Failed to persist attachment_deletion message: sessionId={}, fileId={}", sessionId, fileId, e);
            Map<String, Object> err = new HashMap<>(4);
            err.put("success", false);
            err.put("fileId", fileIdStr);
            err.put("errorMessage", ResManager.loadKDString("删除附件时发生错误", "DeleteAttachmentHandler_3", "qmc-pqt-8dcore"));
            return ResponseResultHelper.buildResult(ResultActionType.deleteAttachment.name(), err);
        }
        
        Map<String, Object> data = new HashMap<>(4);
        data.put("success", true);
        data.put("fileId", fileIdStr);
        return ResponseResultHelper.buildResult(ResultActionType.deleteAttachment.name(), data);
    }
    
    /**
     * 解析 sessionId
     * 支持数字ID和业务会话ID两种格式
     */
    private Long resolveSessionId(String sessionId) {
        // 尝试解析为数字ID
        try {
            // A numeric string is returned as is, with no lookup. The session-missing error
            // therefore only arises for non-numeric ids.
            return Long.parseLong(sessionId);
        } catch (NumberFormatException e) {
            // 不是数字，尝试通过sessionId查询
        }
        
        // 通过业务会话ID查询
        try {
            // Otherwise the id is treated as a chat session id and resolved to the record's
            // numeric primary key.
            SessionRecord sessionRecord = sessionRepository.findByChatSessionId(sessionId).orElse(null);
            if (sessionRecord != null && sessionRecord.getId() != null) {
                try {
                    return sessionRecord.getId();
                } catch (NumberFormatException e) {
                    logger.warn("Session ID is not a valid number: {}", sessionRecord.getId());
                    return null;
                }
            }
        } catch (Exception e) {
            // Repository failures are logged and swallowed, so the method falls through and
            // returns null.
            logger.warn("Failed to resolve sessionId: {}", sessionId, e);
        }
        
        return null;
    }
    
    /**
     * 查询文件名称
     */
    private String queryFileName(Long fileId) {
        // An empty name is returned for a null id, a missing row or a query error, so the message
        // can still be saved without a file name.
        if (fileId == null) {
            return "";
        }
        
        try {
            // Reads only the name column of the file entity, matched by its id.
            DynamicObject fileObj = QueryServiceHelper.queryOne(
                "pqt_new8d_file", "name", 
                new QFilter[]{new QFilter("id", "=", fileId)});
            if (fileObj == null) {
                return "";
            }
            return fileObj.getString("name");
        } catch (Exception e) {
            logger.warn("Failed to query file name: fileId={}", fileId, e);
            return "";
        }
    }
    
    /**
     * 持久化 attachment_deletion 消息
     */
    private void persistDeletionMessage(
            Long sessionLongId, Long fileId, String fileName,
            String dStep, String locationType, String subLocation, String itemNumber) {
        
        // 构建 deletedAttachments 数组
        List<Map<String, Object>> deletedAttachments = new ArrayList<>(1);
        // Exactly one entry is written per request; the file id is stored as a string and the name
        // may be empty.
        Map<String, Object> deletedItem = new HashMap<>(4);
        deletedItem.put("fileId", String.valueOf(fileId));
        deletedItem.put("fileName", fileName);
        deletedAttachments.add(deletedItem);
        
        // 构建 location 对象
        Map<String, Object> location = new HashMap<>(4);
        // dStep and locationType are always stored. Example: locationType "predefined" with a
        // subLocation adds subLocation, and "detail" with an itemNumber adds itemNumber. Any other
        // type, or an empty optional value, leaves just the two required fields.
        location.put("dStep", dStep);
        location.put("locationType", locationType);
        if ("predefined".equals(locationType)) {
            if (StringUtils.isNotEmpty(subLocation)) {
                location.put("subLocation", subLocation);
            }
        } else if ("detail".equals(locationType)) {
            if (StringUtils.isNotEmpty(itemNumber)) {
                location.put("itemNumber", itemNumber);
            }
        }
        
        // 构建 content JSON
        Map<String, Object> contentBody = new HashMap<>(4);
        // The type tag inside the JSON repeats the content and target area set below, so readers
        // of either the JSON or the record columns can tell it is a deletion message.
        contentBody.put("type", "attachment_deletion");
        contentBody.put("deletedAttachments", deletedAttachments);
        contentBody.put("location", location);
        // The structured payload goes in contentTag, while content holds only the marker string.
        String contentTag = JSON.toJSONString(contentBody);
        
        // 创建消息记录
        MessageRecord record = new MessageRecord();
        record.setSessionId(sessionLongId);
        // Each deletion gets its own generated trace id; it is not tied to any chat trace in the
        // request.
        record.setChatTraceId(IdGenerator.genStringId());
        // The message is stored as an assistant message that is already sent and enabled. Its
        // create and modify times are both set to now.
        record.setType(MessagePersistenceConst.TYPE_ASSISTANT);
        record.setContentTag(contentTag);
        record.setContent("attachment_deletion");
        record.setMsgStatus("sent");
        record.setEnable("1");
        record.setTargetArea("attachment_deletion");
        record.setCreateTime(new Date());
        record.setModifyTime(new Date());
        
        // 保存消息
        MessagePersistence persistence = MessagePersistenceFactory.getInstance();
        // The record is saved through the factory's persistence instance, and any exception is
        // handled by the caller in handle.
        persistence.save(record);
        
        // recordId is read after save, so the log shows whatever id the persistence layer
        // assigned.
        logger.info("persistDeletionMessage: sessionId={}, fileId={}, fileName={}, dStep={}, locationType={}, subLocation={}, itemNumber={}, recordId={}",
            sessionLongId, fileId, fileName, dStep, locationType, subLocation, itemNumber, record.getId());
    }
}
