/*
 * Builds and parses the JSON content_tag of chat messages and reads and writes attachment records
 * of the pqt_new8d_file entity. The build methods turn text and attachment ids or objects into a
 * MessageContent, filling name, type and size from one batch query and URLs from the attachment
 * panel. The update methods each load one file record by id, set fields and save it, logging and
 * swallowing any failure, so callers never see an exception. getAttachmentsByLocation reads
 * records back by session, step and intent, and skips files listed in attachment_deletion message
 * records.
 */
package kd.qmc.pqt.new8d.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.IntentRecognitionResult;
import kd.qmc.pqt.new8d.attachment.model.IntentType;
import kd.qmc.pqt.new8d.attachment.model.Location;
import kd.qmc.pqt.new8d.attachment.model.LocationType;
import kd.qmc.pqt.new8d.attachment.model.MessageContent;
import kd.qmc.pqt.new8d.attachment.model.ReportConfig;
import kd.qmc.pqt.new8d.attachment.processor.model.AttachmentProcessItem;

/**
 * Builds and parses message content tags and maintains attachment file records.
 */
public class MessageContentBuilder {

    /**
     * Shared logger; every method below reports failures here instead of throwing.
     */
    private static final Log logger = LogFactory.getLog(MessageContentBuilder.class);

    /**
     * Builds a content_tag from text and a list of attachment ids.
     *
     * @param text text content
     * @param attachmentIds attachment ids (may be null)
     * @return content_tag as JSON
     */
    public static String buildContentTag(String text, List<Long> attachmentIds) {
        MessageContent content = new MessageContent();
        content.setText(text);

        // A null or empty id list leaves the attachments unset and skips the database and the
        // attachment service entirely.
        if (attachmentIds != null && !attachmentIds.isEmpty()) {
            // getAttachmentInfos silently drops ids that have no file record, so the list here can
            // be shorter than attachmentIds.
            List<AttachmentInfo> attachments = getAttachmentInfos(attachmentIds);
            // Attachment order follows the input order
            for (int i = 0; i < attachments.size(); i++) {
                // Positions are counted over the attachments that were found, not over the input
                // ids: for ids [5, 7, 9] where 7 has no record, 5 gets position 0 and 9 gets
                // position 1.
                attachments.get(i).setPosition(i);
            }
            content.setAttachments(attachments);
        }

        return content.toJson();
    }

    /**
     * Builds a content_tag from text and attachment objects.
     *
     * @param text text content
     * @param attachments attachment infos
     * @param withAttachments whether attachments are included in the content_tag
     * @return content_tag as JSON
     */
    public static String buildContentTag(String text, List<AttachmentInfo> attachments, boolean withAttachments) {
        MessageContent content = new MessageContent();
        content.setText(text);

        // When withAttachments is false the given list is ignored even if it is non-empty, and the
        // result carries only the text.
        if (withAttachments && attachments != null && !attachments.isEmpty()) {
            // Only assign a position where none is set yet
            for (int i = 0; i < attachments.size(); i++) {
                // Positions are written into the caller's own AttachmentInfo objects. An existing
                // position is kept even if it clashes: positions [null, 0, null] become [0, 0, 2],
                // because each missing position takes its list index.
                if (attachments.get(i).getPosition() == null) {
                    attachments.get(i).setPosition(i);
                }
            }
            content.setAttachments(attachments);
        }

        return content.toJson();
    }

    /**
     * Parses a content_tag into a MessageContent.
     *
     * @param contentTag content_tag string
     * @return parsed MessageContent
     */
    public static MessageContent parseContentTag(String contentTag) {
        // Every accessor below parses the tag again through this method, so reading text, ids and
        // count from one tag parses it three times.
        return MessageContent.fromJson(contentTag);
    }

    /**
     * @param contentTag content_tag string
     * @return text content
     */
    public static String getTextContent(String contentTag) {
        MessageContent content = parseContentTag(contentTag);
        return content.getText();
    }

