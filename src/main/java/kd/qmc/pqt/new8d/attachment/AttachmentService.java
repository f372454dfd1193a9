/*
 * Creates pqt_new8d_file records that each own their uploaded content as attachments in the
 * "attachmentpanelap" panel, and reads that attachment metadata back as ImageAnnotation objects.
 * The base64, temp-URL and request uploads all pass through uploadFile. It checks the size,
 * resolves a stream, builds a coded record, stores the bytes through uploadToStorage, saves the
 * record and returns a result with a full download URL. The replace methods instead load an
 * existing record, remove its old attachment, store new content under the same primary key and
 * update the name, type and size. Temp-URL uploads also write the cache entries that
 * cacheTempFileParam keys by the temp file id.
 */
package kd.qmc.pqt.new8d.attachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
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
import kd.bos.session.SessionManager;
import kd.qmc.pqt.core.enums.EnableEnum;
import kd.qmc.pqt.core.model.agent.annotations.ImageAnnotation;
import kd.qmc.pqt.new8d.attachment.constant.AttachmentConst;
import kd.qmc.pqt.new8d.attachment.model.FileUploadRequest;
import kd.qmc.pqt.new8d.attachment.model.FileUploadResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * gai 附件服务类
 * 用于创建 gai 附件实体并管理附件
 *
 */
public class AttachmentService {

    private static final Log logger = LogFactory.getLog(AttachmentService.class);
    
