package kd.bos.permission.cache.helper;

/**
 * 应用信息
 */
public class MetaAppInfo {

    private final String id;

    public MetaAppInfo(String id) {
        this.id = id;
    }

    /**
     * 应用id
     */
    public String getId() {
        return id;
    }
}
