// Stand-in for the host platform's kd.bos.servicehelper.inte.InteServiceHelper: users' date-format preferences, in memory.
package kd.bos.servicehelper.inte;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InteServiceHelper {

    private static final Map<Long, String> DATE_FORMATS = new ConcurrentHashMap<>();

    /** The user's date pattern, or null when the user has none. */
    public static String getDateFormat(long userId) {
        return DATE_FORMATS.get(userId);
    }

    /** Stand-in only: sets (or with null, clears) a user's date pattern. */
    public static void setDateFormat(long userId, String pattern) {
        if (pattern == null) {
            DATE_FORMATS.remove(userId);
        } else {
            DATE_FORMATS.put(userId, pattern);
        }
    }
}
