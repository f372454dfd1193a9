/*
 * Handles the getAttachments event by looking up annotations for a list of file ids in one service
 * call. It returns them as an attachments list with the same six fields as the single-file
 * handler. A missing or empty fileIds array returns an empty list without calling the service. Ids
 * with no annotation are left out rather than reported.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.core.model.agent.annotations.ImageAnnotation;
import kd.qmc.pqt.new8d.attachment.AttachmentService;

/**
 * 处理 getAttachments 事件
 * 批量获取附件详情
 */
public class GetAttachmentsHandler implements EventHandler {
    
    @Override
    public String getEventName() {
        return "getAttachments";
    }
    
    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        JSONArray fileIdsArray = requestData.getJSONArray("fileIds");
        // Each array element is converted to Long; a missing array is treated like an empty one.
        List<Long> fileIds = fileIdsArray != null ? fileIdsArray.toJavaList(Long.class) : new ArrayList<>();
        
        if (fileIds.isEmpty()) {
            // data 只包含附件标注字段
            Map<String, Object> data = new HashMap<>(2);
            data.put("attachments", new ArrayList<>());
            return ResponseResultHelper.buildResult(ResultActionType.getAttachments.name(), data);
        }
        
        List<Map<String, Object>> attachments = new ArrayList<>();
        // One batch lookup is made for all ids, and the map is then read per id.
        Map<Long, ImageAnnotation> annotationMap = AttachmentService.getImageAnnotations(fileIds);
        
        // The output follows the request order, not the map's order. A duplicate id in the request
        // produces a duplicate entry.
        for (Long fileId : fileIds) {
            ImageAnnotation annotation = annotationMap.get(fileId);
            // Unknown ids are skipped without an error, so the result may be shorter than the
            // request.
            if (annotation != null) {
                Map<String, Object> att = new HashMap<>(8);
                att.put("id", annotation.getId());
                att.put("name", annotation.getName());
                att.put("type", annotation.getFileType());
                att.put("url", annotation.getFileUrl());
                att.put("size", annotation.getFileSize());
                att.put("previewUrl", annotation.getPreviewUrl());
                attachments.add(att);
            }
        }
        
        // data 只包含附件标注字段
        Map<String, Object> data = new HashMap<>(2);
        data.put("attachments", attachments);
        return ResponseResultHelper.buildResult(ResultActionType.getAttachments.name(), data);
    }
}
