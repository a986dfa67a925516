/*
 * Role-centred assignment request: one role and one dimension type, with lists of
 * user-and-dimension entries to add and to remove. The two lists are separate, and either may be
 * left null.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;

/**
 * 以角色为中心的分配：给角色增加、删除用户与隔离维度
 */
public class RoleAssignUserDimReq {

    private String roleId;

    /**
     * Applies to every entry in both lists, so one request covers a single dimension type.
     */
    private String dimType;

    private List<UserDimReq> addList;

    private List<UserDimReq> delList;

    /**
     * 角色id
     */
    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 隔离维度类型（维度实体编码）
     */
    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    /**
     * 要增加的分配
     */
    public List<UserDimReq> getAddList() {
        return addList;
    }

    public void setAddList(List<UserDimReq> addList) {
        this.addList = addList;
    }

    /**
     * 要删除的分配
     */
    public List<UserDimReq> getDelList() {
        return delList;
    }

    public void setDelList(List<UserDimReq> delList) {
        this.delList = delList;
    }
}
