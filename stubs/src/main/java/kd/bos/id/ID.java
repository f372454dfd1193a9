// Stand-in for the host platform's kd.bos.id.ID: unique, increasing, positive ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    // Starts from the clock (in microseconds' range) so ids stay far above hand-written seed ids and below 2^53.
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }
}
