/*
 * Handles the getAttachment event by returning the annotation fields of one file: id, name, type,
 * url, size and preview URL. A missing or non-positive fileId returns an error before any lookup.
 * An unknown file returns an error entry in the same data map, so both results are built under the
 * getAttachment action without a success flag.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.core.model.agent.annotations.ImageAnnotation;
import kd.qmc.pqt.new8d.attachment.AttachmentService;

/**
 * 处理 getAttachment 事件
 * 获取单个附件信息（返回图片标注数据）
 */
public class GetAttachmentHandler implements EventHandler {
    
    @Override
    public String getEventName() {
        return "getAttachment";
    }
    
    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        // This is null when fileId is absent, so the check below also catches a missing field.
        Long fileId = requestData.getLong("fileId");
        
        // For example, 0 or -5 is rejected the same way as a missing id.
        if (fileId == null || fileId <= 0) {
            Map<String, Object> err = new HashMap<>(2);
            err.put("error", ResManager.loadKDString("fileId 无效", "GetAttachmentHandler_0", "qmc-pqt-8dcore"));
            return ResponseResultHelper.buildResult(ResultActionType.getAttachment.name(), err);
        }
        
        // data 只包含附件标注字段
        Map<String, Object> annotation = new HashMap<>(8);
        
        // Only a null result is treated as "not found"; every field of a found annotation is
        // copied as returned.
        ImageAnnotation imageAnnotation = AttachmentService.getImageAnnotation(fileId);
        if (imageAnnotation != null) {
            annotation.put("id", imageAnnotation.getId());
            annotation.put("name", imageAnnotation.getName());
            annotation.put("type", imageAnnotation.getFileType());
            annotation.put("url", imageAnnotation.getFileUrl());
            annotation.put("size", imageAnnotation.getFileSize());
            annotation.put("previewUrl", imageAnnotation.getPreviewUrl());
        } else {
            // The file id is inserted into the localized message, so the caller can tell which
            // lookup failed.
            annotation.put("error", ResManager.loadKDString("附件不存在: {0}", "GetAttachmentHandler_1", "qmc-pqt-8dcore", fileId));
        }
        
        return ResponseResultHelper.buildResult(ResultActionType.getAttachment.name(), annotation);
    }
}
