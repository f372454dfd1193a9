/*
 * Answers the getReportDownloadUrl event by querying pqt_8d_report_manage for the enabled,
 * generated reports of one chat session, newest first. queryReports turns each row into a
 * ReportDownloadInfo. handle then keeps one entry per file type in downloadUrls. A missing
 * chatSessionId or any exception becomes a success-false map carrying an error text, through
 * buildErrorResult.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.helper.ResponseResultHelper;

/**
 * 报告下载链接获取事件处理器
 * 
 * <p>处理 getReportDownloadUrl 事件，用于获取指定会话关联的报告文件的下载 URL。
 * 根据 chatSessionId 查询 pqt_8d_report_manage 表中的报告记录，
 * 按报告格式返回文件 URL。</p>
 * 
 * <p>请求参数：</p>
 * <pre>
 * {
 *   "chatSessionId": "会话ID"  // 必填，指定会话ID
 * }
 * </pre>
 * 
 * <p>响应数据（成功）：</p>
 * <pre>
 * {
 *   "success": true,
 *   "chatSessionId": "会话ID",
 *   "downloadUrls": {
 *     "格式": {
 *       "fileId": 1234567890,
 *       "fileUrl": "...",
 *       "fileSize": 102400,
 *       "createTime": "yyyy-MM-dd HH:mm:ss",
 *       "status": "generated"
 *     }
 *   },
 *   "reportCount": 1
 * }
 * </pre>
 * 
 * <p>设计说明：</p>
 * <ul>
 *   <li>根据 chatSessionId 查询 pqt_8d_report_manage 表获取已启用且已生成的报告记录</li>
 *   <li>按创建时间降序查询</li>
 * </ul>
 * 
 */
