/*
 * Mutable bean for one user role assignment within an isolation dimension, filled through setters.
 * It holds ids for normal use and user, role and dimension numbers for migration. It also has a
 * flag for including subordinate dimension objects and a validity window from startTime to
 * endTime.
 */
package kd.bos.permission.model.perm.userrole;

import java.util.Date;

/**
 * 一条用户角色分配：用户在隔离维度下的通用角色
 */
public class UserRoleDim {

    private String id;

    private Long userId;

    private String roleId;

    private String dimType;

    /**
     * This is a boxed Long, so an unset dimension id stays null.
     */
    private Long dimId;

    /**
     * This is a primitive boolean, so it is false until set. Its getter is named getIncludeSub
     * rather than isIncludeSub.
     */
    private boolean includeSub;

    /**
     * Dates are stored and returned by reference, so mutating a returned Date changes this bean.
     */
    private Date startTime;

    private Date endTime;

    /**
     * The number fields are independent of userId, roleId and dimId, and nothing here keeps a pair
     * consistent.
     */
    private String userNumber;

    private String roleNumber;

    private String dimNumber;

    /**
     * 分配id
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    /**
     * 用户编码（迁移）
     */
    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    /**
     * 角色编码（迁移）
     */
    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    /**
     * 隔离维度编码（迁移）
     */
    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
