// Stand-in for the host platform's kd.bos.session.SessionManager: CSRF tokens derived from the session id.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {

    /** A token fixed for each session id; null when there is no session. */
    public static String getCSRFTokenValue(String globalSessionId) {
        if (globalSessionId == null || globalSessionId.isEmpty()) {
            return null;
        }
        return UUID.nameUUIDFromBytes(("csrf:" + globalSessionId).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }
}
