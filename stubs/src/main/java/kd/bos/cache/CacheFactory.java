// Stand-in for the host platform: caches held in this process, and temp files in the file root.
package kd.bos.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 缓存工厂。
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, key -> {
            Map<String, Set<String>> sets = new ConcurrentHashMap<>();
            // This stub ignores timeout, so sets never expire, unlike the platform's cache, where
            // entries last only that many seconds.
            return (setKey, values, timeout) ->
                sets.computeIfAbsent(setKey, k -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(values));
        });
    }

    /**
     * 临时文件保存在文件根目录的 tempfile 下，附件文件服务按同一 URL 读取。
     */
    public TempFileCache getTempFileCache() {
        return (name, in, timeout) -> {
            String url = "/tempfile/" + UUID.randomUUID() + "/" + name;
            Path path = FileServiceFactory.resolve(url);
            try {
                Files.createDirectories(path.getParent());
                Files.copy(in, path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        };
    }
}
