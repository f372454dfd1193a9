/*
 * Stores 8D session rows in the pqt_new8d_session entity and turns them into SessionRecord objects
 * for callers. create builds and saves a new row with fixed starting values (status C, enable 1,
 * active, phase D0). It returns a record assembled in memory rather than read back. Every read
 * goes through buildSelectFields and convertToSessionRecord, so the two must name the same fields.
 * Each single-field updater loads the row by id, changes one or two fields plus modifytime, and
 * saves the whole object. Readers turn failures into empty results and updaters only log them, so
 * only create and getOrCreate report errors by throwing.
 */
package kd.qmc.pqt.new8d.repository;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.utils.EncryptUtils;

/**
 * 8D 会话存储仓库
 * <p>
 * 提供 8D 会话记录的 CRUD 操作
 * <p>
 * 字段说明：
 * - capabilityid: 能力 id（String类型）
 * - capabilitytype: 能力类型（String类型）
 * <p>
 * 方法说明：
 * - findAll(): 查询当前用户创建的会话
 * - findSearchSession(): 按名称关键词查询当前用户创建的会话
 */
public class SessionRepository {

    /**
     * Shared by all methods; most failures end here as error entries instead of reaching the
     * caller.
     */
    private static final Log logger = LogFactory.getLog(SessionRepository.class);

    /**
     * 创建新会话
     *
     * @param chatSessionId AI 问答会话 ID
     * @return 会话记录
     */
    public SessionRecord create(String chatSessionId) {
        // Passes null capability id and type, so the saved row has both fields empty.
        return create(chatSessionId, null, null);
    }

