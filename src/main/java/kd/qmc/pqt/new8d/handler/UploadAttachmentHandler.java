/*
 * Handles the "uploadAttachment" event. It takes a temporary file URL and a file name and either
 * replaces an existing file's content or uploads a new file through AttachmentService. After a
 * successful create, optional metadata binds the file to a session, sets its intent, and stores
 * D-step and sub-location fields on its pqt_new8d_file record. handle calls applyMetadata, which
 * calls applyLocationInfo; each catches and logs its own exceptions, so metadata failures leave
 * the reported upload result unchanged. tempId is echoed back so the caller can pair the response
 * with its request.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.attachment.AttachmentService;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.location.LocationConfig;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.FileUploadResult;
import kd.qmc.pqt.new8d.attachment.model.IntentType;

/**
 * 上传附件处理器
 * <p>
 * 根据临时文件地址上传为新文件，或替换已有文件的内容
 * 
 *
 */
public class UploadAttachmentHandler implements EventHandler {

	private static final Log logger = LogFactory.getLog(UploadAttachmentHandler.class);

	@Override
	public String getEventName() {
		return "uploadAttachment";
	}

	/**
	 * 处理上传附件请求
	 *
	 * <p>
	 * 请求格式（二选一）：
	 * <ul>
	 * <li>创建新文件：{tempFileUrl, fileName, tempId}</li>
	 * <li>替换文件内容：{tempFileUrl, fileName, existingFileId, tempId}</li>
	 * </ul>
	 *
	 * @param requestData 请求参数
	 * @return 处理结果
	 */
	@Override
	public Map<String, Object> handle(JSONObject requestData) {

		String tempFileUrl = requestData.getString("tempFileUrl");
		String fileName = requestData.getString("fileName");
		Long fileSize = requestData.getLong("fileSize");
		String tempId = requestData.getString("tempId");

		// The URL and name are required. This early response holds only success and error, and it
		// omits tempId.
		if (StringUtils.isEmpty(tempFileUrl) || StringUtils.isEmpty(fileName)) {
			Map<String, Object> err = new HashMap<>(4);
			err.put("success", false);
			err.put("error",
					ResManager.loadKDString("tempFileUrl 和 fileName 不能为空", "UploadAttachmentHandler_0",
							"qmc-pqt-8dcore"));
			return ResponseResultHelper.buildResult(ResultActionType.uploadAttachment.name(), err);
		}

		// 检查是否有 existingFileId（替换文件内容场景）
		String existingFileIdStr = requestData.getString("existingFileId");
		FileUploadResult result;
		Long existingFileId = null;

		if (StringUtils.isNotEmpty(existingFileIdStr)) {
			// 解析已有文件ID
			try {
				// A bad number is logged and swallowed, so existingFileId stays null and the
				// new-file branch runs instead of the replacement.
				existingFileId = Long.parseLong(existingFileIdStr);
			} catch (NumberFormatException e) {
				logger.warn("existingFileId 格式无效: {}", existingFileIdStr);
			}
		}
		if (existingFileId != null) {
			// 替换已有文件内容
			result = AttachmentService.replaceFileContentFromUrl(existingFileId, tempFileUrl, fileName, fileSize);
		} else {
			// 创建新文件
			result = AttachmentService.uploadFromTempUrl(tempFileUrl, fileName, fileSize);
		}

		if (result.isSuccess()) {
			// 应用可选的 metadata（仅新建流程）
			JSONObject metadata = requestData.getJSONObject("metadata");
			// Metadata is applied only to newly created files and only when the upload succeeded.
			if (metadata != null && existingFileId == null) {
				applyMetadata(result.getFileId(), metadata);
			}
		}

		// 构建返回结果
		Map<String, Object> data = new HashMap<>(8);
		data.put("success", result.isSuccess());
		// The id is returned as a string, or null when the result has no id.
		data.put("fileId", result.getFileId() != null ? String.valueOf(result.getFileId()) : null);
		data.put("fileName", result.getFileName());
		data.put("fileType", result.getFileType());
		data.put("fileSize", result.getFileSize());
		data.put("fileUrl", result.getFileUrl());
		data.put("tempId", tempId);
		// error is present only for failures, while the file fields always come from the result.
		if (!result.isSuccess()) {
			data.put("error", result.getErrorMessage());
		}

		return ResponseResultHelper.buildResult(ResultActionType.uploadAttachment.name(), data);
	}

	/**
	 * 应用元数据到已上传的文件
	 *
	 * @param fileId   文件ID
	 * @param metadata 元数据
	 */
	private void applyMetadata(final Long fileId, final JSONObject metadata) {
		// The steps run in order inside one try: bind the session, then set the intent, then set
		// the location. An exception in an earlier step skips the later ones and is only logged.
		try {
			// 绑定会话
			String sessionId = metadata.getString("sessionId");
			if (StringUtils.isNotEmpty(sessionId)) {
				MessageContentBuilder.bindAttachmentMessage(Collections.singletonList(fileId), sessionId, null);
			}

			// 设置意图
			String intentCode = metadata.getString("intent");
			// An unknown intent code makes fromCode return null, and the intent is left alone.
			if (StringUtils.isNotEmpty(intentCode)) {
				IntentType intent = IntentType.fromCode(intentCode);
				if (intent != null) {
					MessageContentBuilder.updateFileIntent(fileId, intent);
				}
			}

			// 应用位置信息
			String dStepCode = metadata.getString("dStep");
			String subLocationCode = metadata.getString("subLocation");
			// Both codes must be non-empty, otherwise no location is written.
			if (StringUtils.isNotEmpty(dStepCode) && StringUtils.isNotEmpty(subLocationCode)) {
				applyLocationInfo(fileId, dStepCode, subLocationCode);
			}
		} catch (Exception e) {
			logger.warn("applyMetadata 失败: fileId={}", fileId, e);
		}
	}

	/**
	 * 应用位置信息（D步骤和子位置）- 仅更新文件，不更新会话
	 *
	 * @param fileId          文件ID
	 * @param dStepCode       D步骤代码
	 * @param subLocationCode 子位置代码
	 */
	private void applyLocationInfo(final Long fileId, final String dStepCode, final String subLocationCode) {
		try {
			DStep dStep = DStep.fromCode(dStepCode);
			if (dStep == null) {
				logger.warn("applyLocationInfo: 无效的 dStep={}", dStepCode);
				return;
			}

			// 1. 获取子位置名称
			String subLocationName = "";
			LocationConfig.DStepConfig stepConfig = LocationConfig.getConfig(dStep);
			if (stepConfig != null) {
				LocationConfig.SubLocationConfig subConfig = stepConfig.getSubLocationByCode(subLocationCode);
				if (subConfig != null) {
					subLocationName = subConfig.getName();
				}
			}

			// 2. 仅更新文件记录
			DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "pqt_new8d_file");
			if (fileObj == null) {
				logger.warn("applyLocationInfo: 文件记录不存在, fileId={}", fileId);
				return;
			}
			fileObj.set("d_step", dStep.getCode());
			fileObj.set("sub_location", subLocationCode);
			fileObj.set("sub_location_name", subLocationName);
			// Marks the location as predefined for every save made here, whether or not a name was
			// resolved.
			fileObj.set("location_type", "predefined");
			SaveServiceHelper.update(fileObj);

			logger.info("applyLocationInfo: fileId={}, dStep={}, subLocation={}, name={}", fileId, dStepCode,
					subLocationCode, subLocationName);

		} catch (Exception e) {
			logger.warn("applyLocationInfo 失败: fileId={}", fileId, e);
		}
	}

}
