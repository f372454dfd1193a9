/*
 * Stores an uploaded file as a gai_file record and puts its content in the attachment file
 * service. save builds and saves the record and picks the content stream: the given stream, an
 * attachment service URL, or the temp file cache. It then calls upload, which writes the content,
 * fills in the real size and links the attachment to the record's attachmentpanelap panel. On
 * success, cacheTempFileParam writes temp-file entries to the two shared caches, and queryFileUrl
 * reloads the record with its attachment URLs.
 */
package kd.qmc.pqt.core.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.qmc.pqt.core.enums.EnableEnum;
import kd.qmc.pqt.core.model.agent.FileInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/** 附件服务 */
public class FileService {
	private static final Log log = LogFactory.getLog(FileService.class);
	/**
	 * Shared distributed caches, created once in the static block; cacheTempFileParam writes both
	 * of them.
	 */
	private static DistributeSessionlessCache redisCache;
	private static DistributeSessionlessCache fileInfoRedisCache;
	
	static {
		CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
		redisCache = cacheFactory.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
		fileInfoRedisCache = cacheFactory.getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));
	}
	
	/**
	 * Returns the reloaded FileInfo on success. Returns null when no content stream is found,
	 * when reading the stream throws IOException or when upload reports no success. The
	 * generated id is also stored as the record's masterid.
	 */
	public static FileInfo save(FileInfo fileInfo) {
		String fileName = fileInfo.getName();
		Long fileSize = fileInfo.getFileSize();
		String source = fileInfo.getSource();
		Long sourceId = fileInfo.getSourceId();
		String fileType = fileInfo.getFileType();
		String description = fileInfo.getDescription();
		String purpose = fileInfo.getPurpose();
		String fileUrl = fileInfo.getFileUrl();
		
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();

		// 开始持久化
		DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject("gai_file");
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
		String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
		long id = ID.genLongId();

		attachmentDo.set("id", id);
		attachmentDo.set("number", number);
		attachmentDo.set("name", fileName);
		attachmentDo.set("enable", EnableEnum.YES.getKeyStr());
		attachmentDo.set("filetype", fileType);
		attachmentDo.set("filesize", fileSize);
		attachmentDo.set("purpose", purpose);
		attachmentDo.set("source", source);
		attachmentDo.set("sourceid", sourceId);
		attachmentDo.set("org", orgId);
		attachmentDo.set("createorg", orgId);
		attachmentDo.set("useorg", orgId);
		attachmentDo.set("ctrlstrategy", "5");
		attachmentDo.set("creator", UserServiceHelper.getCurrentUser("id"));
		attachmentDo.set("masterid", id);

		InputStream in = null;

		try {
			in = fileInfo.getInputStream();
			// A non-empty fileUrl takes precedence over the supplied stream. The supplied stream
			// is closed, and the content is read from realUrl through the attachment file service
			// when realUrl is set, otherwise from the temp file cache keyed by fileUrl.
			if (fileUrl != null && fileUrl.length() > 0) {
				if (in != null) {
					safeClose(in);
				}
		
				if (fileInfo.getRealUrl() != null) {
					kd.bos.fileservice.FileService fs = FileServiceFactory.getAttachmentFileService();
					in = fs.getInputStream(fileInfo.getRealUrl());
				} else {
					in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
				}
			}
			// With no stream (e.g. an expired temp file), and when available() throws IOException,
			// which the catch below handles, the method returns null before any record is saved.
			if (in == null) {
				log.error("error: file input stream is null");
				return null;
			}
			in.available();
			attachmentDo.set("filesize", fileSize);
			// The record is saved before upload because the upload path and the attachment link
			// both use its primary key.
			SaveServiceHelper.save(new DynamicObject[] { attachmentDo });
			BaseDataServiceHelper.baseDataAddnewHandler(attachmentDo, orgId);
			Map<String, Object> upload = upload(attachmentDo, in, fileSize, fileName, description);
			// 返回文件地址
			if (upload.get("status") != null && "success".equals(upload.get("status"))) {
				// The temp-file entry is cached and the record reread only when status equals
				// success; otherwise null is returned, although the gai_file row is already saved.
				cacheTempFileParam(upload, fileUrl);
				// 返回文件信息
				return queryFileUrl(id, false);
			}

			return null;
		} catch (IOException e) {
			log.error("error:" + e.getMessage(), e);
			return null;
		} finally {
			if (in != null)
				safeClose(in);
		}
	}
	
	/**
	 * Returns null when no gai_file row has this id. When the attachmentpanelap panel has
	 * attachments, url and previewurl come from the first one, and url is set as both realUrl and
	 * fileUrl. enableTempAccess is passed through to the attachment lookup.
	 */
	public static FileInfo queryFileUrl(Long fileId,boolean enableTempAccess) {
		
		FileInfo fileInfo = null;
		QFilter qFilter = new QFilter("id", "=", fileId);
		QFilter[] qFilters ={qFilter};
		String selectFields = "id,name,number,filesize,filetype,purpose,createtime";
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_file",selectFields, qFilters);
		if (dynamicObject == null) {
			log.warn("file is not exist");
			return fileInfo;
		}
		fileInfo = new FileInfo();
		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		Long fileSize = dynamicObject.getLong("filesize");
		String fileType =dynamicObject.getString("filetype");
		Date createTime = dynamicObject.getDate("createtime");
		List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("gai_file", fileId, "attachmentpanelap",enableTempAccess);
		if(!list.isEmpty()) {
			String newurl = (String) list.get(0).get("url");
			fileInfo.setRealUrl(newurl);
			fileInfo.setPreviewUrl((String)list.get(0).get("previewurl"));
			fileInfo.setFileUrl(newurl);
		}

		fileInfo.setId(fileId);
		fileInfo.setName(name);
		fileInfo.setFileType(fileType);
		fileInfo.setCreateTime(createTime);
		fileInfo.setFileSize(fileSize);
		fileInfo.setNumber(number);

		return fileInfo;
	}
	
	/**
	 * Uploads under tenantId/accountId/today's yyyyMMdd/primary key/fileName. The file service
	 * returns the stored path, which replaces the built path and becomes the url entry.
	 */
	private static Map<String, Object> upload(DynamicObject attachmentDo, InputStream inputStream, Long size, String fileName, String desc) {
		RequestContext rc = RequestContext.get();
		Map<String, Object> uploadFileMap = new HashMap<>(8);
		try {
			String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
			String uploadPath = String.format("%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today, attachmentDo.getPkValue(), fileName);
			kd.bos.fileservice.FileService fs = FileServiceFactory.getAttachmentFileService();
			FileItem fi = new FileItem(fileName, uploadPath, inputStream);
			uploadPath = fs.upload(fi);
			// A missing size or one of zero or less is replaced by the stored file's size, and the
			// record is saved again only when that size is positive.
			if (size == null || size <= 0L) {
				size = fs.getFileSize(uploadPath);
				if (size > 0L) {
					attachmentDo.set("filesize", size);
					SaveServiceHelper.save(new DynamicObject[] { attachmentDo });
				}
			}
			uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
			uploadFileMap.put("billPkId", attachmentDo.get("id"));
			uploadFileMap.put("lastModified", KDDateUtils.now().getTime());
			uploadFileMap.put("name", fileName);
			uploadFileMap.put("url", uploadPath);
			uploadFileMap.put("size", size);
			uploadFileMap.put("description", desc);
			uploadFileMap.put("status", "success");

			List<Map<String, Object>> attachments = new ArrayList<>();
			attachments.add(uploadFileMap);

			AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), "attachmentpanelap", attachments);
		} catch (Exception e) {
			log.error("error:" + e.getMessage(), e);
			uploadFileMap.remove("status");
		}

		return uploadFileMap;
	}
	
	/**
	 * Null is a no-op and close failures are ignored, so this can run in finally blocks.
	 */
	public static void safeClose(InputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Acts only for a successful upload whose fileUrl is a temp file download link; a null fileUrl
	 * does not match. The id parameter from the URL keys both entries: one holds the entity
	 * number, app id and a billPkId of 0, the other holds the whole upload map as JSON, each with
	 * a timeout of 7200.
	 */
	public static void cacheTempFileParam(Map<String, Object> attach, String fileUrl) {
		if ("success".equals(attach.get("status")) && StringUtils.contains(fileUrl, "tempfile/download.do?configKey")) {
			String tempFileId = UrlUtil.getParam(fileUrl, "id");
			Map<String, Object> refEntitiyMap = new HashMap<>(4);
			refEntitiyMap.put("entityNum", attach.get("entityNum").toString());
			refEntitiyMap.put("appId", "gai");
			refEntitiyMap.put("billPkId", 0L);
			redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
			fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(attach), 7200);
		}
	}

}
