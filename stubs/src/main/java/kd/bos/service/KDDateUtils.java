// Stand-in for the host platform's kd.bos.service.KDDateUtils: the current time and date-time parsing.
package kd.bos.service;

import java.text.ParseException;
import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }

    /** Parses yyyy-MM-dd HH:mm:ss; null or blank gives null. */
    public static Date parseDateTime(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return KDDateFormatUtils.getDateTimeFormat().parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date-time (yyyy-MM-dd HH:mm:ss): " + s, e);
        }
    }
}
