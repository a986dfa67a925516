// Stand-in for the host platform: reads stored files.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * 文件服务。
 */
public interface FileService {

    /**
     * 打开文件：URL 或本地路径。
     */
    InputStream getInputStream(String url);
}
