// Stand-in for the host platform: temporary files reachable by URL.
package kd.bos.cache;

import java.io.InputStream;

/**
 * 临时文件缓存。
 */
public interface TempFileCache {

    /**
     * 保存文件，返回可由附件文件服务打开的 URL。
     *
     * @param timeout 有效秒数
     */
    String saveAsUrl(String name, InputStream in, int timeout);
}
