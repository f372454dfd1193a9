/*
 * Links uploaded files to a chat session chapter through pqt_eightattachment records, reads them
 * back, and creates gai_file records that hold the uploaded content. loadEightStepFileData builds
 * file descriptors, either from a passed JSON array or from saved rows. It then adds type and size
 * by joining bos_attachment.finterid to gai_file. saveEightStepFileData inserts only the files not
 * yet linked to the session and returns those. saveFile saves a gai_file record, streams the
 * temp-file content into the attachment file service through upload, and on success registers the
 * temp file in two distributed caches through cacheTempFileParam.
 */
package kd.qmc.pqt.core.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class EightDFileHelper {
    private static final Log logger = LogFactory.getLog(EightDFileHelper.class);
    private static final String FORMID = "pqt_eightattachment";
    private static final String CHATSESSIONID = "chatsessionid";
    private static final String CHAPTERSEQ = "chapterseq";
    private static final String FILEID = "fileid";
    private static final String FILENAME = "filename";
    private static final String FILEURL_TAG = "fileurl_tag";

    /**
     * Cache region with an empty name; cacheTempFileParam writes "TempFileCheckId:" entries here
     * that hold the entity number, appId and billPkId.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * Separate "FILEINFO" region that holds the whole serialized upload map for each temp-file id.
     */
    private static final DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));

    /** 加载已上传的8D附件
     */
    public static List<JSONObject> loadEightStepFileData(String chatSessionId, int chapterSeq,String fileArrStr) {
        // Each descriptor's id is collected here as well, and these ids drive the bos_attachment
        // lookup below.
        List<Long> fileIdArr = new ArrayList<>(16);
        // 附件信息
        List<JSONObject> fileArr = new ArrayList<>(16);
        // A non-empty fileArrStr wins, and the database is then not read at all. Saved rows are
        // loaded only when the string is empty and chapterSeq is positive; otherwise the result is
        // an empty list.
        if(!StringUtils.isEmpty(fileArrStr)){
            List<JSONObject> fromFileArr = JSONArray.parseArray(fileArrStr, JSONObject.class);
            for (JSONObject fileObj : fromFileArr) {
                fileIdArr.add(fileObj.getLong("id"));
                JSONObject object = new JSONObject();
                object.put("fileId", fileObj.getString("id"));
                object.put("name", fileObj.getString("name"));
                object.put("fileUrl", fileObj.getString("url"));
                object.put("status", 1);
                fileArr.add(object);
            }
        }
        else if(chapterSeq>0) {
            // 加载附件
            QFilter qFilter = new QFilter(CHATSESSIONID, "=", chatSessionId);
            // Filtering on both session and chapter keeps files of other chapters in the same
            // session out of the result.
            qFilter.and(new QFilter(CHAPTERSEQ, "=", chapterSeq));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadEightStepFileData", FORMID,
                    FILEID + "," + FILENAME + "," + FILEURL_TAG, new QFilter[]{qFilter}, null)) {
                for (Row row : dataSet) {
                    fileIdArr.add(row.getLong(FILEID));
                    JSONObject object = new JSONObject();
                    object.put("fileId", row.getString(FILEID));
                    object.put("name", row.getString(FILENAME));
                    object.put("fileUrl", row.getString(FILEURL_TAG));
                    object.put("status", 1);
                    fileArr.add(object);
                }
            }
        }
        // The descriptors in fileArr are changed in place and returned; when fileArr is empty a
        // new empty list is returned instead.
        if(!fileArr.isEmpty()) {
            // 加载文件类型、大小
            Map<Long,Long> gaiFileRelAtt = new HashMap<>(16);
            // 根据bos_attachment.id查询对应的finterid
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryDataSet", "bos_attachment", "id,finterid",
                    new QFilter[]{new QFilter("id", "in", fileIdArr)}, null)){
                for(Row row : dataSet) {
                    Long id = row.getLong("id");
                    Long finterid = row.getLong("finterid");
                    // The map is keyed by finterid so each gai_file row can find its attachment
                    // id; if two attachments share a finterid, the later row overwrites the
                    // earlier one.
                    gaiFileRelAtt.put(finterid, id);
                }
            }

            // 根据finterid查询gai_file的类型、大小
            QFilter qFilter = new QFilter("id", "in", new ArrayList<>(gaiFileRelAtt.keySet()));
            try(DataSet dataSet1 = QueryServiceHelper.queryDataSet("loadEightStepFileData_gai_file", "gai_file",
                    "id,filetype,filesize,name", new QFilter[]{qFilter}, null)){
                for(Row row : dataSet1) {
                    Long id = row.getLong("id");
                    Long attId = gaiFileRelAtt.get(id);
                    // fileId is stored as a string and parsed by getLong for the match. The scan
                    // is linear for each gai_file row, and only the first descriptor with that id
                    // gets type and size.
                    JSONObject object = fileArr.stream().filter(o -> attId.equals(o.getLong("fileId"))).findFirst().orElse(null);
                    if(object != null) {
                        object.put("fileType", row.getString("filetype"));
                        object.put("fileSize", row.getString("filesize"));
                    }
                }
            }
            // Descriptors with no matching gai_file row are returned without fileType and
            // fileSize.
            return fileArr;
        }
        return new ArrayList<>(16);
    }

    /** 保存已上传的8D附件
     */
    public static List<JSONObject> saveEightStepFileData(String chatSessionId, int chapterSeq,String fileArrStr) {
        // Only newly inserted files are returned; an empty fileArrStr saves nothing and returns an
        // empty list.
        List<JSONObject> returnFiles = new ArrayList<>(16);
        if(!StringUtils.isEmpty(fileArrStr)){
            List<JSONObject> fileArr = JSONArray.parseArray(fileArrStr, JSONObject.class);
            List<Long> fileIdArr = fileArr.stream().map(fileObj -> fileObj.getLong("id")).collect(Collectors.toList());

            List<Long> existFileIdArr = new ArrayList<>(16);
            // 加载附件
            QFilter qFilter = new QFilter(CHATSESSIONID, "=", chatSessionId);
            // Existence is checked per session across all chapters, so a file already linked under
            // another chapter is skipped, not linked again to this one.
            qFilter.and(new QFilter(FILEID, "in", fileIdArr));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadEightStepFileData", FORMID,
                    FILEID, new QFilter[]{qFilter}, null)) {
                for (Row row : dataSet) {
                    existFileIdArr.add(row.getLong(FILEID));
                }
            }
            // 构建新增的附件记录
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            for (JSONObject fileObj : fileArr) {
                long fileId = fileObj.getLong("id");
                // 是否已经存在
                if (existFileIdArr.contains(fileId)) {
                    continue;
                }
                // 不存在则入新表
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORMID);
                bill.set(CHATSESSIONID, chatSessionId);
                bill.set(CHAPTERSEQ, chapterSeq);
                bill.set(FILEID, fileId);
                String name = fileObj.getString("name");
                // Names are cut to their first 255 characters; for example, a 300-character name
                // keeps only 255.
                if(name != null && name.length()>255) {
                    name = name.substring(0,255);
                }
                bill.set(FILENAME, name);
                bill.set(FILEURL_TAG, fileObj.getString("url"));
                dynamicObjects.add(bill);
                // 返回值
                returnFiles.add(fileObj);
            }
            // All new records go in one save call; when nothing is new, an empty array is passed.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
        return returnFiles;
    }

    /** 保存文件
     */
    public static long saveFile(JSONObject requestData) {
        String fileName = requestData.getString("name");
        Long fileSize = requestData.getLong("fileSize");

        String source = null;
        Long sourceId = null;
        String fileType = requestData.getString("fileType");
        String description = null;
        String purpose = null;
        String fileUrl = requestData.getString("fileUrl");
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject("gai_file");
        // The number is taken from the code rule of the gai_file entity before the id is assigned.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
        // This generated id is also stored as masterid and is the method's return value when the
        // upload succeeds.
        long id = ID.genLongId();
        attachmentDo.set("id", id);
        attachmentDo.set("number", number);
        attachmentDo.set("name", fileName);
        attachmentDo.set("enable", "1");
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
            // Content is read from the temp file cache, keyed by fileUrl; with no url the stream
            // stays null and upload receives null.
            if (fileUrl != null && !fileUrl.isEmpty()) {
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
            }
            if (in != null) {
                in.available();
            }
            attachmentDo.set("filesize", fileSize);
            // The record is saved before the upload, so its primary key already exists when the
            // upload path and the attachment binding are built.
            SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
            BaseDataServiceHelper.baseDataAddnewHandler(attachmentDo, orgId);
            Map<String, Object> upload = upload(attachmentDo, in, fileSize, fileName, description);
            // 0 is returned in place of the id when the upload map lacks "success". That happens
            // whenever upload failed, and the record saved above is deleted again.
            if (upload.get("status") != null && "success".equals(upload.get("status"))) {
                cacheTempFileParam(upload, fileUrl);
            } else {
                //以失败形式返回
                DeleteServiceHelper.delete("gai_file", new QFilter[]{new QFilter("id", "=", id)});
                return 0;
            }
        } catch (IOException ex) {
            // The error is logged and 0 is returned as failure after the finally block.
            logger.error("error:" + ex.getMessage(), ex);
            return 0;
        } finally {
            // The stream is closed on every path, after upload has consumed it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.error(ex);
                }
            }

        }
        return id;
    }

    /** 保存文件时上传文件
     */
    private static Map<String, Object> upload(DynamicObject attachmentDo, InputStream inputStream, Long size, String fileName, String desc) {
        RequestContext rc = RequestContext.get();
        Map<String, Object> uploadFileMap = new HashMap<>(8);

        try {
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            // The path has the form tenant/account/today as yyyyMMdd/record pk/fileName, so files
            // saved on different days or records never collide.
            String uploadPath = String.format("%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today, attachmentDo.getPkValue(), fileName);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            // The path returned by the file service replaces the requested one and becomes the url
            // in the result map.
            uploadPath = fs.upload(fi);
            // When the caller's size is missing, zero or negative, the stored size is read from the file
            // service, and the record is saved again only if that size is positive.
            if (size == null || size <= 0L) {
                size = fs.getFileSize(uploadPath);
                if (size > 0L) {
                    attachmentDo.set("filesize", size);
                    SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
                }
            }
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());  //表单类型
            uploadFileMap.put("billPkId", attachmentDo.get("id"));                  //表单id
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());                  //今天时间
            uploadFileMap.put("name", fileName);                                //文件名字
            uploadFileMap.put("url", uploadPath);                                //文件URL
            uploadFileMap.put("size", size);                                //文件大小
            uploadFileMap.put("description", desc);                           //描述
            // Status is set before AttachmentServiceHelper.upload; any failure in this block is
            // logged and leaves no status, and saveFile then returns 0.
            uploadFileMap.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>(16);
            attachments.add(uploadFileMap);
            // The uploaded file is bound to the attachmentpanelap control of the gai_file record
            // identified by its primary key.
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), "attachmentpanelap", attachments);
        } catch (Exception ex) {
            logger.error("error:" + ex.getMessage(), ex);
            uploadFileMap.remove("status");
        }
        return uploadFileMap;
    }

    /** 临时文件绑定
     */
    public static void cacheTempFileParam(Map<String, Object> attach, String fileUrl) {
        // Acts only on successful uploads whose url contains the temp-file download marker; other
        // urls, including null, leave both caches untouched.
        if ("success".equals(attach.get("status")) && org.apache.commons.lang3.StringUtils.contains(fileUrl, "tempfile/download.do?configKey")) {
            // The url's id query parameter keys both cache entries.
            String tempFileId = UrlUtil.getParam(fileUrl, "id");
            Map<String, Object> refEntitiyMap = new HashMap<>(4);
            refEntitiyMap.put("entityNum", attach.get("entityNum").toString());
            refEntitiyMap.put("appId", "gai");
            // billPkId is always 0 here, whatever record the upload belongs to.
            refEntitiyMap.put("billPkId", 0L);
            // Both entries expire after 7200 seconds, which is two hours.
            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
            fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(attach), 7200);
        }
    }
}
