/*
 * Pre-delete check request that holds only the extension identity, which stays null until set.
 */
package kd.bos.permission.model.perm.req.bat;

/**
 * 删除前校验请求
 */
public class PermCheckReq {

    private String extIdentity;

    /**
     * 扩展标识
     */
    public String getExtIdentity() {
        return extIdentity;
    }

    public void setExtIdentity(String extIdentity) {
        this.extIdentity = extIdentity;
    }
}
