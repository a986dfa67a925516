/*
 * Mutable bean describing one data rule plan. It holds the app and business object codes, a
 * number, a name, a description, an enabled flag and the filter condition itself. The flags start
 * false and the other fields null until set.
 */
package kd.bos.permission.model;

import kd.bos.entity.filter.FilterCondition;

/**
 * 数据规则方案，迁移时按编码传递：appId 为应用编码，entityNum 为业务对象编码。
 */
public class DataRuleInfo {

    /**
     * Defaults to false, so a plan that is never marked reads as non-detail.
     */
    private boolean detail;

    /**
     * Holds the app's code rather than its id.
     */
    private String appId;

    private String entityNum;

    private String number;

    private String strName;

    private String description;

    private boolean enable;

    /**
     * The filter condition that expresses the rule; it is null until set.
     */
    private FilterCondition rule;

    /**
     * 是否明细规则（只迁移明细规则）
     */
    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public FilterCondition getRule() {
        return rule;
    }

    public void setRule(FilterCondition rule) {
        this.rule = rule;
    }
}
