/*
 * Carries an app's id and the id of its cloud, both fixed at construction.
 * AppHelper.getMetaAppInfo builds it from bos_devportal_bizapp.
 */
package kd.bos.permission.cache.helper;

/**
 * 应用信息
 */
public class MetaAppInfo {

    private final String id;

    private final String cloudId;

    public MetaAppInfo(String id, String cloudId) {
        this.id = id;
        this.cloudId = cloudId;
    }

    /**
     * 应用id
     */
    public String getId() {
        return id;
    }

    /**
     * 应用所属的云id
     */
    public String getCloudId() {
        return cloudId;
    }
}
