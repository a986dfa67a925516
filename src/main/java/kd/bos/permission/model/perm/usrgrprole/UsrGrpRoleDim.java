/*
 * Mutable bean for one user-group role assignment within an isolation dimension, filled through
 * setters. It has a flag for including subordinate dimension objects and a validity window from
 * startTime to endTime.
 */
package kd.bos.permission.model.perm.usrgrprole;

import java.util.Date;

/**
 * 一条用户组角色分配：用户组在隔离维度下的通用角色
 */
public class UsrGrpRoleDim {

    private String id;

    private Long userGroupId;

    private String roleId;

    private String dimType;

    /**
     * This is a boxed Long, so an unset dimension id stays null.
     */
    private Long dimId;

    /**
     * This is a primitive boolean, so it is false until set. Its getter is getIncludeSub rather
     * than isIncludeSub.
     */
    private boolean includeSub;

    /**
     * Dates are stored and returned by reference, so mutating a returned Date changes this bean.
     */
    private Date startTime;

    private Date endTime;

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 用户组id
     */
    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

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
     * 隔离维度类型
     */
    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    /**
     * 隔离维度id
     */
    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * 是否包含下级
     */
    public boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    /**
     * 生效时间
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * 失效时间
     */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
