/*
 * Carries one field permission scheme: its number, name, flags, the entity and app it applies to,
 * and the list of field permissions it contains. Every flag is a String, not a boolean. The class
 * defines no equals or hashCode, so two schemes are equal only when they are the same object, and
 * collections of schemes compare by identity.
 */
package kd.bos.permission.model.perm;

import java.util.List;

/**
 * 字段权限方案，迁移时按编码传递；业务对象与应用以编码表示。
 */
public class FieldPermScheme {

    private String number;

    private String name;

    private String fieldFrom;

    private String controlFieldType;

    private String controlMode;

    /**
     * Kept as a String in the same way as sensitive. No value range is checked here, so callers
     * decide which strings count as enabled.
     */
    private String enable;

    private String desc;

    private String system;

    /**
     * "1"：敏感字段方案；"0"：否
     */
    private String sensitive;

    private String entityNumber;

    private String appNumber;

    /**
     * The setter stores the list reference as given and the getter returns that same reference, so
     * no copy is made. Changes the caller makes to the list show up in this scheme. The field is
     * null until set.
     */
    private List<FieldPerm> fieldPermList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldFrom() {
        return fieldFrom;
    }

    public void setFieldFrom(String fieldFrom) {
        this.fieldFrom = fieldFrom;
    }

    public String getControlFieldType() {
        return controlFieldType;
    }

    public void setControlFieldType(String controlFieldType) {
        this.controlFieldType = controlFieldType;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getSensitive() {
        return sensitive;
    }

    public void setSensitive(String sensitive) {
        this.sensitive = sensitive;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public List<FieldPerm> getFieldPermList() {
        return fieldPermList;
    }

    public void setFieldPermList(List<FieldPerm> fieldPermList) {
        this.fieldPermList = fieldPermList;
    }
}