    /**
     * @param contentTag content_tag string
     * @return attachment ids
     */
    public static List<Long> getAttachmentIds(String contentTag) {
        MessageContent content = parseContentTag(contentTag);
        return content.getAttachmentIds();
    }

    /**
     * Returns the attachments of a content_tag with their URLs filled in.
     *
     * @param contentTag content_tag string
     * @return attachment infos
     */
    public static List<AttachmentInfo> getAttachmentsWithUrl(String contentTag) {
        MessageContent content = parseContentTag(contentTag);
        // An empty list is returned instead of null so callers can iterate the result directly.
        if (!content.hasAttachments()) {
            return new ArrayList<>();
        }

        List<AttachmentInfo> attachments = content.getAttachments();
        for (AttachmentInfo att : attachments) {
            // Each attachment costs one attachment-service lookup; URLs are filled in place on the
            // parsed objects.
            fillAttachmentUrl(att);
        }
        return attachments;
    }

    /**
     * @param contentTag content_tag string
     * @return number of attachments
     */
    public static int getAttachmentCount(String contentTag) {
        MessageContent content = parseContentTag(contentTag);
        return content.getAttachmentCount();
    }

    /**
     * @param contentTag content_tag string
     * @return description of the attachment types
     */
    public static String getAttachmentTypes(String contentTag) {
        MessageContent content = parseContentTag(contentTag);
        return content.getAttachmentTypes();
    }

    /**
     * Loads AttachmentInfo objects for the given attachment ids, keeping their order.
     *
     * @param attachmentIds attachment ids
     * @return attachment infos
     */
    public static List<AttachmentInfo> getAttachmentInfos(List<Long> attachmentIds) {
        List<AttachmentInfo> result = new ArrayList<>();
        
        // The null and empty check keeps an empty "in" filter from reaching the batch query.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return result;
        }
        
        try {
            // One query fetches name, type and size for all ids; if it fails, the map comes back
            // empty and so does the result.
            Map<Long, Object[]> fileInfoMap = queryFileInfoBatch(attachmentIds);
            
            // The loop runs over the input ids rather than the query rows, which keeps the
            // caller's order and repeats an entry when an id is given twice.
            for (Long fileId : attachmentIds) {
                Object[] info = fileInfoMap.get(fileId);
                if (info != null) {
                    AttachmentInfo att = new AttachmentInfo();
                    att.setId(fileId);
                    // The indexes match the array layout built in queryFileInfoBatch: 0 is name, 1
                    // is filetype, 2 is filesize.
                    att.setName((String) info[0]);
                    att.setType((String) info[1]);
                    att.setSize((Long) info[2]);
                    // The category is derived from the stored filetype, which may hold either a
                    // MIME type or a bare extension.
                    att.setCategory(detectCategory((String) info[1]));
                    // The URL lookup runs after name and size are set, so the panel values only
                    // fill gaps here rather than replacing the record's own name and size.
                    fillAttachmentUrl(att);
                    result.add(att);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get attachment infos", e);
        }
        
        return result;
    }

    /**
     * Queries file infos in one batch.
     *
     * @return map of file id to { name, filetype, filesize }
     */
    private static Map<Long, Object[]> queryFileInfoBatch(List<Long> fileIds) {
        // Rows are read by column position below, so the order in the fields string must stay id,
        // name, filetype, filesize.
        QFilter filter = new QFilter("id", "in", fileIds);
        String fields = "id,name,filetype,filesize";

        Map<Long, Object[]> result = new HashMap<>();
        // try-with-resources closes the DataSet even when iteration fails; a failure is logged and
        // whatever rows were read before it stay in the map.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "queryFileInfoBatch",
                "pqt_new8d_file",
                fields,
                new QFilter[]{filter},
                null)) {
            for (Row row : ds) {
                Long id = row.getLong(0);
                String name = row.getString(1);
                String type = row.getString(2);
                Long size = row.getLong(3);

                // Ids that match no record get no map entry, and callers treat a missing entry as
                // a missing file.
                result.put(id, new Object[]{
                    name,           // [0] name
                    type,           // [1] filetype
                    size            // [2] filesize
                });
            }
        } catch (Exception e) {
            logger.error("Failed to query file info batch", e);
        }

