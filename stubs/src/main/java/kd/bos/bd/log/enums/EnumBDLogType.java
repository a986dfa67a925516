// Stand-in for the host platform: the types of business-data logs.
package kd.bos.bd.log.enums;

/**
 * 基础资料日志类型。
 */
public enum EnumBDLogType {

    PERM("perm");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
