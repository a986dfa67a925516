/*
 * Immutable user-group key that wraps only its id. equals and hashCode both use userGroupId alone,
 * so a hash set of UsrGrp keeps one entry per id, null included.
 */
package kd.bos.permission.model.perm.usrgrp;

import java.util.Objects;

/**
 * 用户组
 */
public class UsrGrp {

    private final Long userGroupId;

    public UsrGrp(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    /**
     * 用户组id
     */
    public Long getUserGroupId() {
        return userGroupId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsrGrp && Objects.equals(userGroupId, ((UsrGrp) o).userGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userGroupId);
    }
}
