/*
 * Answers the getCsrfTicket event with the CSRF token value that SessionManager holds for the
 * current request's global session id. Any failure becomes a success-false map with an error text
 * instead of a thrown exception.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionManager;
import kd.qmc.pqt.core.helper.ResponseResultHelper;

public class GetCsrfTicketHandler implements EventHandler {

    private static final Log logger = LogFactory.getLog(GetCsrfTicketHandler.class);

    @Override
    public String getEventName() {
        return "getCsrfTicket";
    }

    @Override
    public Map<String, Object> handle(JSONObject requestData) {
        try {
            // RequestContext.get() supplies the session of the caller, so each user receives the
            // ticket bound to their own global session.
            String csrfTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());

            Map<String, Object> result = new HashMap<>(2);
            result.put("success", true);
            result.put("ticket", csrfTicket);

            return ResponseResultHelper.buildResult("getCsrfTicket", result);
        } catch (Exception e) {
            logger.error("Failed to get CSRF ticket", e);
            Map<String, Object> errorResult = new HashMap<>(2);
            errorResult.put("success", false);
            // The exception message is appended to a fixed prefix, so a null message shows up as
            // the text "null".
            errorResult.put("error", "Failed to get CSRF ticket: " + e.getMessage());
            return ResponseResultHelper.buildResult("getCsrfTicket", errorResult);
        }
    }
}
