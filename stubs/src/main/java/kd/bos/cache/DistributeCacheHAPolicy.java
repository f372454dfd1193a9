// Stand-in for the host platform's kd.bos.cache.DistributeCacheHAPolicy: a value object the in-memory cache ignores.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean flag1;
    private final boolean flag2;

    public DistributeCacheHAPolicy(boolean flag1, boolean flag2) {
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    @Override
    public String toString() {
        return "DistributeCacheHAPolicy(" + flag1 + ", " + flag2 + ")";
    }
}
