/*
 * Holds one parsed row of a user business role import: the source line number, user number,
 * business role number, validity window and operation type. Each value is set on its own, and
 * nothing here checks that startTime comes before endTime or that any value is present.
 */
package kd.bos.permission.model.perm.imp;

import java.util.Date;

import kd.bos.permission.enums.OperationTypeEnum;

/**
 * 人员业务角色引入模板的一行
 */
public class UserBusiRoleImportBean {

    /**
     * Primitive int, so it reads 0, not null, until set.
     */
    private int lineNum;

    private String userNumber;

    private String busiRoleNum;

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
     * 用户工号
     */
    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    /**
     * 业务角色编码
     */
    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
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
