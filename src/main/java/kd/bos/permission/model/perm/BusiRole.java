/*
 * Mutable bean for a business role: its own descriptive fields, the codes of the common roles it
 * groups, its granted and disabled function permissions, and its organization scope. Equality and
 * hashing use only id. In a hash set, two roles with the same id collapse into one, and a role
 * whose id changes after insertion can no longer be found.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;
import java.util.Set;

/**
 * 业务角色：一组通用角色的集合
 */
public class BusiRole {

    private Long id;

    private String number;

    private String name;

    private String type;

    private String remark;

    private String groupId;

    /**
     * Holds common role codes, not ids; the setter keeps the caller's set itself.
     */
    private Set<String> comRoleSet;

    /**
     * Granted and disabled permissions live in two separate PermItem sets.
     */
    private Set<PermItem> bizrolePermSet;

    private Set<PermItem> disPermSet;

    private Set<Dim> dimSet;

    /**
     * 业务角色id
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
     * 适用用户类型（用户类型id，以 "," 分隔）
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 描述
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 分组，迁移时为 "编码|名称"
     */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 所含通用角色的编码
     */
    public Set<String> getComRoleSet() {
        return comRoleSet;
    }

    public void setComRoleSet(Set<String> comRoleSet) {
        this.comRoleSet = comRoleSet;
    }

    /**
     * 授予的功能权限
     */
    public Set<PermItem> getBizrolePermSet() {
        return bizrolePermSet;
    }

    public void setBizrolePermSet(Set<PermItem> bizrolePermSet) {
        this.bizrolePermSet = bizrolePermSet;
    }

    /**
     * 禁用的功能权限
     */
    public Set<PermItem> getDisPermSet() {
        return disPermSet;
    }

    public void setDisPermSet(Set<PermItem> disPermSet) {
        this.disPermSet = disPermSet;
    }

    /**
     * 组织范围
     */
    public Set<Dim> getDimSet() {
        return dimSet;
    }

    public void setDimSet(Set<Dim> dimSet) {
        this.dimSet = dimSet;
    }

    @Override
    public boolean equals(Object o) {
        // Two roles whose ids are both null compare equal, so unsaved roles collapse in a set;
        // instanceof also accepts subclasses.
        return this == o || (o instanceof BusiRole && Objects.equals(id, ((BusiRole) o).id));
    }

    @Override
    public int hashCode() {
        // Hashes id alone, consistent with equals, and gives 0 for a null id.
        return Objects.hashCode(id);
    }
}
