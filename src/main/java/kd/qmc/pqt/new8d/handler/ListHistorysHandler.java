/*
 * Answers the listHistorys event with the session records that SessionRepository finds for the
 * request's search criteria. fillCreatorNames first sets creator names in place with one bos_user
 * query. Each record is then converted to JSON, with its time fields re-formatted for the current
 * user. The response holds the list and a total equal to the list size.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.core.util.DateUtils;
import kd.qmc.pqt.new8d.model.SessionRecord;
import kd.qmc.pqt.new8d.repository.SessionRepository;

public class ListHistorysHandler implements EventHandler {

    private final SessionRepository sessionRepository;

    public ListHistorysHandler() {
        this.sessionRepository = new SessionRepository();
    }

    @Override
    public String getEventName() {
        return "listHistorys";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        // The whole request JSON is handed to the repository, which applies the search criteria
        // itself.
        List<SessionRecord> sessions = sessionRepository.findSearchSession(requestData);

        // 填充创建人姓名
        fillCreatorNames(sessions);

        // The current user id is read once and reused, so every time field in the list is
        // formatted for the same user.
        long userId = UserServiceHelper.getCurrentUserId();
        List<JSONObject> sessionList = sessions.stream()
                .map(s -> {
                    // fastjson converts the record with its own field serialization. The three
                    // time fields below are then overwritten with display strings, and null times
                    // are left as converted.
                    JSONObject json = (JSONObject) JSONObject.toJSON(s);
                    if (s.getCreateTime() != null) {
                        json.put("createTime", DateUtils.formatShow(s.getCreateTime(), userId));
                    }
                    if (s.getModifyTime() != null) {
                        json.put("modifyTime", DateUtils.formatShow(s.getModifyTime(), userId));
                    }
                    if (s.getLastMessageTime() != null) {
                        json.put("lastMessageTime", DateUtils.formatShow(s.getLastMessageTime(), userId));
                    }
                    return json;
                })
                .collect(Collectors.toList());

        Map<String, Object> data = new HashMap<>(4);
        data.put("list", sessionList);
        // total is the size of this returned list, not a count of all matching sessions beyond
        // what the repository returned.
        data.put("total", sessionList.size());
        return ResponseResultHelper.buildResult(ResultActionType.listHistorys.name(), data);
    }

    /**
     * 批量填充创建人姓名
     */
    private void fillCreatorNames(List<SessionRecord> sessions) {
        // Null or empty input returns at once, so no user query runs.
        if (sessions == null || sessions.isEmpty()) {
            return;
        }

        // Any failure while loading names is swallowed. Sessions then keep whatever creatorName
        // they had, and the list is still returned.
        try {
            // 收集所有创建人ID
            Set<Long> creatorIds = sessions.stream()
                    .map(SessionRecord::getCreator)
                    .filter(Objects::nonNull)
                    .filter(id -> id > 0L)
                    .collect(Collectors.toSet());

            // Null creators and ids of 0 or below are dropped first. When none remain, the user
            // table is not queried.
            if (creatorIds.isEmpty()) {
                return;
            }

            // 查询用户信息
            Map<Long, String> userNameMap = new HashMap<>();
            // One IN query over the distinct creator ids loads all names together, rather than one
            // query per session.
            QFilter filter = new QFilter("id", "in", creatorIds);
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{filter});

            if (users != null) {
                for (DynamicObject user : users) {
                    userNameMap.put(user.getLong("id"), user.getString("name"));
                }
            }

            // 设置创建人姓名
            sessions.forEach(s -> {
                // A creator id that is missing from bos_user gets a null creatorName, because the
                // map lookup returns null.
                if (s.getCreator() != null) {
                    s.setCreatorName(userNameMap.get(s.getCreator()));
                }
            });
        } catch (Exception e) {
            // 填充失败不影响主流程
        }
    }
}
