// Stand-in for the host platform's kd.bos.util.StringUtils: null-safe string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getEmpty() {
        return "";
    }

    /** Null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
