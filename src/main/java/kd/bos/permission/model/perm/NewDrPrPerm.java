/*
 * Describes one data rule a role holds on a property of an app's entity. The property is given by
 * its key and by the entity number it refers to, alongside the app id and number and the rule's id
 * and name. Equality and hashing cover all seven fields, so the same rule recorded with and
 * without its number fields counts as two entries.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 角色在某应用、实体的属性上的数据规则
 */
public class NewDrPrPerm {

    private String appId;

    private String entityNumber;

    private String propKey;

    /**
     * Boxed Long, so it reads null until set.
     */
    private Long dataRuleId;

    private String appNumber;

    private String propEntNum;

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
     * 属性标识
     */
    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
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
     * 属性引用的实体编码
     */
    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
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
        if (!(o instanceof NewDrPrPerm)) {
            return false;
        }
        NewDrPrPerm that = (NewDrPrPerm) o;
        // Objects.equals makes a null field match only another null. For example, the same propKey
        // with two different propEntNum values gives two distinct entries.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(propKey, that.propKey)
                && Objects.equals(dataRuleId, that.dataRuleId)
                && Objects.equals(appNumber, that.appNumber)
                && Objects.equals(propEntNum, that.propEntNum)
                && Objects.equals(dataRuleName, that.dataRuleName);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals. A field added to one method must be added to the
        // other.
        return Objects.hash(appId, entityNumber, propKey, dataRuleId, appNumber, propEntNum, dataRuleName);
    }
}
