/*
 * Mutable bean for a common role. It holds codes for its app, group and creating admin group,
 * system and enabled flags, the admin groups it is assigned to, and its function, field, data rule
 * and property data rule permissions. Equality and hashing use only id, so sets of ComRole dedupe
 * by id and all null ids match one another. Every collection field starts null, and each setter
 * keeps the caller's set.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;
import java.util.Set;

/**
 * 通用角色
 */
public class ComRole {

    /**
     * A String id, unlike BusiRole's Long id.
     */
    private String id;

    private String number;

    private String name;

    private String bizDomainId;

    private String type;

    /**
     * Holds the group's code and name joined by "|", not an id.
     */
    private String groupId;

    private String remark;

    /**
     * Primitive flags default to false, so a role that was never marked is neither system nor
     * enabled.
     */
    private boolean system;

    private boolean enable;

    private String createAdminGrp;

    private String useScope;

    private String dimTypeId;

    /**
     * ComRoleAdminGrp equality covers both the code and the modifiable flag, so the same group can
     * appear twice with different flags.
     */
    private Set<ComRoleAdminGrp> comRoleAdminGrpSet;

    private Set<PermItem> funcPermSet;

    private Set<FieldPerm> fieldPermSet;

    /**
     * Row-level and property-level data rules are kept in separate sets.
     */
    private Set<NewDrPerm> newDrPermSet;

    private Set<NewDrPrPerm> newDrPrPermSet;

    /**
     * 角色id
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 编码
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 所属应用编码
     */
    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    /**
     * 适用用户类型id，逗号分隔
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 角色分组：编码|名称
     */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 备注
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 是否系统预置
     */
    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * 是否启用
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 创建角色的管理员组编码
     */
    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    /**
     * 使用范围
     */
    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    /**
     * 权限控制类型编码
     */
    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    /**
     * 分配的管理员组
     */
    public Set<ComRoleAdminGrp> getComRoleAdminGrpSet() {
        return comRoleAdminGrpSet;
    }

    public void setComRoleAdminGrpSet(Set<ComRoleAdminGrp> comRoleAdminGrpSet) {
        this.comRoleAdminGrpSet = comRoleAdminGrpSet;
    }

    /**
     * 功能权限
     */
    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }

    /**
     * 字段权限：字段规则，以及只有字段名（方案编码）的字段权限方案
     */
    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }

    /**
     * 数据规则
     */
    public Set<NewDrPerm> getNewDrPermSet() {
        return newDrPermSet;
    }

    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) {
        this.newDrPermSet = newDrPermSet;
    }

    /**
     * 属性的数据规则
     */
    public Set<NewDrPrPerm> getNewDrPrPermSet() {
        return newDrPrPermSet;
    }

    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) {
        this.newDrPrPermSet = newDrPrPermSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRole)) {
            return false;
        }
        ComRole that = (ComRole) o;
        // Only id decides, so two roles with different codes but the same id are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps id in a one-element array, giving 31 + id.hashCode(), and 31 for a
        // null id; this stays consistent with equals.
        return Objects.hash(id);
    }
}
