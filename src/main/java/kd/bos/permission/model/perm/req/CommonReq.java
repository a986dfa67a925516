/*
 * Holds a single settable app id string. Nothing here validates it or gives it a default, so it
 * reads null until set.
 */
package kd.bos.permission.model.perm.req;

/**
 * 权限接口请求的公共部分
 */
public class CommonReq {

    private String checkPermAppId;

    /**
     * 校验操作人权限时所在的应用id
     */
    public String getCheckPermAppId() {
        return checkPermAppId;
    }

    public void setCheckPermAppId(String checkPermAppId) {
        this.checkPermAppId = checkPermAppId;
    }
}
