// Stand-in for the host platform: availability options of a distributed cache region.
package kd.bos.cache;

/**
 * 分布式缓存高可用策略；进程内缓存不区分策略。
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean sync, boolean persistent) {
        // One process holds the cache, so there is nothing to replicate.
    }
}
