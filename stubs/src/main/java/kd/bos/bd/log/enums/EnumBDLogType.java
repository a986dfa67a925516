// Stand-in for the host platform: the kinds of business-data log.
package kd.bos.bd.log.enums;

/**
 * 业务数据日志类型。
 */
public enum EnumBDLogType {

    /** 权限日志 */
    PERM("perm");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
