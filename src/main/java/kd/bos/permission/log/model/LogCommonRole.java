package kd.bos.permission.log.model;

/**
 * 业务角色所含的一个通用角色（日志信息）
 */
public class LogCommonRole {

    private final String roleId;

    private final String enable;

    /**
     * @param roleId 通用角色id
     * @param enable 是否启用，"1" 为启用
     */
    public LogCommonRole(String roleId, String enable) {
        this.roleId = roleId;
        this.enable = enable;
    }

    /**
     * 通用角色id
     */
    public String getRoleId() {
        return roleId;
    }

    /**
     * 是否启用，"1" 为启用
     */
    public String getEnable() {
        return enable;
    }
}
