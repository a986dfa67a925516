/*
 * Keeps every named cache partition in one static ConcurrentHashMap and creates a partition on its
 * first request. clearAllCache empties every partition except the old-admin one, which only
 * clearHasEnableOldAdmin empties. Partitions are emptied, not removed, so maps handed out earlier
 * stay registered.
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限缓存管理：权限模块的缓存都登记在这里，按类型分区。
 */
public class CacheMrg {

    /**
     * 是否启用旧版管理员的缓存分区
     */
    public static final String HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin";

    /**
     * Partition type mapped to that partition's concurrent map.
     */
    private static final Map<String, Map<Object, Object>> CACHES = new ConcurrentHashMap<>();

    /**
     * 取某类缓存，没有时新建
     *
     * @param type 缓存类型
     * @return 该类缓存
     */
    public static Map<Object, Object> getCache(String type) {
        return CACHES.computeIfAbsent(type, key -> new ConcurrentHashMap<>());
    }

    /**
     * 清空所有权限缓存；是否启用旧版管理员的缓存由 clearHasEnableOldAdmin 清空
     */
    public static void clearAllCache() {
        CACHES.forEach((type, cache) -> {
            // Skips the old-admin partition, so a full clear leaves its entries in place.
            if (!HAS_ENABLE_OLD_ADMIN.equals(type)) {
                cache.clear();
            }
        });
    }

    /**
     * 清空是否启用旧版管理员的缓存
     */
    public static void clearHasEnableOldAdmin() {
        getCache(HAS_ENABLE_OLD_ADMIN).clear();
    }
}