    /**
     * 创建新会话（带能力 id 和类型）
     *
     * @param chatSessionId   AI 问答会话 ID
     * @param capabilityId     能力 id
     * @param capabilityType  能力类型
     * @return 会话记录
     */
    public SessionRecord create(String chatSessionId, String capabilityId, String capabilityType) {
        // Any failure while building or saving is logged and rethrown as an unchecked
        // RuntimeException carrying the cause, unlike the other methods, which swallow their
        // errors.
        try {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(
                    "pqt_new8d_session");

            // The id is generated here rather than by the save, so it can be logged and put into
            // the returned record without reading the row back.
            Long id = ID.genLongId();
            obj.set("id", id);
            obj.set("number", chatSessionId);  // number = chatSessionId，用于查询
            // findByChatSessionId filters on this field, not on number, even though both hold the
            // same value.
            obj.set("chatsessionid", chatSessionId);
            
            // 设置默认标题：格式为「8D报告 - {时间}」
            String defaultTitle = ResManager.loadKDString("8D报告 - {0}", "SessionRepository_0", "qmc-pqt-8dcore", 
                new Object[]{new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())});
            // The time is formatted only to the minute, so two sessions created in the same minute
            // get identical default titles; updateTitle can replace the title later.
            obj.set("name", defaultTitle);
            
            // 存储能力 id 和类型
            obj.set("capabilityid", capabilityId);
            // Both capability values are null when the one-argument create was used.
            obj.set("capabilitytype", capabilityType);
            // These starting values are repeated in the returned record below, so changing one
            // here needs the same change there.
            obj.set("status", "C");
            obj.set("enable", "1");
            obj.set("session_status", "active");  // 设置会话状态为 active
            // 当前D阶段: 默认D0
            obj.set("current_d_phase", "D0");

            // findAll and findSearchSession filter on creator against the current user, so a
            // session is listed only for the user who was current when it was created.
            Long userId = RequestContext.get().getCurrUserId();
            obj.set("creator", userId);
            obj.set("modifier", userId);

            // One Date instance feeds all three timestamps, so a fresh session has equal create,
            // modify and last-message times.
            Date now = new Date();
            obj.set("createtime", now);
            obj.set("modifytime", now);
            obj.set("lastmessagetime", now);

            // The save comes before the record is built; if it throws, no record is returned.
            SaveServiceHelper.save(new DynamicObject[]{obj});

            logger.info("Session created: id={}, chatSessionId={}, creator={}, capabilityId={}, capabilityType={}",
                    id, chatSessionId, userId, capabilityId, capabilityType);

            // Built from the local values and not reloaded, so masterid, the MAAS fields and the
            // license type stay unset here, whereas a later read fills them from the stored row.
            SessionRecord record = new SessionRecord();
            record.setId(id);
            record.setNumber(chatSessionId);
            record.setName(defaultTitle);  // 使用生成的标题
            record.setChatSessionId(chatSessionId);
            record.setCapabilityId(capabilityId);
            record.setCapabilityType(capabilityType);
            record.setStatus("C");
            record.setEnable("1");
            record.setSessionStatus("active");  // 设置会话状态
            record.setCurrentDPhase("D0");  // 当前D阶段: 默认D0
            record.setCreator(userId);
            record.setModifier(userId);
            record.setCreateTime(now);
            record.setModifyTime(now);
            record.setLastMessageTime(now);

            return record;

        } catch (Exception e) {
            logger.error("Failed to create session: chatSessionId={}", chatSessionId, e);
            throw new RuntimeException("Failed to create session", e);
        }
    }

    /**
     * 根据 chatSessionId 查询会话
     *
     * @param chatSessionId AI 会话 ID
     * @return 会话记录
     */
    public Optional<SessionRecord> findByChatSessionId(String chatSessionId) {
        try {
            QFilter filter = new QFilter("chatsessionid", "=", chatSessionId);
            // Reads through the same field list as every other query; when no row matches, obj is
            // null and the Optional below is empty.
            DynamicObject obj = QueryServiceHelper.queryOne(
                    "pqt_new8d_session",
                    buildSelectFields(),
                    new QFilter[]{filter}
            );

            return Optional.ofNullable(obj)
                    .map(this::convertToSessionRecord);

        } catch (Exception e) {
            logger.error("Failed to find session by chatSessionId: {}", chatSessionId, e);
            // A query failure also gives an empty Optional; getOrCreate runs its own lookup so
            // that such a failure does not lead to a new session.
            return Optional.empty();
        }
    }

    /**
     * 根据 ID 查询会话
     *
     * @param id 会话记录 ID
     * @return 会话记录
     */
    public Optional<SessionRecord> findById(Long id) {
        try {
            QFilter filter = new QFilter("id", "=", id);
            // Looks up by the generated record id, which is a different value from chatSessionId.
            DynamicObject obj = QueryServiceHelper.queryOne(
                    "pqt_new8d_session",
                    buildSelectFields(),
                    new QFilter[]{filter}
            );

            return Optional.ofNullable(obj)
                    .map(this::convertToSessionRecord);

        } catch (Exception e) {
            logger.error("Failed to find session by id: {}", id, e);
            return Optional.empty();
        }
    }

    /**
     * 更新会话的最后消息时间
     *
     * @param sessionId 会话记录 ID
     */
    public void updateLastMessageTime(Long sessionId) {
        try {
            // Loads the full row by record id; an unknown id is skipped without a warning, unlike
            // closeSession and the other status updaters.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                Date now = new Date();
                // lastmessagetime is the sort key of findAll and findSearchSession, so this moves
                // the session to the top of those lists.
                obj.set("lastmessagetime", now);
                obj.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.debug("Updated last message time: sessionId={}", sessionId);
            }
        } catch (Exception e) {
            // Errors are only logged; callers get no signal that the time was not saved.
            logger.error("Failed to update last message time: sessionId={}", sessionId, e);
        }
    }

    /**
     * 关闭会话（更新会话状态为 closed）
     *
     * @param sessionId 会话记录 ID
     */
    public void closeSession(Long sessionId) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                Date now = new Date();
                // Only session_status changes; status and enable keep their create values, and the
                // findAll queries do not filter on session_status, so closed sessions are still
                // listed.
                obj.set("session_status", "closed");
                obj.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.info("Session closed: sessionId={}", sessionId);
            } else {
                logger.warn("Session not found for closing: sessionId={}", sessionId);
            }
        } catch (Exception e) {
            logger.error("Failed to close session: sessionId={}", sessionId, e);
        }
    }

    /**
     * 恢复会话（更新会话状态为 active）
     *
     * @param sessionId 会话记录 ID
     */
    public void reopenSession(Long sessionId) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                Date now = new Date();
                // The reverse of closeSession; reopening a session that is already active only
                // refreshes modifytime.
                obj.set("session_status", "active");
                obj.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.info("Session reopened: sessionId={}", sessionId);
            } else {
                logger.warn("Session not found for reopening: sessionId={}", sessionId);
            }
        } catch (Exception e) {
            logger.error("Failed to reopen session: sessionId={}", sessionId, e);
        }
    }

    /**
     * 更新会话标题
     *
     * @param sessionId 会话记录 ID
     * @param title     新标题
     */
    public void updateTitle(Long sessionId, String title) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                Date now = new Date();
                // The title is stored as given; null or empty titles are not checked.
                obj.set("name", title);
                obj.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.info("Session title updated: sessionId={}, title={}", sessionId, title);
            } else {
                logger.warn("Session not found for updating title: sessionId={}", sessionId);
            }
        } catch (Exception e) {
            logger.error("Failed to update session title: sessionId={}, title={}", sessionId, title, e);
        }
    }

    /**
     * 更新会话当前D阶段
     *
     * @param sessionId 会话记录 ID
     * @param dPhase    当前D阶段
     */
    public void updateCurrentDPhase(Long sessionId, String dPhase) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                Date now = new Date();
                // dPhase is not checked against D0 to D8 here; any string passed is saved.
                obj.set("current_d_phase", dPhase);
                obj.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.info("Session currentDPhase updated: sessionId={}, dPhase={}", sessionId, dPhase);
            } else {
                logger.warn("Session not found for updating currentDPhase: sessionId={}", sessionId);
            }
        } catch (Exception e) {
            logger.error("Failed to update session currentDPhase: sessionId={}, dPhase={}", sessionId, dPhase, e);
        }
    }

    /**
     * 获取或创建会话（带能力 id 和类型）
     * 如果会话不存在，则创建新会话并存储能力 id 和类型
     * @param chatSessionId AI 问答会话 ID
     * @param capabilityId 能力 id
     * @param capabilityType 能力类型
     * @return 会话记录
     */
    public SessionRecord getOrCreate(String chatSessionId, String capabilityId, String capabilityType) {
        // capabilityId and capabilityType are used only when a new session is created; an existing
        // session keeps its stored values even if these differ.
        // A query failure propagates here instead of being treated as a missing session.
        DynamicObject obj = QueryServiceHelper.queryOne(
                "pqt_new8d_session",
                buildSelectFields(),
                new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)}
        );
        return obj != null ? convertToSessionRecord(obj) : create(chatSessionId, capabilityId, capabilityType);
    }

    /**
     * 查询当前用户创建的所有 8D 会话
     * 
     * @return 会话记录列表
     */
    public List<SessionRecord> findAll() {
        List<SessionRecord> result = new ArrayList<>();
        try {
            // 根据当前用户 creator 查询
            QFilter qFilter = new QFilter("creator", "=", UserServiceHelper.getCurrentUserId());
            // Only the current user's sessions, most recent activity first; the paginated overload
            // below applies no creator filter.
            DynamicObjectCollection objects = QueryServiceHelper.query(
                    "pqt_new8d_session",
                    buildSelectFields(),
                    new QFilter[] { qFilter },
                    "lastmessagetime DESC"
            );

            // A null collection counts as no rows; if an exception is thrown midway, the rows
            // already converted are still returned, so the list may be partial.
            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToSessionRecord(obj));
                }
            }

            logger.debug("Found {} sessions", result.size());

        } catch (Exception e) {
            logger.error("Failed to find all sessions", e);
        }
        return result;
    }

    /**
     * 查询所有 8D 会话（支持分页）
     * 
     * @param page 页码（从0开始）
     * @param size 每页大小
     * @return 会话记录列表
     */
    public List<SessionRecord> findAll(int page, int size) {
        List<SessionRecord> result = new ArrayList<>();
        try {
            // Loads sessions of all users with no filter; page is zero-based and the offset is
            // page times size, e.g. page 2 with size 20 starts at row 40 and returns up to 20
            // rows.
            DynamicObject[] objects = BusinessDataServiceHelper.load(
                    "pqt_new8d_session",
                    buildSelectFields(),
                    new QFilter[0],
                    "lastmessagetime DESC",
                    page * size,
                    size
            );

            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToSessionRecord(obj));
                }
            }

            logger.debug("Found {} sessions (page={}, size={})", result.size(), page, size);

        } catch (Exception e) {
            logger.error("Failed to find sessions: page={}, size={}", page, size, e);
        }
        return result;
    }

    /**
     * 按名称关键词查询当前用户的 8D 会话
     * 
     * @param requestData 请求数据（包含 searchKey）
     * @return 会话记录列表
     */
    public List<SessionRecord> findSearchSession(JSONObject requestData) {
        List<SessionRecord> result = new ArrayList<>();
        try {
            // 根据当前用户 creator 查询
            QFilter qFilter = new QFilter("creator", "=", UserServiceHelper.getCurrentUserId());
            
            // 根据搜索关键词过滤
            String searchKey = requestData != null ? requestData.getString("searchKey") : null;
            // The key is trimmed and wrapped as a contains match, e.g. "  pump " becomes "%pump%";
            // a null body, a missing key or a blank key leaves only the creator filter.
            if (searchKey != null && !searchKey.trim().isEmpty()) {
                QFilter nameFilter = new QFilter("name", "like", "%" + searchKey.trim() + "%");
                qFilter.and(nameFilter);
            }

            // Same field list and ordering as findAll, so the results differ only by the optional
            // name filter.
            DynamicObjectCollection objects = QueryServiceHelper.query(
                    "pqt_new8d_session",
                    buildSelectFields(),
                    new QFilter[] { qFilter },
                    "lastmessagetime DESC"
            );

            if (objects != null) {
                for (DynamicObject obj : objects) {
                    result.add(convertToSessionRecord(obj));
                }
            }

            logger.debug("Found {} sessions with searchKey={}", result.size(), searchKey);

        } catch (Exception e) {
            logger.error("Failed to search sessions", e);
        }
        return result;
    }

    /**
     * 统计 8D 会话总数
     * 
     * @return 会话总数
     */
    public long count() {
        try {
            QFilter[] qFilters = new QFilter[0];
            // Counts session rows of all users, unlike findAll; try-with-resources closes the
            // DataSet on both normal and failing paths.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "countSessions",
                    "pqt_new8d_session",
                    "id",
                    qFilters,
                    null
            )) {
                return dataSet != null ? dataSet.count("id", false) : 0;
            }
        } catch (Exception e) {
            logger.error("Failed to count sessions", e);
            // A failure returns 0, so callers cannot tell an error from an empty table.
            return 0;
        }
    }

    /**
     * 构建查询字段列表
     */
    private String buildSelectFields() {
        // The queries return only these columns, so every field read in convertToSessionRecord
        // must be listed here; a new field needs adding in both places.
        return String.join(",",
                "id",
                "number",
                "name",
                "status",
                "enable",
                "session_status",
                "creator",
                "modifier",
                "createtime",
                "modifytime",
                "masterid",
                "chatsessionid",
                "lastmessagetime",
                "capabilityid",
                "capabilitytype",
                "maas_api_key",
                "maas_scene_session_id",
                "license_type",
                "current_d_phase"
        );
    }

    /**
     * 转换数据库对象为会话记录
     */
    private SessionRecord convertToSessionRecord(DynamicObject obj) {
        // Copies each column into the record one to one; only maas_api_key is transformed, because
        // it is stored encrypted and handed out decrypted.
        SessionRecord record = new SessionRecord();
        record.setId(obj.getLong("id"));
        record.setNumber(obj.getString("number"));
        record.setName(obj.getString("name"));
        record.setStatus(obj.getString("status"));
        record.setEnable(obj.getString("enable"));
        record.setSessionStatus(obj.getString("session_status"));
        record.setCreator(obj.getLong("creator"));
        record.setModifier(obj.getLong("modifier"));
        record.setCreateTime(obj.getDate("createtime"));
        record.setModifyTime(obj.getDate("modifytime"));
        record.setMasterId(obj.getLong("masterid"));
        record.setChatSessionId(obj.getString("chatsessionid"));
        record.setLastMessageTime(obj.getDate("lastmessagetime"));
        record.setCapabilityId(obj.getString("capabilityid"));
        record.setCapabilityType(obj.getString("capabilitytype"));
        
        // MAAS 相关字段（从数据库读取）
        String encryptedKey = obj.getString("maas_api_key");
        // A null or empty stored key leaves the record's key unset; if decryption throws, the
        // error is logged and the remaining fields are still filled.
        if (encryptedKey != null && !encryptedKey.isEmpty()) {
            try {
                record.setMaasApiKey(EncryptUtils.decrypt(encryptedKey));
            } catch (Exception e) {
                logger.error("Failed to decrypt MAAS API Key for session: {}", record.getId(), e);
            }
        }
        record.setMaasSceneSessionId(obj.getString("maas_scene_session_id"));
        record.setLicenseType(obj.getString("license_type"));
        record.setCurrentDPhase(obj.getString("current_d_phase"));

        return record;
    }

    /**
     * 更新 MAAS 相关信息
     *
     * @param sessionId         会话记录 ID
     * @param plainApiKey       MAAS API Key（明文，将自动加密存储）
     * @param sceneSessionId    MAAS 场景会话 ID
     */
    public void updateMaasInfo(Long sessionId, String plainApiKey, String sceneSessionId) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                // Each value overwrites the stored one only when it is non-empty, so passing null
                // keeps the existing key or scene id; this method cannot clear them.
                if (plainApiKey != null && !plainApiKey.isEmpty()) {
                    // Encrypted before storing, matching the decryption in convertToSessionRecord.
                    String encrypted = EncryptUtils.encrypt(plainApiKey);
                    obj.set("maas_api_key", encrypted);
                }
                if (sceneSessionId != null && !sceneSessionId.isEmpty()) {
                    obj.set("maas_scene_session_id", sceneSessionId);
                }
                // modifytime is refreshed and the row saved even when both values were empty.
                obj.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{obj});
                // The log records only whether each value was given, never the key itself.
                logger.info("Updated MAAS info for session: sessionId={}, hasApiKey={}, hasSceneSessionId={}", 
                    sessionId, plainApiKey != null && !plainApiKey.isEmpty(), 
                    sceneSessionId != null && !sceneSessionId.isEmpty());
            }
        } catch (Exception e) {
            logger.error("Failed to update MAAS info: sessionId={}", sessionId, e);
        }
    }

    /**
     * 更新授权类型
     *
     * @param sessionId   会话记录 ID
     * @param licenseType 授权类型
     */
    public void updateLicenseType(Long sessionId, String licenseType) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    sessionId,
                    "pqt_new8d_session"
            );
            if (obj != null) {
                // licenseType is saved as given, including null; an unknown id is skipped without
                // any log entry.
                obj.set("license_type", licenseType);
                obj.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{obj});
                logger.info("Updated licenseType for session: sessionId={}, licenseType={}", sessionId, licenseType);
            }
        } catch (Exception e) {
            logger.error("Failed to update licenseType: sessionId={}", sessionId, e);
        }
    }
}
