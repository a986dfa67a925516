/*
 * Holds one parsed row of a user group common role import. The row gives the line number, user
 * group number and role number, the control type and dimension type numbers, the dimension object
 * number and include-sub flag, the validity window and the operation type. Values are set one by
 * one, and nothing here checks them against each other, such as dimType against dimTypeBig or
 * startTime before endTime. There is no equals or hashCode, so rows compare by identity.
 */
package kd.bos.permission.model.perm.imp;

import java.util.Date;

import kd.bos.permission.enums.OperationTypeEnum;

/**
 * 用户组通用角色引入模板的一行
 */
public class UsrGrpComRoleImportBean {

    /**
     * Primitive int, so it reads 0 until set.
     */
    private int lineNum;

    private String usrGrpNumber;

    private String roleNum;

    private String dimTypeBig;

    private String dimType;

    private String dimNum;

    /**
     * Boxed Boolean, so it has three states: true, false, or null when never set. Callers must
     * handle null.
     */
    private Boolean includeSub;

    private Date startTime;

    private Date endTime;

    private OperationTypeEnum operationTypeEnum;

    /**
     * 行号
     */
    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    /**
     * 用户组编码
     */
    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    /**
     * 通用角色编码
     */
    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    /**
     * 权限控制类型编码
     */
    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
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
     * 权限控制对象编码
     */
    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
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
     * 操作类型
     */
    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }
}
