// Stand-in for the host platform: the file service over a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 文件服务工厂。文件根目录取系统属性 file.root，默认在 java.io.tmpdir 下。
 */
public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                return Files.newInputStream(resolve(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * The file behind a URL: an existing local path as it is, otherwise the URL under the file root.
     */
    public static Path resolve(String url) {
        Path local = Paths.get(url);
        if (Files.isRegularFile(local)) {
            return local;
        }
        String root = System.getProperty("file.root", Paths.get(System.getProperty("java.io.tmpdir"), "permission-files").toString());
        return Paths.get(root, url);
    }
}
