/*
 * Stores and reads message records in the pqt_8dmessage_record form. It maps MessageRecord fields
 * to form columns in setDynamicObjectFields and back in convertToMessageRecord. Both directions
 * rely on the column list from buildSelectFields. Writes wrap failures in a RuntimeException. Most
 * reads log failures and return null, an empty or partial list, or zero. Content and thought text
 * are stored cut to 50 characters, while their tag fields are stored in full. This is why the
 * content lookups prefer content_tag.
 */
package kd.qmc.pqt.new8d.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.model.MessageContent;
import kd.qmc.pqt.new8d.constant.MessagePersistenceConst;
import kd.qmc.pqt.new8d.model.MessageRecord;

/**
 * 数据库消息持久化实现
 * 使用BusinessDataServiceHelper和QueryServiceHelper读写表单pqt_8dmessage_record
 */
public class DatabaseMessagePersistence implements MessagePersistence {

    private static final Log logger = LogFactory.getLog(DatabaseMessagePersistence.class);

    /**
     * Inserts or updates one record. When the record has an id, the stored row is loaded; if none
     * is found, a new object is created instead. When it has no id, a new object gets a freshly
     * generated long id. The id is written back to the record after saving.
     */
    @Override
    public MessageRecord save(MessageRecord message) {
        logger.info("DatabaseMessagePersistence.save() called: chatTraceId={}, formId={}", 
            message.getChatTraceId(), "pqt_8dmessage_record");
        try {
            DynamicObject obj;
            if (message.getId() != null) {
                // 更新现有记录
                obj = BusinessDataServiceHelper.loadSingle(message.getId(), "pqt_8dmessage_record");
                if (obj == null) {
                    // 记录不存在，创建新记录
                    obj = BusinessDataServiceHelper.newDynamicObject("pqt_8dmessage_record");
                }
            } else {
                // 创建新记录
                obj = BusinessDataServiceHelper.newDynamicObject("pqt_8dmessage_record");
                // 生成ID
                obj.set("id", ID.genLongId());
            }
            logger.info("DatabaseMessagePersistence: DynamicObject created, obj={}", obj);

            // 设置字段值
            setDynamicObjectFields(obj, message);

            // 设置时间字段
            Date now = new Date();
            if (message.getCreateTime() == null && obj.get("createtime") == null) {
                obj.set("createtime", now);
            } else if (obj.get("createtime") == null) {
                obj.set("createtime", message.getCreateTime());
            }
            // modifytime is refreshed on every save, so findMessageList's ordering follows the
            // last write.
            obj.set("modifytime", now);

            // 保存
            logger.info("DatabaseMessagePersistence: calling SaveServiceHelper.save()");
            SaveServiceHelper.save(new DynamicObject[]{obj});

            // 回写ID
            message.setId(obj.getLong("id"));
            logger.info("DatabaseMessagePersistence.save() success: id={}, chatTraceId={}",
                message.getId(), message.getChatTraceId());
            return message;
        } catch (Exception e) {
            logger.error("Failed to save message: chatTraceId={}", message.getChatTraceId(), e);
            throw new RuntimeException("Failed to save message", e);
        }
    }

    /**
     * Always inserts: every record gets a new id, and any id it already carries is ignored. All
     * rows share one timestamp and go through a single save call. A null or empty list does
     * nothing.
     */
    @Override
    public void saveAll(List<MessageRecord> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        try {
            DynamicObject[] objects = new DynamicObject[messages.size()];
            Date now = new Date();

            for (int i = 0; i < messages.size(); i++) {
                MessageRecord message = messages.get(i);
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pqt_8dmessage_record");
                // 生成ID
                obj.set("id", ID.genLongId());
                setDynamicObjectFields(obj, message);
                obj.set("createtime", now);
                obj.set("modifytime", now);
                objects[i] = obj;
            }

            SaveServiceHelper.save(objects);
            logger.debug("Saved {} messages", messages.size());
        } catch (Exception e) {
            logger.error("Failed to save messages batch", e);
            throw new RuntimeException("Failed to save messages batch", e);
        }
    }

