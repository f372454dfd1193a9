// Stand-in for the host platform's kd.bos.cache.DistributeCacheHAPolicy: a value object the in-memory cache ignores.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean flag1, boolean flag2) {
    }
}
