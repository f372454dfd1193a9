/*
 * Answers the getHistory event by parsing sessionId as a long and loading that session's message
 * records from DatabaseMessagePersistence. A non-empty list is returned directly as the result. An
 * unparsable id and an empty or null list both fall through to a single localized "session not
 * found" error map.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.model.MessageRecord;
import kd.qmc.pqt.new8d.persistence.DatabaseMessagePersistence;
import kd.qmc.pqt.new8d.repository.SessionRepository;

public class GetHistoryHandler implements EventHandler {

    private final SessionRepository sessionRepository;
    private final DatabaseMessagePersistence databaseMessagePersistence;

    public GetHistoryHandler() {
        this.sessionRepository = new SessionRepository();
        this.databaseMessagePersistence = new DatabaseMessagePersistence();
    }


    @Override
    public String getEventName() {
        return "getHistory";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        String sessionId = requestData.getString("sessionId");
        Long id;
        try {
            // Long.parseLong throws NumberFormatException for a null, empty or non-numeric id.
            // That exception is swallowed, so the request ends in the not-found error.
            id = Long.parseLong(sessionId);
            List<MessageRecord> messages = databaseMessagePersistence.findMessageList(id);
            // A session that exists but has no messages gets the same error response as an unknown
            // one.
            if (messages != null && !messages.isEmpty()) {
                return ResponseResultHelper.buildResult(ResultActionType.getHistory.name(), messages);
            }
        } catch (NumberFormatException e) {
            //ignore
        }
        Map<String, Object> err = new HashMap<>(2);
        // The raw sessionId string, which may be null, is passed into the localized message
        // template as its %s argument.
        err.put("error", ResManager.loadKDString("会话不存在: %s", "GetHistoryHandler_0", "qmc-pqt-8dcore", sessionId));
        return ResponseResultHelper.buildResult(ResultActionType.getHistory.name(), err);
    }
}
