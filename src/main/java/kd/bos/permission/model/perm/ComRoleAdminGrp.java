/*
 * Mutable bean naming an admin group by code, together with whether that group may modify the
 * role; equality and hashing cover both fields.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 通用角色分配的管理员组，迁移时按编码传递
 */
public class ComRoleAdminGrp {

    private String adminGroupNumber;

    private boolean modifiable;

    /**
     * 管理员组编码
     */
    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    /**
     * 该管理员组能否修改角色
     */
    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleAdminGrp)) {
            return false;
        }
        ComRoleAdminGrp that = (ComRoleAdminGrp) o;
        // Both fields count, so ("G1", true) and ("G1", false) are distinct entries in a set.
        return modifiable == that.modifiable && Objects.equals(adminGroupNumber, that.adminGroupNumber);
    }

    @Override
    public int hashCode() {
        // Hashed on both fields to match equals; changing either one after insertion into a hash
        // set hides the entry.
        return Objects.hash(adminGroupNumber, modifiable);
    }
}
