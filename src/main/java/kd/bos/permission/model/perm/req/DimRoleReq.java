/*
 * Carries one role and dimension pair: the role id, dimension object id, include-sub flag,
 * validity window and a source description. Every field is a reference type with no default, so
 * each reads null until set. Nothing here checks that startTime comes before endTime.
 */
package kd.bos.permission.model.perm.req;

import java.util.Date;

/**
 * 用户分配中的一条角色与隔离维度
 */
public class DimRoleReq {

    private String roleId;

    private Long dimId;

    /**
     * Boxed Boolean with three states: true, false, or null when never set.
     */
    private Boolean includeSub;

    private Date startTime;

    private Date endTime;

    private String fromTypeDesc;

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
     * 隔离维度对象id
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
    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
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
     * 来源说明
     */
    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