        return result;
    }

    /**
     * Fills URL, preview URL and missing name/size from the attachment panel of the file record.
     */
    private static void fillAttachmentUrl(AttachmentInfo att) {
        // Attachments without an id cannot be looked up and are returned unchanged.
        if (att == null || att.getId() == null) {
            return;
        }

        try {
            // The lookup uses the attachmentpanelap panel of the pqt_new8d_file record with the
            // same id as the attachment.
            List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments(
                    "pqt_new8d_file",
                    att.getId(),
                    "attachmentpanelap");

            // Only the first panel entry is used; a record with several uploaded files contributes
            // just that entry's URL, preview URL, name and size.
            if (!attachments.isEmpty()) {
                Map<String, Object> attMap = attachments.get(0);
                // URL and preview URL are always overwritten from the panel, while name and size
                // below are only filled when still empty.
                att.setUrl((String) attMap.get("url"));
                att.setThumbnailUrl((String) attMap.get("previewurl"));
                if (StringUtils.isEmpty(att.getName())) {
                    att.setName((String) attMap.get("name"));
                }
                if (att.getSize() == null) {
                    att.setSize((Long) attMap.get("size"));
                }
            }
        } catch (Exception e) {
            // A lookup or cast failure is logged with the file id; fields set before the failure
            // stay set and the caller carries on.
            logger.warn("Failed to fill attachment url: fileId={}", att.getId(), e);
        }
    }

    /**
     * Maps a MIME type or file extension to one of: image, document, data, media, other.
     */
    private static String detectCategory(String fileType) {
        // A null or empty filetype falls back to "other", so every attachment always gets a
        // category.
        if (StringUtils.isEmpty(fileType)) {
            return "other";
        }

        // Lower-casing makes both the MIME and the extension checks case-insensitive, so "PDF" and
        // "Image/PNG" match.
        String type = fileType.toLowerCase();

        // MIME type format, e.g. text/plain, image/jpeg
        if (type.contains("/")) {
            // Only the part before the first slash picks the branch; the substring checks inside
            // each case run on the whole lowered type.
            String mimeType = type.split("/")[0];
            switch (mimeType) {
                case "image":
                    return "image";

                case "video":
                case "audio":
                    return "media";

                case "text":
                    // "text/csv" becomes data, while "text/plain" and "text/html" become document.
                    if (type.contains("csv")) {
                        return "data";
                    }
                    return "document";

                case "application":
                    // The first match wins:
                    // "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" contains
                    // "document" and is returned as document before the json and xml check is
                    // reached.
                    if (type.contains("pdf") ||
                        type.contains("word") ||
                        type.contains("excel") ||
                        type.contains("powerpoint") ||
                        type.contains("document") ||
                        type.contains("spreadsheet") ||
                        type.contains("presentation")) {
                        return "document";
                    }
                    if (type.contains("json") || type.contains("xml")) {
                        return "data";
                    }
                    return "other";

                default:
                    return "other";
            }
        }

        // File extension format, e.g. pdf, xlsx
        if ("jpg".equals(type) || "jpeg".equals(type) ||
            "png".equals(type) || "gif".equals(type) ||
            "webp".equals(type) || "bmp".equals(type)) {
            return "image";
        }

        if ("pdf".equals(type) ||
            "doc".equals(type) || "docx".equals(type) ||
            "ppt".equals(type) || "pptx".equals(type) ||
            "txt".equals(type)) {
            return "document";
        }

        // As an extension, xls and xlsx count as data, whereas spreadsheet MIME types are sorted
        // into document above.
        if ("xls".equals(type) || "xlsx".equals(type) ||
            "csv".equals(type) || "json".equals(type) ||
            "xml".equals(type)) {
            return "data";
        }

        if ("mp4".equals(type) || "avi".equals(type) ||
            "mov".equals(type) || "mp3".equals(type) ||
            "wav".equals(type)) {
            return "media";
        }

        return "other";
    }

    /**
     * Binds attachments to a session and message by setting sessionid and messageid on the file records.
     *
     * @param attachmentIds attachment ids
     * @param sessionId session id
     * @param messageId message id
     */
    public static void bindAttachmentMessage(List<Long> attachmentIds, String sessionId, Long messageId) {
        // With no ids there is nothing to bind and no record is loaded.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }

        for (Long fileId : attachmentIds) {
            // Null ids are skipped so one bad entry does not stop the others from being bound.
            if (fileId == null) continue;

            try {
                // Each file is loaded and saved on its own, so a failure affects only that file
                // and earlier updates stay saved.
                DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(
                        fileId, "pqt_new8d_file");
                if (fileObj == null) {
                    logger.warn("bindAttachmentMessage: file not found, fileId={}", fileId);
                    continue;
                }

                // A null sessionId or messageId leaves the stored value unchanged, so the two can
                // be bound in separate calls.
                if (sessionId != null) {
                    fileObj.set("sessionid", sessionId);
                }
                if (messageId != null) {
                    fileObj.set("messageid", messageId);
                }

                SaveServiceHelper.update(fileObj);
                logger.info("bindAttachmentMessage: fileId={}, sessionId={}, messageId={}",
                        fileId, sessionId, messageId);

            } catch (Exception e) {
                logger.warn("bindAttachmentMessage failed: fileId={}", fileId, e);
            }
        }
    }

    /**
     * Stores extracted text on the file record.
     * <ul>
     *   <li>content: first 10 characters + "..."</li>
     *   <li>content_tag: the full extracted text</li>
     * </ul>
     *
     * @param fileId file id
     * @param content extracted text
     */
    public static void updateAttachmentContent(Long fileId, String content) {
        // A null content is ignored rather than clearing the stored text.
        if (fileId == null || content == null) {
            return;
        }

        try {
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(
                    fileId, "pqt_new8d_file");
            if (fileObj == null) {
                logger.warn("updateAttachmentContent: file not found, fileId={}", fileId);
                return;
            }

            // The brief keeps at most 10 characters: a 25-character text becomes its first 10
            // characters plus "..." (13 characters), while a text of exactly 10 characters is
            // stored as is.
            String brief = content.length() > 10 ? content.substring(0, 10) + "..." : content;

            fileObj.set("content", brief);

            // content_tag on the file record holds the full extracted text, not a MessageContent
            // JSON as on messages.
            fileObj.set("content_tag", content);

            // The save happens only after both fields are set, so brief and full text are written
            // together.
            SaveServiceHelper.update(fileObj);
            logger.info("updateAttachmentContent: fileId={}, contentLength={}",
                    fileId, content.length());

        } catch (Exception e) {
            logger.warn("updateAttachmentContent failed: fileId={}", fileId, e);
        }
    }

    /**
     * Stores the extracted text of every successful processing item.
     *
     * @param items processing results
     */
    public static void batchUpdateAttachmentContent(List<AttachmentProcessItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        int updatedCount = 0;
        for (AttachmentProcessItem item : items) {
            // Only successful items with extracted text are written; the others are counted in the
            // total but not updated.
            if (item.isSuccess() && item.hasExtractedContent()) {
                updateAttachmentContent(item.getFileId(), item.getExtractedText());
                // The count grows even when updateAttachmentContent skips or fails for that item,
                // since that method logs instead of throwing.
                updatedCount++;
            }
        }

        logger.info("batchUpdateAttachmentContent: updated {}/{} attachments",
                updatedCount, items.size());
    }

    /**
     * Saves the target location, caption and confidence of an intent recognition result on the file record.
     *
     * @param fileId file id
     * @param result intent recognition result
     */
    public static void saveFileLocation(Long fileId, IntentRecognitionResult result) {
        if (fileId == null || result == null) {
            return;
        }

        try {
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(
                    fileId, "pqt_new8d_file");
            if (fileObj == null) {
                logger.warn("saveFileLocation: file not found, fileId={}", fileId);
                return;
            }

            // Without a target location, the location fields and detail_desc keep their stored
            // values; only caption and confidence are written.
            Location location = result.getTargetLocation();
            if (location != null) {
                if (location.getDStep() != null) {
                    // d_step stores the step code and is left unchanged when the location has no
                    // step.
                    fileObj.set("d_step", location.getDStep().getCode());
                }
                // These four fields are written even when null, so a location without a
                // sub-location clears the previous value.
                fileObj.set("sub_location", location.getSubLocation());
                fileObj.set("sub_location_name", location.getSubLocationName());
                fileObj.set("item_number", location.getItemNumber());
                fileObj.set("item_display", location.getItemDisplay());
                if (location.getLocationType() != null) {
                    // The enum name is stored in lower case; getFileLocation and
                    // getAttachmentsByLocation upper-case it again before valueOf, so the value
                    // round-trips.
                    fileObj.set("location_type", location.getLocationType().name().toLowerCase());
                }
                fileObj.set("detail_desc", result.getDetailDescription());
            }

            // Caption and confidence are always written, even when the result has no location.
            fileObj.set("report_caption", result.getDescription());

            fileObj.set("confidence", result.getConfidence());

            SaveServiceHelper.update(fileObj);
            logger.info("saveFileLocation: fileId={}, intent={}, confidence={}",
                    fileId, result.getIntent(), result.getConfidence());

        } catch (Exception e) {
            logger.warn("saveFileLocation failed: fileId={}", fileId, e);
        }
    }

    /**
     * Sets the intent of the file record.
     *
     * @param fileId file id
     * @param intent intent type
     */
    public static void updateFileIntent(Long fileId, IntentType intent) {
        // Both arguments are required; a null intent never clears the stored one.
        if (fileId == null || intent == null) {
            return;
        }

        try {
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(
                    fileId, "pqt_new8d_file");
            if (fileObj == null) {
                logger.warn("updateFileIntent: file not found, fileId={}", fileId);
                return;
            }

            // The intent is stored as its code, which getAttachmentsByLocation turns back with
            // IntentType.fromCode.
            fileObj.set("intent", intent.getCode());
            SaveServiceHelper.update(fileObj);
            logger.info("updateFileIntent: fileId={}, intent={}", fileId, intent.getCode());

        } catch (Exception e) {
            logger.warn("updateFileIntent failed: fileId={}", fileId, e);
        }
    }

    /**
     * Reads the stored location of a file.
     *
     * @param fileId file id
     * @return location, or null if none or on failure
     */
    public static Location getFileLocation(Long fileId) {
        if (fileId == null) {
            return null;
        }

        try {
            // queryOne reads only the location columns, not the full record.
            DynamicObject fileObj = QueryServiceHelper.queryOne(
                    "pqt_new8d_file",
                    "d_step,sub_location,sub_location_name,item_number,item_display,location_type,detail_desc",
                    new QFilter[]{new QFilter("id", "=", fileId)});

            // No matching record gives null, the same as a null id or a failed query, so callers
            // cannot tell the three apart.
            if (fileObj == null) {
                return null;
            }

            Location location = new Location();
            String dStepCode = fileObj.getString("d_step");
            // The stored step code is converted back through DStep.fromCode, mirroring the getCode
            // value that saveFileLocation writes.
            location.setDStep(DStep.fromCode(dStepCode));
            location.setSubLocation(fileObj.getString("sub_location"));
            location.setSubLocationName(fileObj.getString("sub_location_name"));
            location.setItemNumber(fileObj.getString("item_number"));
            location.setItemDisplay(fileObj.getString("item_display"));
            String locationTypeStr = fileObj.getString("location_type");
            // An empty location type leaves it unset; a value no enum constant matches is logged
            // and also left unset, while the rest of the location is still returned.
            if (StringUtils.isNotEmpty(locationTypeStr)) {
                try {
                    location.setLocationType(LocationType.valueOf(locationTypeStr.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    logger.warn("Unknown location type: {}", locationTypeStr);
                }
            }
            location.setDetailDescription(fileObj.getString("detail_desc"));

            return location;

        } catch (Exception e) {
            logger.warn("getFileLocation failed: fileId={}", fileId, e);
            return null;
        }
    }

    /**
     * Lists the attachments of a session, optionally restricted to a D step and to intents.
     * Attachments recorded as deleted are skipped.
     *
     * @param sessionId session id
     * @param dStep 8D step (null for all)
     * @param intentFilter intents to keep (null or empty for all)
     * @return attachment infos
     */
    public static List<AttachmentInfo> getAttachmentsByLocation(Long sessionId, DStep dStep,
                                                                 List<IntentType> intentFilter) {
        List<AttachmentInfo> result = new ArrayList<>();

        // Without a session id no query is run and an empty list is returned.
        if (sessionId == null) {
            return result;
        }

        try {
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("sessionid", "=", sessionId));

            // Without a step every step of the session is listed.
            if (dStep != null) {
                filterList.add(new QFilter("d_step", "=", dStep.getCode()));
            }

            String fields = "id,name,filetype,filesize,intent,d_step,sub_location,sub_location_name,"
                    + "item_number,item_display,location_type,detail_desc,report_caption,report_order";

            // The filters combine with AND: the session always, plus d_step when a step is given.
            List<DynamicObject> fileObjs = QueryServiceHelper.query(
                    "pqt_new8d_file",
                    fields,
                    filterList.toArray(new QFilter[0]));

            // Returning early here skips the deletion-record query when there are no files.
            if (fileObjs == null || fileObjs.isEmpty()) {
                return result;
            }

            // Deleted ids are read once per call, as strings, which is why each file id is
            // converted with String.valueOf before the lookup.
            Set<String> deletedFileIds = queryDeletedFileIds(sessionId);

            for (DynamicObject fileObj : fileObjs) {
                Long fileId = fileObj.getLong("id");

                if (deletedFileIds.contains(String.valueOf(fileId))) {
                    continue;
                }

                String intentCode = fileObj.getString("intent");
                IntentType intent = IntentType.fromCode(intentCode);
                // With a non-empty filter, records whose intent code is empty or unknown to
                // IntentType are dropped too; with a null or empty filter every intent, including
                // none, is kept.
                if (intentFilter != null && !intentFilter.isEmpty() &&
                    (intent == null || !intentFilter.contains(intent))) {
                    continue;
                }

                AttachmentInfo att = new AttachmentInfo();
                att.setId(fileId);
                att.setName(fileObj.getString("name"));
                att.setType(fileObj.getString("filetype"));
                att.setSize(fileObj.getLong("filesize"));
                // The category is recomputed from filetype on each read rather than stored.
                att.setCategory(detectCategory(fileObj.getString("filetype")));
                att.setIntent(intent);

                // URLs come from the attachment panel, one service call per listed file.
                fillAttachmentUrl(att);

                Location location = new Location();
                String dStepCode = fileObj.getString("d_step");
                location.setDStep(DStep.fromCode(dStepCode));
                location.setSubLocation(fileObj.getString("sub_location"));
                location.setSubLocationName(fileObj.getString("sub_location_name"));
                location.setItemNumber(fileObj.getString("item_number"));
                location.setItemDisplay(fileObj.getString("item_display"));
                String locationTypeStr = fileObj.getString("location_type");
                // Same conversion as getFileLocation: the stored lower-case name is upper-cased
                // for valueOf, and an unknown value leaves the type unset.
                if (StringUtils.isNotEmpty(locationTypeStr)) {
                    try {
                        location.setLocationType(LocationType.valueOf(locationTypeStr.toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        logger.warn("Unknown location type: {}", locationTypeStr);
                    }
                }
                location.setDetailDescription(fileObj.getString("detail_desc"));
                att.setLocation(location);

                String reportCaption = fileObj.getString("report_caption");
                // A report config is attached only when a caption was stored, so
                // att.getReportConfig() is null for files without one.
                if (StringUtils.isNotEmpty(reportCaption)) {
                    ReportConfig reportConfig = new ReportConfig();
                    reportConfig.setCaption(reportCaption);
                    att.setReportConfig(reportConfig);
                }

                result.add(att);
            }

            logger.info("getAttachmentsByLocation: sessionId={}, dStep={}, filterSize={}, deletedCount={}, resultSize={}",
                    sessionId, dStep, (intentFilter != null ? intentFilter.size() : 0),
                    deletedFileIds.size(), result.size());

        } catch (Exception e) {
            // A failure midway returns the attachments collected so far rather than an empty list.
            logger.error("getAttachmentsByLocation failed: sessionId={}", sessionId, e);
        }

        return result;
    }

    /**
     * Collects the file ids deleted in a session from the "attachment_deletion" records of
     * pqt_8dmessage_record, whose content_tag carries a deletedAttachments array.
     *
     * @param sessionId session id
     * @return deleted file ids
     */
    private static Set<String> queryDeletedFileIds(Long sessionId) {
        // A set is used because the same file id may appear in several deletion records.
        Set<String> deletedFileIds = new HashSet<>();

        if (sessionId == null) {
            return deletedFileIds;
        }

        try {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("sessionid", "=", sessionId));
            // Only message records with targetarea "attachment_deletion" are read; their
            // content_tag holds the deletion list.
            filters.add(new QFilter("targetarea", "=", "attachment_deletion"));

            String msgFields = "content_tag";

            List<DynamicObject> deletionRecords = QueryServiceHelper.query(
                    "pqt_8dmessage_record",
                    msgFields,
                    filters.toArray(new QFilter[0]));

            if (deletionRecords == null || deletionRecords.isEmpty()) {
                return deletedFileIds;
            }

            for (DynamicObject record : deletionRecords) {
                String contentTag = record.getString("content_tag");

                // Records with an empty content_tag carry no deletions and are skipped before
                // parsing.
                if (StringUtils.isEmpty(contentTag)) {
                    continue;
                }

                try {
                    // For a content_tag of {"deletedAttachments":[{"fileId":"123"}]}, the string
                    // "123" is added to the set.
                    JSONObject json = JSON.parseObject(contentTag);

                    JSONArray deletedAttachments = json.getJSONArray("deletedAttachments");

                    // A record without a deletedAttachments array adds nothing.
                    if (deletedAttachments != null) {
                        for (int i = 0; i < deletedAttachments.size(); i++) {
                            JSONObject item = deletedAttachments.getJSONObject(i);
                            String fileId = item.getString("fileId");
                            // Empty fileId values are ignored so they never match a file.
                            if (StringUtils.isNotEmpty(fileId)) {
                                deletedFileIds.add(fileId);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A record that fails to parse does not affect the others
                    logger.warn("queryDeletedFileIds: failed to parse content_tag, content={}",
                               contentTag.length() > 100 ? contentTag.substring(0, 100) + "..." : contentTag, e);
                }
            }

            logger.info("queryDeletedFileIds: sessionId={}, deletedCount={}",
                       sessionId, deletedFileIds.size());

        } catch (Exception e) {
            // A failed query yields an empty set, so getAttachmentsByLocation then treats no file
            // as deleted.
            logger.error("queryDeletedFileIds failed: sessionId={}", sessionId, e);
        }

        return deletedFileIds;
    }
}
