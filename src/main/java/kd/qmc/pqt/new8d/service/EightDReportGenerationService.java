/*
 * Generates an 8D report file in a chosen format, uploads it as an attachment and tracks it in the
 * pqt_8d_report_manage table. generateSingleReport reads the current user from the request
 * context, pulls the step strings for the session, writes the session name into D0 as
 * report_title, then hands off to generateReport. generateReport saves a record with status
 * generating before any work and picks a generator from ReportGeneratorFactory. It then uploads
 * the bytes and, on success, saves the file id, size and a full download URL with status
 * generated. An upload failure or any exception instead reloads the record and sets it to failed.
 */
package kd.qmc.pqt.new8d.service;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.new8d.attachment.AttachmentService;
import kd.qmc.pqt.new8d.attachment.model.FileUploadRequest;
import kd.qmc.pqt.new8d.attachment.model.FileUploadResult;
import kd.qmc.pqt.new8d.enums.ReportFormatEnum;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.repository.SessionRepository;

/**
 * 8D报告生成服务
 * 整合数据提取和报告生成，写入报告文件管理表
 * 支持多格式扩展
 */
public class EightDReportGenerationService {

    private static final Log logger = LogFactory.getLog(EightDReportGenerationService.class);

    /**
     * Created once per service instance and reused for every report this instance builds.
     */
    private final EightDReportDataExtractor dataExtractor;

    public EightDReportGenerationService() {
        this.dataExtractor = new EightDReportDataExtractor();
    }

    /**
     * 生成单个格式的8D报告
     * 
     * @param sessionId 会话ID
     * @param chatSessionId 聊天会话ID
     * @param format 报告格式
     * @return 文件上传结果
     */
    public FileUploadResult generateSingleReport(Long sessionId,
            String chatSessionId,
            ReportFormatEnum format) {

        // 1. 获取用户信息（从RequestContext）
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        // Read from the current request, so generateSingleReport only works inside a request
        // context; userId ends up as the record's creatorid.
        Long userId = rc.getCurrUserId();
        Long orgId = rc.getOrgId();

        // 2. 获取8D各步骤数据（List<String>）
        List<String> stepDataList = dataExtractor.getEightDReportData(sessionId);

        // 3. 从Session获取固定标题并注入到D0数据中
        injectReportTitle(sessionId, stepDataList);

        // 4. 调用通用生成方法
        return generateReport(sessionId, chatSessionId, format, userId, orgId, stepDataList);
    }

    /**
     * 生成8D报告（通用方法）
     * 
     * @param sessionId 会话ID
     * @param chatSessionId 聊天会话ID
     * @param format 报告格式
     * @param userId  创建人 - 用于数据库记录
     * @param orgId 组织ID
     * @param stepDataList 报告数据
     * @return 文件上传结果
     */
    public FileUploadResult generateReport(Long sessionId,
            String chatSessionId,
            ReportFormatEnum format,
            Long userId,
            Long orgId,
            List<String> stepDataList) {
        logger.info("开始生成8D报告: sessionId={}, chatSessionId={}, format={}",
                sessionId, chatSessionId, format.getExtension());

        // 1. 创建报告文件管理记录（第1次保存）
        Long reportId = createReportRecord(sessionId, chatSessionId, format, userId);

        // Everything after the record exists runs in this block so that any failure can set that
        // record to failed. The logging below reads indexes 0 to 8, so the list must hold nine
        // non-null strings (D0 to D8), or the resulting exception marks the report failed.
        try {
            // 2. 打印步骤数据长度（用于调试）
            logger.info("【报告数据提取】sessionId={}, 各阶段数据条数: D0={}, D1={}, D2={}, D3={}, D4={}, D5={}, D6={}, D7={}, D8={}",
                sessionId,
                stepDataList.get(0).length(),
                stepDataList.get(1).length(),
                stepDataList.get(2).length(),
                stepDataList.get(3).length(),
                stepDataList.get(4).length(),
                stepDataList.get(5).length(),
                stepDataList.get(6).length(),
                stepDataList.get(7).length(),
                stepDataList.get(8).length()
            );
            // 3. 根据格式选择对应的生成器
            ReportGenerator generator = ReportGeneratorFactory.getGenerator(format);
            // Null means no generator was registered for this format; the exception is caught
            // below, so the record is marked failed and the error is rewrapped.
            if (generator == null) {
                throw new RuntimeException(MessageFormat.format(ResManager.loadKDString("不支持的报告格式：{0}", "EightDReportGenerationService_0", "qmc-pqt-8dcore", new Object[0]), format.getExtension()));
            }

            // 4. 生成报告文件（传入sessionId）
            logger.info("【报告文件生成】开始调用生成器: format={}", format.getExtension());

            // Passes a null template and the session id; a generator that does not override the
            // three-argument form falls through to the two-argument one and the id is dropped.
            byte[] fileBytes = generator.generateReport(
                stepDataList,     // 8D步骤数据
                null,             // 自定义模板
                sessionId         // session ID
            );

            logger.info("【报告文件生成】生成器返回: format={}, fileSize={}",
                format.getExtension(), fileBytes != null ? fileBytes.length : 0);

            // 5. 上传报告附件
            FileUploadResult uploadResult = uploadReport(chatSessionId, fileBytes, format);

            // 6. 上传失败 → 标记失败并返回结果
            if (!uploadResult.isSuccess()) {
                // Upload failure is returned rather than thrown, so callers must check isSuccess;
                // the record never gets a fileid and moves to failed.
                logger.error("报告上传失败: chatSessionId={}, format={}, error={}",
                    chatSessionId, format.getExtension(), uploadResult.getErrorMessage());
                // 标记报告状态为失败
                markReportFailed(reportId);
                return uploadResult;
            }

            // 7. 上传成功 → 更新报告文件管理记录（第2次保存）
            updateReportRecord(reportId, uploadResult, format);

            // By now uploadResult carries the full download URL written by updateReportRecord, not
            // the relative path the upload returned.
            logger.info("8D报告生成完成: chatSessionId={}, format={}, fileId={}",
                    chatSessionId, format.getExtension(), uploadResult.getFileId());

            return uploadResult;
        } catch (Exception e) {
            // This also catches failures from updateReportRecord, so a report whose upload
            // succeeded can still end up marked failed if the second save throws.
            logger.error("8D报告生成失败: sessionId={}, chatSessionId={}, format={}",
                    sessionId, chatSessionId, format.getExtension(), e);
            // 标记报告状态为失败
            markReportFailed(reportId);
            // The cause is kept so the original error reaches the caller.
            throw new RuntimeException(ResManager.loadKDString("报告生成失败", "EightDReportGenerationService_1", "qmc-pqt-8dcore", new Object[0]), e);
        }
    }

