/*
 * Immutable pair of a business role id and a common role id. Equality and hashing use both ids, so
 * duplicate pairs collapse into one in hash-based collections.
 */
package kd.bos.permission.model.perm.busirole;

import java.util.Objects;

/**
 * 业务角色包含的一个通用角色
 */
public class BusiRoleComRole {

    private String busiRoleId;

    private String comRoleId;

    public BusiRoleComRole(String busiRoleId, String comRoleId) {
        this.busiRoleId = busiRoleId;
        this.comRoleId = comRoleId;
    }

    /**
     * 通用角色id
     */
    public String getComRoleId() {
        return comRoleId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. There is no same-reference shortcut, so even a
        // self-comparison goes on to compare both ids.
        if (!(o instanceof BusiRoleComRole)) {
            return false;
        }
        BusiRoleComRole other = (BusiRoleComRole) o;
        return Objects.equals(busiRoleId, other.busiRoleId) && Objects.equals(comRoleId, other.comRoleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(busiRoleId, comRoleId);
    }
}
