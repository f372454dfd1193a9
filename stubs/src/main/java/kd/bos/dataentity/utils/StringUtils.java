// Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils: null-safe text helpers.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(String a, String b) {
        return a != null && b != null && a.toLowerCase(Locale.ROOT).contains(b.toLowerCase(Locale.ROOT));
    }

    public static boolean endsWithIgnoreCase(String a, String b) {
        return a != null && b != null && a.length() >= b.length()
                && a.regionMatches(true, a.length() - b.length(), b, 0, b.length());
    }

    /** Splits s at any of the separator characters, dropping empty tokens; null gives null. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (sep.indexOf(c) < 0) {
                token.append(c);
            } else if (token.length() > 0) {
                parts.add(token.toString());
                token.setLength(0);
            }
        }
        if (token.length() > 0) {
            parts.add(token.toString());
        }
        return parts.toArray(new String[0]);
    }

    /** The parts joined with sep (null parts as empty text). */
    public static String join(String sep, Collection<?> parts) {
        if (parts == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first && sep != null) {
                out.append(sep);
            }
            out.append(part == null ? "" : part);
            first = false;
        }
        return out.toString();
    }
}
