/*
 * Extends PermItem with an entry id and the role's id, number and name, all plain settable
 * strings. It replaces PermItem's equality with its own four-value key.
 */
package kd.bos.permission.model.perm.comrole;

import java.util.Objects;

import kd.bos.permission.model.perm.PermItem;

/**
 * 通用角色的一条功能权限：角色在某应用某实体上的某权限项。
 * 两条功能权限的角色、应用、实体与权限项都相同即相等（不论分录id），修改前后的比较以此为准。
 */
public class ComRoleFuncPerm extends PermItem {

    private String entryId;

    private String roleId;

    private String roleNumber;

    private String roleName;

    /**
     * 分录id
     */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * 通用角色id
     */
    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 通用角色编码
     */
    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    /**
     * 通用角色名称
     */
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, unlike PermItem's getClass check, so instances of a subclass can
        // compare equal to this class.
        if (!(o instanceof ComRoleFuncPerm)) {
            return false;
        }
        ComRoleFuncPerm other = (ComRoleFuncPerm) o;
        // The key leaves out the app number, item number, item name, role number and role name.
        // Two permissions that differ only in those labels therefore still match.
        return Objects.equals(roleId, other.roleId) && Objects.equals(getAppId(), other.getAppId())
                && Objects.equals(getEntityNumber(), other.getEntityNumber())
                && Objects.equals(getPermItemId(), other.getPermItemId());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values as equals.
        return Objects.hash(roleId, getAppId(), getEntityNumber(), getPermItemId());
    }
}
