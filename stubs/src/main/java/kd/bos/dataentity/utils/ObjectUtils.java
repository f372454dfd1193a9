// Stand-in for the host platform's kd.bos.dataentity.utils.ObjectUtils: emptiness check for any value.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null and for an empty text, collection, map or array. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence s) {
            return s.length() == 0;
        }
        if (obj instanceof Collection<?> c) {
            return c.isEmpty();
        }
        if (obj instanceof Map<?, ?> m) {
            return m.isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
