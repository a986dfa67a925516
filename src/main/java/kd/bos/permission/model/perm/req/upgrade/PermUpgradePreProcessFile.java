/*
 * Immutable pair of a pre-process file's name and its raw XML text. Both values are fixed in the
 * constructor and are only read afterwards through the getters.
 */
package kd.bos.permission.model.perm.req.upgrade;

/**
 * 权限升级预处理文件：文件名与 XML 内容（格式见 PermUpgradeMetaXml）
 */
public class PermUpgradePreProcessFile {

    private final String fileName;

    private final String content;

    public PermUpgradePreProcessFile(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }
}
