/*
 * Mutable bean for an app's id, code and name. Entity extends it, so every Entity also carries its
 * app's fields.
 */
package kd.bos.permission.model.perm;

/**
 * 应用：id、编码与名称
 */
public class App {

    private String appId;

    private String appNumber;

    private String appName;

    /**
     * 应用id
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 应用编码
     */
    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * 应用名称
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