    /**
     * 创建报告记录（第1次保存）
     * 不设置fileid，因为上传还未成功
     *
     * @return 报告记录ID
     */
    private Long createReportRecord(Long sessionId,
            String chatSessionId,
            ReportFormatEnum format,
            Long userId) {
        logger.info("【创建报告记录】开始, sessionId={}, chatSessionId={}, format={}, userId={}",
            sessionId, chatSessionId, format.getExtension(), userId);

        try {
            // 创建报告记录
            DynamicObject reportRecord = BusinessDataServiceHelper.newDynamicObject("pqt_8d_report_manage");
            logger.info("【创建报告记录】DynamicObject创建成功, formId={}", "pqt_8d_report_manage");

            // The id is assigned here rather than by the save, so it can be returned and used to
            // reload the record for the second save or the failure update.
            Long reportId = ID.genLongId();
            reportRecord.set("id", reportId);
            reportRecord.set("sessionid", sessionId);
            reportRecord.set("chatsessionid", chatSessionId);
            reportRecord.set("filetype", format.getExtension());
            // Status moves from generating to either generated (updateReportRecord) or failed
            // (markReportFailed).
            reportRecord.set("status", "generating");
            reportRecord.set("creatorid", userId);
            Date now = new Date();
            reportRecord.set("createtime", now);
            reportRecord.set("modifytime", now);
            reportRecord.set("enable", "1");
            // fileid 和 filesize 留空，等上传成功后再设置

            logger.info("【创建报告记录】字段设置完成, reportId={}, createtime={}, modifytime={}",
                reportId, now, now);

            // 第1次保存：创建记录
            SaveServiceHelper.save(new DynamicObject[]{ reportRecord });
            logger.info("【创建报告记录】保存成功, reportId={}", reportId);

            return reportId;
        } catch (Exception e) {
            logger.error("【创建报告记录】保存失败: {}", e.getMessage(), e);
            // Rethrown as is. generateReport calls this before its try block, so a failed first
            // save leaves no record to mark, and the exception reaches the caller unwrapped.
            throw e;
        }
    }

    /**
     * 更新报告记录（第2次保存）
     * 上传成功后更新fileid、filesize、filetype、status
     */
    private void updateReportRecord(Long reportId, FileUploadResult uploadResult,
                                     ReportFormatEnum format) {
        // 加载报告记录
        DynamicObject reportRecord = BusinessDataServiceHelper.loadSingle(
                reportId, "pqt_8d_report_manage");

        // 更新文件信息
        reportRecord.set("fileid", uploadResult.getFileId());
        // filetype was already set at creation; it is written again with the same format used for
        // the upload.
        reportRecord.set("filesize", uploadResult.getFileSize());
        reportRecord.set("filetype", format.getExtension());
        reportRecord.set("status", "generated");
        reportRecord.set("modifytime", new Date());

        // 构建完整的下载URL（保存到 fileurl 字段）并返回给前端
        String relativePath = uploadResult.getFileUrl();
        // Turns the upload's path into a full URL; a null or empty path makes the stored fileurl
        // an empty string.
        String downloadUrl = buildDownloadUrl(relativePath);
        reportRecord.set("fileurl", downloadUrl);

        // 更新返回结果中的 fileUrl 为完整URL
        uploadResult.setFileUrl(downloadUrl);

        logger.info("报告下载URL: {}", downloadUrl);

        // 第2次保存：更新记录
        SaveServiceHelper.save(new DynamicObject[]{ reportRecord });
    }

