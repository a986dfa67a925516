// Stand-in for the host platform: a cache region shared across sessions.
package kd.bos.cache;

/**
 * 无会话分布式缓存。
 */
public interface DistributeSessionlessCache {

    /**
     * 向键对应的集合加入值。
     *
     * @param timeout 有效秒数
     */
    void addToSet(String key, String[] values, int timeout);
}
