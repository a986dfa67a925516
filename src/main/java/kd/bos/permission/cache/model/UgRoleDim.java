/*
 * Mutable holder for one user-group role assignment in the permission log, filled through setters.
 * It keeps the group, role, isolation dimension type and id, include-sub flag and validity period.
 * It does not override equals or hashCode, so two instances with the same values stay distinct in
 * sets.
 */
package kd.bos.permission.cache.model;

import java.util.Date;

/**
 * 用户组角色分配的变化，写入权限日志
 */
public class UgRoleDim {

    private Long usrGrpId;

    private String roleId;

    private String dimType;

    private Long dimId;

    /**
     * Kept as a string, matching PermUserRole's include-sub encoding rather than a boolean.
     */
    private String includeSub;

    /**
     * Either bound may be set to null, and nothing here checks that start precedes end.
     */
    private Date starttime;

    private Date endtime;

    /**
     * 用户组id
     */
    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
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
     * 是否包含下级："1" 或 "0"
     */
    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    /**
     * 生效时间
     */
    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    /**
     * 失效时间
     */
    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }
}