    /**
     * 注入报告标题到D0步骤数据
     * 从Session的name字段获取固定标题
     *
     * @param sessionId 会话ID
     * @param stepDataList 报告数据列表
     */
    private void injectReportTitle(Long sessionId, List<String> stepDataList) {
        // Best effort: a missing session, a blank name, malformed D0 JSON or a list without index
        // 0 all leave the list unchanged, so D0 keeps whatever title it already had.
        try {
            // 从数据库获取Session信息
            SessionRepository sessionRepo = new SessionRepository();
            Optional<SessionRecord> sessionOpt = sessionRepo.findById(sessionId);

            if (sessionOpt.isPresent()) {
                String title = sessionOpt.get().getName();
                if (title != null && !title.isEmpty()) {
                    // 获取D0步骤数据并注入report_title字段
                    String d0Data = stepDataList.get(0);
                    // When parsing yields null, as for a null D0 string, a fresh object is used,
                    // so D0 then holds only report_title.
                    JSONObject d0Json = JSONObject.parseObject(d0Data);

                    if (d0Json == null) {
                        d0Json = new JSONObject();
                    }

                    // 注入固定标题
                    d0Json.put("report_title", title);

                    // 更新D0步骤数据
                    stepDataList.set(0, d0Json.toJSONString());

                    logger.info("报告标题注入成功: {}", title);
                }
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            logger.warn("获取Session标题失败，使用默认标题: {}", e.getMessage());
            // 不抛出异常，继续使用原有标题
        }
    }

    /**
     * 标记报告生成失败
     * 保留数据库记录，但更新状态为失败
     */
    private void markReportFailed(Long reportId) {
        // Reloads by the id from createReportRecord and changes only status and modifytime, so
        // fileid and filesize stay empty.
        DynamicObject reportRecord = BusinessDataServiceHelper.loadSingle(
                reportId, "pqt_8d_report_manage");

        reportRecord.set("status", "failed");
        reportRecord.set("modifytime", new Date());

        SaveServiceHelper.save(new DynamicObject[]{ reportRecord });
    }

    /**
     * 上传报告附件
     *
     * @param chatSessionId 聊天会话ID
     * @param fileBytes 文件字节
     * @param format 报告格式
     * @return 文件上传结果
     */
    private FileUploadResult uploadReport(String chatSessionId,
                                           byte[] fileBytes,
                                           ReportFormatEnum format) {
        // 构建文件名
        String fileName = "8D_Report_" + 
                new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + 
                format.getFileSuffix();

        // The whole report is held in memory. Its size is the array length, and its name is
        // 8D_Report_ plus a second-resolution local timestamp (yyyyMMdd_HHmmss) and the format's
        // suffix.
        FileUploadRequest request = new FileUploadRequest();
        request.setFileName(fileName);
        request.setInputStream(new ByteArrayInputStream(fileBytes));
        request.setFileSize((long) fileBytes.length);
        return AttachmentService.uploadFile(request);
    }

    /**
     * 构建完整的下载URL
     *
     * @param relativePath 相对路径或完整的文件ID
     * @return 完整的下载URL
     */
    private String buildDownloadUrl(String relativePath) {
        // An empty result is what updateReportRecord then stores in fileurl and returns to the
        // caller.
        if (relativePath == null || relativePath.isEmpty()) {
            return "";
        }

        // 如果已经是完整的http URL，直接返回
        if (relativePath.startsWith("http")) {
            // Any value starting with http, https included, counts as absolute and skips the
            // context prefix.
            return relativePath;
        }

        // 构建相对下载路径
        String downloadPath;
        // A path already under /attachment/ is used without encoding.
        if (relativePath.startsWith("/attachment/")) {
            // 已经是完整的下载路径
            downloadPath = relativePath;
        } else {
            // 构建标准下载路径，对路径进行编码
            try {
                // Form encoding escapes separators and spaces, so a path a/b c becomes
                // path=a%2Fb+c.
                downloadPath = "/attachment/download.do?path=" + URLEncoder.encode(relativePath, "UTF-8");
            } catch (Exception e) {
                downloadPath = "/attachment/download.do?path=" + relativePath;
            }
        }

        // 尝试获取服务器上下文路径
        try {
            kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
            String baseUrl = rc.getClientFullContextPath();
            if (baseUrl != null && !baseUrl.isEmpty()) {
                // 确保 baseUrl 不以 / 结尾
                if (baseUrl.endsWith("/")) {
                    // Only one trailing slash is removed, so a base ending in /ctx/ joined with
                    // downloadPath gives /ctx/attachment/download.do?path=... with a single slash.
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                return baseUrl + downloadPath;
            }
        } catch (Exception e) {
            // When the context is absent or throws, the relative download path is returned
            // instead.
            logger.warn("获取服务器地址失败: {}", e.getMessage());
        }

        // 如果无法获取完整URL，返回相对路径
        return downloadPath;
    }
}
