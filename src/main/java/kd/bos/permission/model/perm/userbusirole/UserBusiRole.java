/*
 * Mutable bean for one user–business-role link, filled through setters. It carries both ids and
 * numbers, the numbers being used when links are migrated. It also holds start and end times that
 * bound validity, and a description of the source.
 */
package kd.bos.permission.model.perm.userbusirole;

import java.util.Date;

/**
 * 一条人员与业务角色的关联关系
 */
public class UserBusiRole {

    /**
     * The link id is a String, while userId is a Long.
     */
    private String id;

    private Long userId;

    private String busiRoleId;

    /**
     * Dates are stored and returned by reference, so mutating a returned Date changes this bean.
     */
    private Date startTime;

    private Date endTime;

    private String fromTypeDesc;

    /**
     * Nothing here ties the number fields to the id fields, so the caller must fill each pair
     * consistently.
     */
    private String userNumber;

    private String busiRoleNumber;

    /**
     * 关联关系id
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
     * 业务角色id
     */
    public String getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(String busiRoleId) {
        this.busiRoleId = busiRoleId;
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

    /**
     * 用户编码（迁移时按编码传递）
     */
    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    /**
     * 业务角色编码（迁移时按编码传递）
     */
    public String getBusiRoleNumber() {
        return busiRoleNumber;
    }

    public void setBusiRoleNumber(String busiRoleNumber) {
        this.busiRoleNumber = busiRoleNumber;
    }
}
