/*
 * Mutable result filled through setters. It holds a flag for whether an admin group has all users
 * of its departments, plus the set of freely assigned users.
 */
package kd.bos.permission.model.perm.resp.admin;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;

/**
 * 管理员组对自由指定用户的权限：是否拥有所属部门的全部用户，以及自由指定的用户
 */
public class AdmGrpHasPermResp {

    /**
     * Defaults to false when it is never set.
     */
    private boolean hasAllOrgAddUser;

    /**
     * Stays null until setOrgAddUserSet is called.
     */
    private Set<AdmGrpOrgAddUser> orgAddUserSet;

    /**
     * 是否拥有全部用户
     */
    public boolean isHasAllOrgAddUser() {
        return hasAllOrgAddUser;
    }

    public void setHasAllOrgAddUser(boolean hasAllOrgAddUser) {
        this.hasAllOrgAddUser = hasAllOrgAddUser;
    }

    /**
     * 自由指定的用户
     */
    public Set<AdmGrpOrgAddUser> getOrgAddUserSet() {
        return orgAddUserSet;
    }

    public void setOrgAddUserSet(Set<AdmGrpOrgAddUser> orgAddUserSet) {
        this.orgAddUserSet = orgAddUserSet;
    }
}
