/*
 * Mutable bean for a position to create or update. In the id fields, 0 stands for new or
 * unspecified, and a nullable Boolean lets an unset main-position flag be told apart from false.
 */
package kd.bos.permission.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 岗位：ID（0为新增）、所属部门、上级岗位、编码、名称、是否主岗、备注及是否可用。
 */
public class Position {

    /**
     * A primitive long, so an id that was never set reads as 0, which marks a new position.
     */
    private long id;

    private long dptId;

    private long superiorPositionId;

    /**
     * A primitive boolean, so it reads as false, not usable, unless set.
     */
    private boolean enable;

    private String number;

    /**
     * Name and remarks are held as ILocaleString rather than plain String.
     */
    private ILocaleString name;

    /**
     * Boxed so that null can mean "leave the stored flag unchanged", while true and false are real
     * values.
     */
    private Boolean mainPosition;

    private ILocaleString remarks;

    /**
     * 岗位ID，0表示新增
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * 所属部门ID，0表示未指定
     */
    public long getDptId() {
        return dptId;
    }

    public void setDptId(long dptId) {
        this.dptId = dptId;
    }

    /**
     * 上级岗位ID，0表示未指定
     */
    public long getSuperiorPositionId() {
        return superiorPositionId;
    }

    public void setSuperiorPositionId(long superiorPositionId) {
        this.superiorPositionId = superiorPositionId;
    }

    /**
     * 是否可用
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    /**
     * 是否主岗，null表示不修改
     */
    public Boolean isMainPosition() {
        return mainPosition;
    }

    public void setMainPosition(Boolean mainPosition) {
        this.mainPosition = mainPosition;
    }

    public ILocaleString getRemarks() {
        return remarks;
    }

    public void setRemarks(ILocaleString remarks) {
        this.remarks = remarks;
    }
}
