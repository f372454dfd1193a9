// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: i18n text lookup, here always the given default text.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private ResManager() {
    }

    /** The description itself; with args, each {n} replaced by String.valueOf(args[n]), or (no {n}) %s-style as String.format. */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        Matcher m = PLACEHOLDER.matcher(description);
        if (!m.find()) {
            try {
                return String.format(description, args);
            } catch (java.util.IllegalFormatException e) {
                return description;
            }
        }
        m.reset();
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            String value = index < args.length ? String.valueOf(args[index]) : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