    /**
     * Returns null both when no row exists and when loading fails; the failure is only logged.
     */
    @Override
    public MessageRecord findById(Long id) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "pqt_8dmessage_record");
            return obj != null ? convertToMessageRecord(obj) : null;
        } catch (Exception e) {
            logger.error("Failed to find message by id: {}", id, e);
            return null;
        }
    }

    /**
     * Matches on chattraceid and returns null when nothing matches or the query fails.
     */
    @Override
    public MessageRecord findByChatTraceId(String chatTraceId) {
        try {
            QFilter filter = new QFilter("chattraceid", "=", chatTraceId);
            DynamicObject obj = QueryServiceHelper.queryOne("pqt_8dmessage_record",
                buildSelectFields(), new QFilter[]{filter});
            return obj != null ? convertToMessageRecord(obj) : null;
        } catch (Exception e) {
            logger.error("Failed to find message by chatTraceId: {}", chatTraceId, e);
            return null;
        }
    }

    /**
     * Orders by modifytime ascending, unlike findBySessionId, which orders by createtime. No rows
     * gives an immutable empty list, and a failure gives null.
     */
    @Override
    public List<MessageRecord> findMessageList(Long sessionId) {
        try {
            QFilter filter = new QFilter("sessionid", "=", sessionId);
            DynamicObjectCollection objects = QueryServiceHelper.query("pqt_8dmessage_record",
                buildSelectFields(), new QFilter[]{filter}, "modifytime ASC");
            List<MessageRecord> messageList = new ArrayList<>();
            if (objects == null || objects.isEmpty()) {
                return Collections.emptyList();
            }
            for (DynamicObject dynamicObject : objects) {
                messageList.add(convertToMessageRecord(dynamicObject));
            }
            return messageList;
        } catch (Exception e) {
            logger.error("Failed to find message by chatTraceId: {}", sessionId, e);
            return null;
        }
    }

    @Override
    public List<MessageRecord> findBySessionId(Long sessionId) {
        // Page 0 with size Integer.MAX_VALUE returns every row of the session.
        return findBySessionId(sessionId, 0, Integer.MAX_VALUE);
    }

    /**
     * Queries all rows of the session and slices them in memory. On failure it returns whatever
     * was collected before the error, possibly an empty list.
     */
    @Override
    public List<MessageRecord> findBySessionId(Long sessionId, int page, int size) {
        List<MessageRecord> result = new ArrayList<>();

        try {
            QFilter filter = new QFilter("sessionid", "=", sessionId);
            DynamicObjectCollection objects = QueryServiceHelper.query(
                "pqt_8dmessage_record", buildSelectFields(),
                new QFilter[]{filter}, "createtime asc");

            if (objects != null) {
                // 手动分页
                int start = page * size;
                int end = Math.min(start + size, objects.size());
                for (int i = start; i < end; i++) {
                    result.add(convertToMessageRecord(objects.get(i)));
                }
            }

            logger.debug("Found {} messages for sessionId={}", result.size(), sessionId);
        } catch (Exception e) {
            logger.error("Failed to find messages by sessionId: {}", sessionId, e);
        }

        return result;
    }

    /**
     * Counts rows through a DataSet that try-with-resources always closes. A failure returns 0,
     * the same as an empty session.
     */
    @Override
    public long countBySessionId(Long sessionId) {
        try {
            QFilter filter = new QFilter("sessionid", "=", sessionId);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("countBySessionId",
                "pqt_8dmessage_record", "id", new QFilter[]{filter}, null)) {
                return dataSet != null ? dataSet.count("id", false) : 0L;
            }
        } catch (Exception e) {
            logger.error("Failed to count messages by sessionId: {}", sessionId, e);
            return 0L;
        }
    }

    /**
     * Updates only the row that loadSingle returns for the trace id. If no row matches, nothing
     * happens. A failure is rethrown.
     */
    @Override
    public void updateStatus(String chatTraceId, String status) {
        try {
            QFilter filter = new QFilter("chattraceid", "=", chatTraceId);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("pqt_8dmessage_record", new QFilter[]{filter});

            if (obj != null) {
                obj.set("msgstatus", status);
                obj.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.debug("Updated message status: chatTraceId={}, status={}", chatTraceId, status);
            }
        } catch (Exception e) {
            logger.error("Failed to update message status: chatTraceId={}", chatTraceId, e);
            throw new RuntimeException("Failed to update message status", e);
        }
    }

    /**
     * Looks at the five newest rows with type 1. It returns the first one whose text, content_tag
     * or else content, is non-empty and does not start with "[" after trimming. If the newest tag
     * is "[...]" and the next row's content is "ok", the result is "ok". When only content is
     * used, the text may be the stored 50-character prefix.
     */
    @Override
    public String findLastAssistantContent(Long sessionId) {
        try {
            QFilter sessionFilter = new QFilter("sessionid", "=", sessionId);
            QFilter typeFilter = new QFilter("type", "=", MessagePersistenceConst.TYPE_ASSISTANT);
            
            // 查询最近的5条助手消息
            DynamicObjectCollection objects = QueryServiceHelper.query(
                "pqt_8dmessage_record", buildSelectFields(),
                new QFilter[]{sessionFilter, typeFilter}, "createtime DESC", 5);
            
            if (objects != null && !objects.isEmpty()) {
                // 遍历查找第一个不为空且不以"["开头的content_tag或content
                for (DynamicObject obj : objects) {
                    String contentTag = obj.getString("content_tag");
                    String content = contentTag != null && !contentTag.isEmpty() 
                        ? contentTag : obj.getString("content");
                    // Text starting with "[" is skipped, so such entries never become the result.
                    if (content != null && !content.isEmpty() && !content.trim().startsWith("[")) {
                        return content;
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            logger.error("Failed to find last assistant content by sessionId: {}", sessionId, e);
            return null;
        }
    }

    /**
     * Only the single newest recommendQuestion row is checked. Its content_tag is returned if
     * non-empty, otherwise its content, which may be null. Unlike findLastAssistantContent, no "["
     * check is applied.
     */
    @Override
    public String findLastRecommendQuestion(Long sessionId) {
        try {
            QFilter sessionFilter = new QFilter("sessionid", "=", sessionId);
            QFilter targetAreaFilter = new QFilter("targetarea", "=", "recommendQuestion");
            
            // 查询最近的1条目标区域为recommendQuestion的消息
            DynamicObjectCollection objects = QueryServiceHelper.query(
                "pqt_8dmessage_record", buildSelectFields(),
                new QFilter[]{sessionFilter, targetAreaFilter}, "createtime DESC", 1);
            
            if (objects != null && !objects.isEmpty()) {
                DynamicObject obj = objects.get(0);
                // 先读 content_tag 字段
                String contentTag = obj.getString("content_tag");
                if (contentTag != null && !contentTag.isEmpty()) {
                    return contentTag;
                }
                // 若 content_tag 为空，再读 content 字段
                return obj.getString("content");
            }
            
            return null;
        } catch (Exception e) {
            logger.error("Failed to find last recommend question by sessionId: {}", sessionId, e);
            return null;
        }
    }

    /**
     * 设置DynamicObject字段值
     * <p>
     * 注意：表单上的字段名称为sessionid及chattraceid，对应MessageRecord字段名为
     * sessionId，chatTraceId
     * <p>
     * 提醒：未指定创建者时，使用当前登录者
     */
    private void setDynamicObjectFields(DynamicObject obj, MessageRecord message) {
        // Only non-null record fields are written, so an update keeps the stored values of fields
        // the record leaves null.
        if (message.getSessionId() != null) {
            obj.set("sessionid", message.getSessionId());
        }
        if (message.getChatTraceId() != null) {
            obj.set("chattraceid", message.getChatTraceId());
        }
        if (message.getType() != null) {
            obj.set("type", message.getType());
        }
        // Content and thought are cut to 50 characters plus "..."; the matching tag fields keep
        // the full text.
        if (message.getContent() != null) {
            obj.set("content", truncate(message.getContent(), 50));
        }
        if (message.getContentTag() != null) {
            obj.set("content_tag", message.getContentTag());
        }
        if (message.getThought() != null) {
            obj.set("thought", truncate(message.getThought(), 50));
        }
        if (message.getThoughtTag() != null) {
            obj.set("thought_tag", message.getThoughtTag());
        }
        if (message.getMsgStatus() != null) {
            obj.set("msgstatus", message.getMsgStatus());
        }
        if (message.getEnable() != null) {
            obj.set("enable", message.getEnable());
        }
        // 当字段为空时，则录入当前登录人ID
        Long creatorId = message.getCreatorId();
        // The creator column is always written, falling back to the current user from
        // RequestContext.
        if (creatorId == null) {
            creatorId = RequestContext.get().getCurrUserId();
        }
        obj.set("creatorid", creatorId);

        if (message.getRunId() != null) {
            obj.set("runid", message.getRunId());
        }
        if (message.getTargetArea() != null) {
            obj.set("targetarea", message.getTargetArea());
        }

        // 记录附件数量及附件类型
        if (message.getContentTag() != null) {
            // Attachment columns are written only when the parsed tag has attachments; otherwise
            // they keep their previous values.
            MessageContent content = MessageContentBuilder.parseContentTag(message.getContentTag());
            if (content.hasAttachments()) {
                obj.set("attachmentcount", content.getAttachmentCount());
                obj.set("attachmenttypes", content.getAttachmentTypes());
            }
        }
    }

    /**
     * 构建查询字段
     */
    private String buildSelectFields() {
        // convertToMessageRecord reads exactly these columns, so a new column must be added both
        // here and there.
        return String.join(",",
            "id",
            "sessionid",
            "chattraceid",
            "type",
            "content",
            "content_tag",
            "thought",
            "thought_tag",
            "msgstatus",
            "enable",
            "creatorid",
            "runid",
            "targetarea",
            "attachmentcount",
            "attachmenttypes",
            "createtime", "modifytime"
        );
    }

    /**
     * 将DynamicObject转换为MessageRecord
     */
    private MessageRecord convertToMessageRecord(DynamicObject obj) {
        // Reads every column listed by buildSelectFields into the matching MessageRecord property,
        // including the attachment count and types.
        MessageRecord record = new MessageRecord();
        record.setId(obj.getLong("id"));
        record.setSessionId(obj.getLong("sessionid"));
        record.setChatTraceId(obj.getString("chattraceid"));
        record.setType(obj.getLong("type"));
        record.setContent(obj.getString("content"));
        record.setContentTag(obj.getString("content_tag"));
        record.setThought(obj.getString("thought"));
        record.setThoughtTag(obj.getString("thought_tag"));
        record.setMsgStatus(obj.getString("msgstatus"));
        record.setEnable(obj.getString("enable"));
        record.setCreatorId(obj.getLong("creatorid"));
        record.setRunId(obj.getLong("runid"));
        record.setTargetArea(obj.getString("targetarea"));
        record.setAttachmentCount(obj.getInt("attachmentcount"));
        record.setAttachmentTypes(obj.getString("attachmenttypes"));
        record.setCreateTime(obj.getDate("createtime"));
        record.setModifyTime(obj.getDate("modifytime"));

        return record;
    }

    /**
     * 截断字符串
     */
    private String truncate(String text, int maxLen) {
        if (text == null) {
            return null;
        }
        // A 60-character text becomes its first 50 characters plus "...", 53 characters in all.
        // Text of 50 characters or fewer is returned unchanged.
        return text.length() > maxLen ? text.substring(0, maxLen) + "..." : text;
    }
}
