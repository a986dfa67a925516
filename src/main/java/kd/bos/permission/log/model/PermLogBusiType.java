/*
 * Immutable wrapper for one permission-log business type code, the value written into a log row's
 * busi_type.
 */
package kd.bos.permission.log.model;

/**
 * 权限日志的业务类型
 */
public class PermLogBusiType {

    private final String busiType;

    public PermLogBusiType(String busiType) {
        this.busiType = busiType;
    }

    /**
     * 业务类型编码，记入日志的 busi_type
     */
    public String getBusiType() {
        return busiType;
    }
}
