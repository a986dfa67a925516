/*
 * User-centred counterpart of RoleAssignUserDimReq: one user and one dimension type, with lists of
 * role-and-dimension entries to add and to remove. Either list may be left null; the class only
 * holds the data.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;

/**
 * 以用户为中心的分配：给用户增加、删除角色与隔离维度
 */
public class UserAssignDimRoleReq {

    /**
     * A boxed Long, so an unset user id is null rather than 0.
     */
    private Long userId;

    /**
     * Shared by every entry in both lists.
     */
    private String dimType;

    private List<DimRoleReq> addList;

    private List<DimRoleReq> delList;

    /**
     * 用户id
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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
    public List<DimRoleReq> getAddList() {
        return addList;
    }

    public void setAddList(List<DimRoleReq> addList) {
        this.addList = addList;
    }

    /**
     * 要删除的分配
     */
    public List<DimRoleReq> getDelList() {
        return delList;
    }

    public void setDelList(List<DimRoleReq> delList) {
        this.delList = delList;
    }
}