    /**
     * Cache region with an empty name; it holds only the "TempFileCheckId:" entries that
     * cacheTempFileParam writes.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "", new DistributeCacheHAPolicy(true, true));
    
    /**
     * Separate "FILEINFO" region for the "FileInfo:" entries, keyed by the same temp file id as
     * redisCache.
     */
    private static final DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "FILEINFO", new DistributeCacheHAPolicy(true, true));

    /**
     * Every failure comes back as FileUploadResult.failure rather than being thrown. This includes
     * the IllegalArgumentException from validateFileSize, whose message ends up in the generic
     * "文件上传失败: {0}" text. The finally block always closes the stream, even one the caller passed
     * in directly, so the caller must not reuse it afterwards.
     */
    @SuppressWarnings("deprecation")
    public static FileUploadResult uploadFile(FileUploadRequest request) {
        InputStream inputStream = null;
        try {
            // 1. 校验大小
            validateFileSize(request.getFileName(), request.getFileSize());

            // 2. 规范化文件类型
            String fileType = request.inferFileType();
            
            // 3. 获取输入流
            inputStream = getInputStream(request);
            // The stream is null only when the request carries neither a direct stream nor a
            // non-empty temp URL.
            if (inputStream == null) {
                return FileUploadResult.failure(ResManager.loadKDString("无法获取文件内容", "AttachmentService_0", "qmc-pqt-8dcore"));
            }

            // 4. 获取当前组织
            RequestContext rc = RequestContext.get();
            // The same org id fills org, createorg and useorg, and is passed to
            // baseDataAddnewHandler after the save.
            long orgId = rc.getOrgId();

            // 5. 创建 gai 实体
            DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("pqt_new8d_file");

            // 6. 生成编码
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("pqt_new8d_file", fileObj, null);
            // The number comes from the entity's code rule for the new object before any of its
            // fields are set.
            String number = CodeRuleServiceHelper.getNumber(codeRule, fileObj);

            // 7. 设置实体字段
            long fileId = ID.genLongId();
            // The id must be set before uploadToStorage, which uses getPkValue() both in the
            // storage path and as billPkId when it binds the attachment.
            fileObj.set("id", fileId);
            fileObj.set("number", number);
            fileObj.set("name", truncateFileName(request.getFileName()));
            fileObj.set("filetype", fileType);
            fileObj.set("filesize", request.getFileSize());
            fileObj.set("enable", EnableEnum.YES.getKeyStr());
            fileObj.set("org", orgId);
            fileObj.set("createorg", orgId);
            fileObj.set("useorg", orgId);
            fileObj.set("ctrlstrategy", "5");
            fileObj.set("creator", UserServiceHelper.getCurrentUser("id"));
            // masterid is set to the record's own id.
            fileObj.set("masterid", fileId);

            // 8. 上传文件到存储系统
            String uploadPath = uploadToStorage(fileObj, inputStream, request.getFileSize(), request.getFileName());
            // Returning here skips the save below. If the size was unknown, uploadToStorage saves
            // the size it read from storage only after the attachment is bound.
            if (null == uploadPath) {
                return FileUploadResult.failure(ResManager.loadKDString("文件上传失败", "AttachmentService_1", "qmc-pqt-8dcore"));
            }

            // 9. 保存 gai 实体
            SaveServiceHelper.save(new DynamicObject[]{fileObj});

            // 10. 执行基础数据保存处理
            BaseDataServiceHelper.baseDataAddnewHandler(fileObj, orgId);

            // 11. 构建返回结果
            FileUploadResult result = new FileUploadResult();
            result.setFileId(fileId);
            result.setFileNumber(number);
            result.setFileName(request.getFileName());
            // The URL is built from the path that storage returned, not from the path
            // uploadToStorage first composed.
            result.setFileUrl(buildFullUrl(uploadPath));
            result.setFileType(fileType);
            result.setFileSize(fileObj.getLong("filesize"));
            result.setSuccess(true);

            // 12. 如果有临时文件访问参数，将其写入分布式缓存
            if (StringUtils.isNotEmpty(request.getTempFileUrl())) {
                cacheTempFileParam(result, request.getTempFileUrl());
            }

            logger.info("File uploaded successfully: fileId={}, fileName={}", fileId, request.getFileName());
            return result;

        } catch (Exception e) {
            logger.error("Failed to upload file: {}", request.getFileName(), e);
            return FileUploadResult.failure(ResManager.loadKDString("文件上传失败: {0}", "AttachmentService_2", "qmc-pqt-8dcore", e.getMessage()));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.warn("Failed to close input stream for file: {}", request.getFileName());
                }
            }
        }
    }

    /**
     * Only decoding errors are handled here. Any later failure is reported by uploadFile itself. A
     * given fileSize wins even if it differs from the decoded length; a 12-character unpadded
     * string with no given size is recorded as 9 bytes.
     */
    public static FileUploadResult uploadFromBase64(String fileBase64, String fileName, Long fileSize) {
        try {
            byte[] fileBytes = Base64.getDecoder().decode(fileBase64);
            FileUploadRequest request = new FileUploadRequest();
            request.setInputStream(new ByteArrayInputStream(fileBytes));
            request.setFileName(fileName);
            request.setFileSize(fileSize != null ? fileSize : fileBytes.length);
            return uploadFile(request);
        } catch (IllegalArgumentException e) {
            logger.error("Failed to decode base64 for file: {}", fileName, e);
            return FileUploadResult.failure(ResManager.loadKDString("base64 解码失败", "AttachmentService_5", "qmc-pqt-8dcore"));
        }
    }

    /**
     * A null size becomes 0. Zero skips validateFileSize entirely and makes uploadToStorage read
     * the size back from storage.
     */
    public static FileUploadResult uploadFromTempUrl(String tempFileUrl, String fileName, Long fileSize) {
        FileUploadRequest request = new FileUploadRequest();
        request.setTempFileUrl(tempFileUrl);
        request.setFileName(fileName);
        request.setFileSize(fileSize != null ? fileSize : 0L);
        return uploadFile(request);
    }

    /**
     * 覆盖指定记录的附件文件内容（保留原 fileId）
     * 先删除旧附件，再上传新文件并更新记录
     *
     * @param existingFileId 已存在的文件记录ID
     * @param fileBase64     新文件 base64 内容
     * @param fileName       新文件名
     * @param fileSize       新文件大小（可为 null，自动计算）
     * @return 上传结果（fileId 与传入 existingFileId 一致）
     */
    @SuppressWarnings("deprecation")
    public static FileUploadResult replaceFileContent(Long existingFileId, String fileBase64, String fileName, Long fileSize) {
        try {
            // 1. 加载现有记录
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(existingFileId, "pqt_new8d_file");
            // An unknown id fails before anything is decoded, removed or uploaded.
            if (fileObj == null) {
                logger.warn("replaceFileContent: 文件记录不存在, fileId={}", existingFileId);
                return FileUploadResult.failure(ResManager.loadKDString("文件记录不存在", "AttachmentService_6", "qmc-pqt-8dcore"));
            }

            // 2. 解码 base64
            byte[] fileBytes = Base64.getDecoder().decode(fileBase64);
            // A missing, zero or negative size falls back to the decoded byte count, so
            // uploadToStorage never has to query storage here.
            if (fileSize == null || fileSize <= 0) {
                fileSize = (long) fileBytes.length;
            }

            // 3. 删除旧附件
            // The old binding is kept so that a failed upload can put it back.
            List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments("pqt_new8d_file", existingFileId, "attachmentpanelap");
            try {
                // A failed removal is only logged and the replacement continues, so the new
                // attachment is uploaded either way.
                AttachmentServiceHelper.remove("pqt_new8d_file", existingFileId, "attachmentpanelap");
            } catch (Exception e) {
                logger.warn("replaceFileContent: 删除旧附件失败, fileId={}", existingFileId, e);
            }

            // 4. 上传新文件
            InputStream inputStream = new ByteArrayInputStream(fileBytes);
            // The type is the text after the last dot, lowercased: "Report.PDF" gives "pdf" and
            // "a.tar.gz" gives "gz". A name with no dot defaults to "png". A null fileName fails
            // here and is reported through the generic catch.
            String fileType = fileName.contains(".")
                    ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()
                    : "png";
            // fileObj still has its original primary key, so the storage path and the attachment
            // binding reuse existing id and the file id stays the same.
            String uploadPath = uploadToStorage(fileObj, inputStream, fileSize, fileName);
            if (uploadPath == null) {
                AttachmentServiceHelper.upload("pqt_new8d_file", existingFileId, "attachmentpanelap", oldAttachments);
                return FileUploadResult.failure(ResManager.loadKDString("文件上传失败", "AttachmentService_1", "qmc-pqt-8dcore"));
            }

            // 5. 更新记录
            fileObj.set("name", truncateFileName(fileName));
            fileObj.set("filetype", fileType);
            fileObj.set("filesize", fileSize);
            // The record is updated, not saved as new, and its number is left unchanged. The
            // result below carries no file number.
            SaveServiceHelper.update(fileObj);

            // 6. 构建返回结果
            FileUploadResult result = new FileUploadResult();
            result.setFileId(existingFileId);
            result.setFileName(fileName);
            result.setFileUrl(buildFullUrl(uploadPath));
            result.setFileType(fileType);
            result.setFileSize(fileSize);
            result.setSuccess(true);

            logger.info("replaceFileContent: 文件内容已覆盖, fileId={}, fileName={}", existingFileId, fileName);
            return result;

        } catch (IllegalArgumentException e) {
            logger.error("replaceFileContent: base64 解码失败, fileId={}", existingFileId, e);
            return FileUploadResult.failure(ResManager.loadKDString("base64 解码失败", "AttachmentService_5", "qmc-pqt-8dcore"));
        } catch (Exception e) {
            logger.error("replaceFileContent: 覆盖文件失败, fileId={}", existingFileId, e);
            return FileUploadResult.failure(ResManager.loadKDString("文件上传失败: {0}", "AttachmentService_2", "qmc-pqt-8dcore", e.getMessage()));
        }
    }

    /**
     * 从临时文件URL覆盖指定记录的附件内容（保留原 fileId）
     * 支持修改：名称、文件内容、文件大小
     *
     * @param existingFileId 已存在的文件记录ID
     * @param tempFileUrl    临时文件URL
     * @param fileName       新文件名
     * @param fileSize       新文件大小（可为 null）
     * @return 上传结果（fileId 与传入 existingFileId 一致）
     */
    @SuppressWarnings("deprecation")
    public static FileUploadResult replaceFileContentFromUrl(Long existingFileId, String tempFileUrl, String fileName, Long fileSize) {
        InputStream inputStream = null;
        try {
            // 1. 加载现有记录
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(existingFileId, "pqt_new8d_file");
            if (fileObj == null) {
                logger.warn("replaceFileContentFromUrl: 文件记录不存在, fileId={}", existingFileId);
                return FileUploadResult.failure(ResManager.loadKDString("文件记录不存在", "AttachmentService_6", "qmc-pqt-8dcore"));
            }

            // 2. 获取文件流
            if (fileSize == null) {
                // Unlike uploadFile, no size check runs on this path. A null size becomes 0, which
                // makes uploadToStorage read the real size from storage and save it on the record.
                fileSize = 0L;
            }
            // The stream comes straight from the temp file cache; the request-based getInputStream
            // is not used here.
            inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempFileUrl);

            if (inputStream == null) {
                return FileUploadResult.failure(ResManager.loadKDString("无法获取文件内容", "AttachmentService_0", "qmc-pqt-8dcore"));
            }

            // 3. 删除旧附件
            List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments("pqt_new8d_file", existingFileId, "attachmentpanelap");
            try {
                // As in replaceFileContent, a failed removal is logged and the new content is
                // uploaded anyway.
                AttachmentServiceHelper.remove("pqt_new8d_file", existingFileId, "attachmentpanelap");
            } catch (Exception e) {
                logger.warn("replaceFileContentFromUrl: 删除旧附件失败, fileId={}", existingFileId, e);
            }

            // 4. 上传新文件（无限制大小）
            String fileType = fileName.contains(".")
                    ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()
                    : "png";
            String uploadPath = uploadToStorage(fileObj, inputStream, fileSize, fileName);
            if (uploadPath == null) {
                AttachmentServiceHelper.upload("pqt_new8d_file", existingFileId, "attachmentpanelap", oldAttachments);
                return FileUploadResult.failure(ResManager.loadKDString("文件上传失败", "AttachmentService_1", "qmc-pqt-8dcore"));
            }

            if (fileSize <= 0) {
                fileSize = FileServiceFactory.getAttachmentFileService().getFileSize(uploadPath);
            }

            // 5. 更新记录（支持修改名称、大小、内容）
            fileObj.set("name", truncateFileName(fileName));
            fileObj.set("filetype", fileType);
            fileObj.set("filesize", fileSize);
            SaveServiceHelper.update(fileObj);

            // 6. 构建返回结果
            FileUploadResult result = new FileUploadResult();
            result.setFileId(existingFileId);
            result.setFileName(fileName);
            result.setFileUrl(buildFullUrl(uploadPath));
            result.setFileType(fileType);
            result.setFileSize(fileSize);
            result.setSuccess(true);

            // 7. 缓存临时文件参数
            cacheTempFileParam(result, tempFileUrl);

            logger.info("replaceFileContentFromUrl: 文件内容已覆盖, fileId={}, fileName={}", existingFileId, fileName);
            return result;

        } catch (Exception e) {
            logger.error("replaceFileContentFromUrl: 覆盖文件失败, fileId={}", existingFileId, e);
            return FileUploadResult.failure(ResManager.loadKDString("文件上传失败: {0}", "AttachmentService_2", "qmc-pqt-8dcore", e.getMessage()));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.warn("Failed to close input stream for file: {}", fileName);
                }
            }
        }
    }

    /**
     * 获取图片标注信息
     *
     * @param fileId gai 记录ID
     * @return ImageAnnotation
     */
    public static ImageAnnotation getImageAnnotation(Long fileId) {
        // Null, zero and negative ids return null without querying.
        if (fileId == null || fileId <= 0) {
            return null;
        }
        try {
            // 先查询 filetype
            String fileType = null;
            QFilter filter = new QFilter("id", "=", fileId);
            // Reads only the filetype column, at most one row; a missing record leaves fileType
            // null but still lets the attachment lookup run.
            DataSet ds = QueryServiceHelper.queryDataSet("getFileType", "pqt_new8d_file", "filetype", new QFilter[]{filter}, null, 1);
            try {
                if (ds.hasNext()) {
                    fileType = ds.next().getString(0);
                }
            } finally {
                // The DataSet is closed even if reading the row throws.
                if (ds != null) ds.close();
            }

            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pqt_new8d_file", fileId, "attachmentpanelap");
            // A record that exists but has no attachment in the panel still yields null.
            if (attachments == null || attachments.isEmpty()) {
                return null;
            }
            // Only the first attachment is used; any others in the panel are ignored.
            Map<String, Object> att = attachments.get(0);
            ImageAnnotation annotation = new ImageAnnotation();
            annotation.setId(String.valueOf(fileId));
            // The id and setFildId both receive the record id as a string.
            annotation.setFildId(String.valueOf(fileId));
            annotation.setName((String) att.get("name"));
            annotation.setFileUrl((String) att.get("url"));
            // The size is cast straight to Long, so a size stored as another numeric type raises a
            // ClassCastException, which ends in the catch and a null return.
            annotation.setFileSize((Long) att.get("size"));
            annotation.setPreviewUrl((String) att.get("previewurl"));
            annotation.setFileType(fileType);
            return annotation;
        } catch (Exception e) {
            logger.error("Failed to get image annotation: fileId={}", fileId, e);
            return null;
        }
    }

    /**
     * 批量获取图片标注信息
     *
     * @param fileIds gai 记录ID列表
     * @return Map<fileId, ImageAnnotation>
     */
    public static Map<Long, ImageAnnotation> getImageAnnotations(List<Long> fileIds) {
        // Always returns a map, never null; ids with no attachments are simply absent from it.
        Map<Long, ImageAnnotation> result = new HashMap<>();
        if (fileIds == null || fileIds.isEmpty()) {
            return result;
        }
        try {
            // 批量查询 filetype
            Map<Long, String> fileTypes = new HashMap<>();
            QFilter filter = new QFilter("id", "in", fileIds);
            // One query fetches the types of all ids; an id with no record gives a null type in
            // its annotation.
            DataSet ds = QueryServiceHelper.queryDataSet("getFileTypes", "pqt_new8d_file", "id,filetype", new QFilter[]{filter}, null);
            try {
                for (Row row : ds) {
                    fileTypes.put(row.getLong(0), row.getString(1));
                }
            } finally {
                if (ds != null) ds.close();
            }

            // Each id still costs its own attachment lookup.
            for (Long fileId : fileIds) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pqt_new8d_file", fileId, "attachmentpanelap");
                // Unlike getImageAnnotation there is no null check. Each attachment also
                // overwrites the previous entry, so the last attachment per id is kept, not the
                // first.
                for (Map<String, Object> att : attachments) {
                    ImageAnnotation annotation = new ImageAnnotation();
                    annotation.setId(String.valueOf(fileId));
                    annotation.setFildId(String.valueOf(fileId));
                    annotation.setName((String) att.get("name"));
                    annotation.setFileUrl((String) att.get("url"));
                    annotation.setFileSize((Long) att.get("size"));
                    annotation.setPreviewUrl((String) att.get("previewurl"));
                    annotation.setFileType(fileTypes.get(fileId));
                    result.put(fileId, annotation);
                }
            }
        } catch (Exception e) {
            // The result is returned after the catch, so annotations built before a failure are
            // kept as a partial map.
            logger.error("Failed to get image annotations", e);
        }
        return result;
    }

    /**
     * 校验文件大小
     */
    private static void validateFileSize(String fileName, Long fileSize) {
        // A null or non-positive size cannot be checked and is let through without a limit.
        if (fileSize == null || fileSize <= 0) {
            return; // 无法校验，继续执行
        }

        String lowerName = fileName != null ? fileName.toLowerCase() : "";
        // Only these five extensions count as images, compared case-insensitively; a null name
        // counts as a non-image.
        boolean isImage = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")
                || lowerName.endsWith(".png") || lowerName.endsWith(".gif")
                || lowerName.endsWith(".webp");

        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. A 12,000,000-byte ".PNG" throws here,
        // but the same size as ".pdf" passes under the 157,286,400-byte general limit.
        if (isImage && fileSize > AttachmentConst.MAX_IMAGE_SIZE) {
            throw new IllegalArgumentException(ResManager.loadKDString("图片文件大小不允许超过10M", "AttachmentService_3", "qmc-pqt-8dcore"));
        }
        if (!isImage && fileSize > AttachmentConst.MAX_FILE_SIZE) {
            throw new IllegalArgumentException(ResManager.loadKDString("普通文件大小不允许超过150M", "AttachmentService_4", "qmc-pqt-8dcore"));
        }
    }

    /**
     * 获取输入流
     */
    private static InputStream getInputStream(FileUploadRequest request) throws IOException {
        // 优先使用直接传入的 InputStream
        InputStream directStream = request.getInputStream();
        // A stream set directly on the request takes priority over a temp URL.
        if (directStream != null) {
            return directStream;
        }
        if (StringUtils.isNotEmpty(request.getTempFileUrl())) {
            // A non-empty temp URL is resolved through the platform's temp file cache.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(request.getTempFileUrl());
        }
        return null;
    }

    /**
     * 上传到存储系统
     */
    private static String uploadToStorage(DynamicObject fileObj, InputStream inputStream, Long fileSize, String fileName) {
        try {
            // 构造文件路径：tenantId/accountId/yyyyMMdd/fileId/fileName
            RequestContext rc = RequestContext.get();
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            // The path has the form tenant/account/date/primary key/name. A record with primary
            // key 123 and name "a/b.png" ends in "123/a_b.png", because toPathSegment keeps the
            // name in one segment.
            String uploadPath = String.format("%s/%s/%s/%s/%s",
                    rc.getTenantId(), rc.getAccountId(), today, fileObj.getPkValue(), toPathSegment(fileName));

            // 获取文件服务
            FileService fs = FileServiceFactory.getAttachmentFileService();

            // 上传文件
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            // The path that storage returns replaces the composed one and is used for both the
            // metadata and the return value.
            uploadPath = fs.upload(fi);

            // 如果没有设置大小，从存储中获取
            boolean sizeFromStorage = false;
            if (fileSize == null || fileSize <= 0) {
                // A size read back from storage is written to the record, which is saved once the
                // attachment is bound. This is why callers with an unknown size may see the record
                // persisted from inside this method.
                fileSize = fs.getFileSize(uploadPath);
                if (fileSize > 0) {
                    fileObj.set("filesize", fileSize);
                    sizeFromStorage = true;
                }
            }

            // 添加附件元数据
            Map<String, Object> attachMap = new HashMap<>(8);
            attachMap.put("entityNum", "pqt_new8d_file");
            attachMap.put("billPkId", fileObj.getPkValue());
            attachMap.put("lastModified", KDDateUtils.now().getTime());
            attachMap.put("name", fileName);
            attachMap.put("url", uploadPath);
            attachMap.put("size", fileSize);
            attachMap.put("status", "success");

            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(attachMap);
            AttachmentServiceHelper.upload("pqt_new8d_file", fileObj.getPkValue(), "attachmentpanelap", attachments);
            if (sizeFromStorage) {
                SaveServiceHelper.save(new DynamicObject[]{fileObj});
            }

            return uploadPath;
        } catch (Exception e) {
            // Any failure, including one after the bytes were stored, is returned as null, which
            // callers turn into "文件上传失败".
            logger.error("Failed to upload to storage", e);
            return null;
        }
    }

    /**
     * 缓存临时文件参数到分布式缓存
     */
    private static void cacheTempFileParam(FileUploadResult result, String tempFileUrl) {
        // Only successful results for temp download URLs carrying configKey are cached; anything
        // else returns without touching the caches.
        if (!result.isSuccess() || !StringUtils.contains(tempFileUrl, "tempfile/download.do?configKey")) {
            return;
        }
        try {
            // The temp URL's "id" parameter is the shared key suffix for both cache entries.
            String tempFileId = UrlUtil.getParam(tempFileUrl, "id");
            Map<String, Object> refEntityMap = new HashMap<>(4);
            refEntityMap.put("entityNum", "pqt_new8d_file");
            refEntityMap.put("appId", "gai");
            refEntityMap.put("billPkId", result.getFileId());

            Map<String, Object> fileInfoMap = new HashMap<>(8);
            fileInfoMap.put("fileId", result.getFileId());
            fileInfoMap.put("fileName", result.getFileName());
            fileInfoMap.put("fileUrl", result.getFileUrl());

            // Both entries are written with 7200 as their timeout. A failure in either write is
            // only logged and does not affect the upload result.
            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
            fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(fileInfoMap), 7200);
        } catch (Exception e) {
            logger.warn("Failed to cache temp file param", e);
        }
    }

    /**
     * 构建完整的文件访问 URL
     */
    private static String buildFullUrl(String relativePath) {
        // A null or empty path yields an empty URL rather than a bare download link.
        if (relativePath == null || relativePath.isEmpty()) {
            return "";
        }

        // A path starting with "http", which also covers "https", is treated as already absolute
        // and returned unchanged.
        if (relativePath.startsWith("http")) {
            return relativePath;
        }

        // 使用 URL 编码的路径下载
        String downloadPath;
        try {
            // The whole path is URL-encoded as one query value so its slashes do not break the
            // query; if encoding fails, the raw path is used.
            downloadPath = "/attachment/download.do?path=" + URLEncoder.encode(relativePath, "UTF-8");
        } catch (Exception e) {
            downloadPath = "/attachment/download.do?path=" + relativePath;
        }

        // 获取 CSRF token
        try {
            // The token is appended only when one is found; any failure just leaves the link
            // without it.
            String csrfToken = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            if (StringUtils.isNotEmpty(csrfToken)) {
                downloadPath += "&kd_cs_ticket=" + csrfToken;
            }
        } catch (Exception e) {
            // 获取失败时不附带 token
            logger.warn("获取 CSRF token 失败: {}", e.getMessage());
        }

        try {
            // 使用 RequestContext 获取服务端地址
            String baseUrl = RequestContext.get().getClientFullContextPath();
            if (StringUtils.isNotEmpty(baseUrl)) {
                // A base URL ending in "/" loses that slash so that joining it with downloadPath,
                // which starts with "/", gives no double slash.
                if (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                return baseUrl + downloadPath;
            }
        } catch (Exception e) {
            logger.warn("获取服务器地址失败: {}", e.getMessage());
        }

        // 无法获取服务端地址时只返回相对路径
        return downloadPath;
    }

    /**
     * 将文件名转换为单级路径片段
     */
    private static String toPathSegment(String fileName) {
        // String.valueOf turns a null name into "null". Both slash kinds become "_", so "a\\b" and
        // "a/b" each stay one path segment.
        String segment = String.valueOf(fileName).replace('/', '_').replace('\\', '_');
        // A bare "." or ".." would be a relative path step, so it becomes "_" or "__".
        if (".".equals(segment) || "..".equals(segment)) {
            return segment.replace('.', '_');
        }
        return segment;
    }

    /**
     * 截取文件名（最大255字符）
     */
    private static String truncateFileName(String fileName) {
        // Only the record's name field is cut to 255 characters; storage, the attachment metadata
        // and the result keep the full name.
        if (fileName != null && fileName.length() > 255) {
            return fileName.substring(0, 255);
        }
        return fileName;
    }
}