public class GetReportDownloadUrlHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(GetReportDownloadUrlHandler.class);

    @Override
    public String getEventName() {
        return "getReportDownloadUrl";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        // 1. 获取chatSessionId参数
        String chatSessionId = requestData.getString("chatSessionId");
        // The id is checked before any query, so a blank id never reaches the database.
        if (chatSessionId == null || chatSessionId.isEmpty()) {
            return buildErrorResult(ResManager.loadKDString("chatSessionId 不能为空", "GetReportDownloadUrlHandler_0", "qmc-pqt-8dcore"));
        }
        
        try {
            // 2. 根据 chatSessionId 查询报告记录
            List<ReportDownloadInfo> reports = queryReports(chatSessionId);
            
            // 3. 构建结果
            Map<String, Object> result = new HashMap<>(5);
            result.put("success", true);
            result.put("chatSessionId", chatSessionId);
            
            // The capacity is sized so that the expected entries fit under the default 0.75 load
            // factor. For example, 3 reports give (int)(3 / 0.75) + 1 = 5.
            Map<String, Object> downloadUrls = new HashMap<>((int)(reports.size() / 0.75f) + 1);
            for (ReportDownloadInfo report : reports) {
                Map<String, Object> formatInfo = new HashMap<>(7);
                formatInfo.put("fileId", report.getFileId());
                formatInfo.put("fileUrl", report.getFileUrl());
                formatInfo.put("fileSize", report.getFileSize());
                formatInfo.put("createTime", formatDate(report.getCreateTime()));
                formatInfo.put("status", report.getStatus());
                // putIfAbsent keeps the first report seen for each format. Because rows arrive
                // ordered by createtime DESC, that is the newest report of each format.
                downloadUrls.putIfAbsent(report.getFormat(), formatInfo);
            }
            result.put("downloadUrls", downloadUrls);
            // reportCount counts every matching row, not distinct formats. Two PDFs and one DOCX
            // give reportCount 3 but only two downloadUrls entries.
            result.put("reportCount", reports.size());
            
            return ResponseResultHelper.buildResult("getReportDownloadUrl", result);
        } catch (Exception e) {
            // The exception message fills the {0} slot of the localized template through
            // MessageFormat.
            return buildErrorResult(MessageFormat.format(ResManager.loadKDString("获取报告下载链接失败：{0}", "GetReportDownloadUrlHandler_1", "qmc-pqt-8dcore"), e.getMessage()));
        }
    }
    
    /**
     * 查询报告记录
     *
     * @param chatSessionId 会话ID
     * @return 报告下载信息列表
     */
    private List<ReportDownloadInfo> queryReports(String chatSessionId) {
        List<ReportDownloadInfo> result = new ArrayList<>();

        // The three conditions are combined with AND. Only rows of this session with enable "1"
        // and status "generated" are returned.
        QFilter filter = new QFilter("chatsessionid", "=", chatSessionId);
        filter = filter.and("enable", "=", "1");
        filter = filter.and("status", "=", "generated");

        // 查询报告记录（包含fileid和fileurl）
        DynamicObjectCollection reports = QueryServiceHelper.query(
                "pqt_8d_report_manage",
                String.join(",", "id", "fileid", "fileurl", "filesize", "filetype", "status", "createtime"),
                new QFilter[]{filter},
                "createtime DESC");

        // No matching rows yields an empty list, which handle reports as a success with empty
        // downloadUrls and reportCount 0.
        if (reports == null || reports.isEmpty()) {
            return result;
        }

        // 构建结果
        for (DynamicObject report : reports) {
            ReportDownloadInfo info = new ReportDownloadInfo();
            // The selected field list must include every field read here. Each field read must
            // also be listed in the select string above.
            info.setReportId(report.getLong("id"));
            info.setFileId(report.getLong("fileid"));
            info.setFileSize(report.getLong("filesize"));
            info.setFormat(report.getString("filetype"));
            info.setStatus(report.getString("status"));
            info.setCreateTime(report.getDate("createtime"));
            
            // 直接使用 fileurl 字段作为下载链接
            info.setFileUrl(report.getString("fileurl"));
            
            result.add(info);
        }
        
        return result;
    }
    
    /**
     * 日期格式化
     * 
     * @param date 日期
     * @return 格式化后的日期字符串
     */
    private String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is created per call, so no formatter instance is shared between
        // calls or threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
    
    /**
     * 构建错误结果
     * 
     * @param errorMessage 错误信息
     * @return 错误响应Map
     */
    private Map<String, Object> buildErrorResult(String errorMessage) {
        // Error maps carry only success and error, without chatSessionId, downloadUrls or
        // reportCount.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", false);
        result.put("error", errorMessage);
        return ResponseResultHelper.buildResult("getReportDownloadUrl", result);
    }
    
    /**
     * 报告下载信息内部类
     * 
     * <p>用于封装查询到的报告记录信息。</p>
     */
    private static class ReportDownloadInfo {
        /**
         * Holds the values read from one pqt_8d_report_manage row, including fileurl, which is
         * passed through as the download link without change.
         */
        private Long reportId;
        private Long fileId;
        private String fileUrl;
        private Long fileSize;
        private String format;
        private String status;
        private Date createTime;
        
        public Long getReportId() {
            return reportId;
        }
        
        public void setReportId(Long reportId) {
            this.reportId = reportId;
        }
        
        public Long getFileId() {
            return fileId;
        }
        
        public void setFileId(Long fileId) {
            this.fileId = fileId;
        }
        
        public String getFileUrl() {
            return fileUrl;
        }
        
        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }
        
        public Long getFileSize() {
            return fileSize;
        }
        
        public void setFileSize(Long fileSize) {
            this.fileSize = fileSize;
        }
        
        public String getFormat() {
            return format;
        }
        
        public void setFormat(String format) {
            this.format = format;
        }
        
        public String getStatus() {
            return status;
        }
        
        public void setStatus(String status) {
            this.status = status;
        }
        
        public Date getCreateTime() {
            return createTime;
        }
        
        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }
    }
}
