// Stand-in for the host platform's kd.bos.service.KDDateFormatUtils: the platform's date-time format.
package kd.bos.service;

import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    /** A fresh yyyy-MM-dd HH:mm:ss format (the one KDDateUtils.parseDateTime reads back). */
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
