/*
 * Describes one data rule a role holds on an app, entity and permission item. It carries both ids
 * and numbers for the app and item, plus the rule's id and name. All seven fields take part in
 * equality and hashing, so an instance filled only with ids does not equal one filled with ids and
 * numbers for the same rule.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 角色在某应用、实体、权限项上的数据规则
 */
public class NewDrPerm {

    private String appId;

    private String entityNumber;

    private String permItemId;

    /**
     * Boxed Long, so it is null until set. Equality then rests on the other fields together with
     * that null.
     */
    private Long dataRuleId;

    private String appNumber;

    private String permItemNumber;

    private String dataRuleName;

    /**
     * 应用id
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 实体编码
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 权限项id
     */
    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    /**
     * 数据规则id
     */
    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    /**
     * 应用编码
     */
    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * 权限项编码
     */
    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    /**
     * 数据规则编码
     */
    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewDrPerm)) {
            return false;
        }
        NewDrPerm that = (NewDrPerm) o;
        // Compares all seven fields with Objects.equals, so a null matches only another null. For
        // example, two entries that differ only in dataRuleName, one with a name and one with
        // null, are not equal, and both stay in a HashSet.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemId, that.permItemId)
                && Objects.equals(dataRuleId, that.dataRuleId)
                && Objects.equals(appNumber, that.appNumber)
                && Objects.equals(permItemNumber, that.permItemNumber)
                && Objects.equals(dataRuleName, that.dataRuleName);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, so hashed collections stay consistent with
        // equality.
        return Objects.hash(appId, entityNumber, permItemId, dataRuleId, appNumber, permItemNumber, dataRuleName);
    }
}
