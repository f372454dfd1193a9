// Stand-in for the host platform's kd.bos.dataentity.utils.Uuid8: short random ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    private Uuid8() {
    }

    /** 8 random alphanumeric characters. */
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
