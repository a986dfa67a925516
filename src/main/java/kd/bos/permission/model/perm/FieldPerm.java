/*
 * Holds one field-level permission as plain strings: the field, its control mode, a permission
 * number, and the app and entity numbers it belongs to. Setters apply no checks. Equality and
 * hashing cover all five values, so two instances are equal only when every string matches, nulls
 * included.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 字段权限：一个字段及其控制方式，迁移时按编码传递。
 */
public class FieldPerm {

    private String fieldName;

    private String controlMode;

    private String fieldPermNumber;

    private String appNumber;

    private String entityNumber;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getFieldPermNumber() {
        return fieldPermNumber;
    }

    public void setFieldPermNumber(String fieldPermNumber) {
        this.fieldPermNumber = fieldPermNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldPerm)) {
            return false;
        }
        FieldPerm that = (FieldPerm) o;
        // Objects.equals treats two nulls as equal, so two half-filled instances with the same
        // gaps are equal. The instanceof test rejects null and lets a subclass instance equal a
        // FieldPerm.
        return Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode)
                && Objects.equals(fieldPermNumber, that.fieldPermNumber) && Objects.equals(appNumber, that.appNumber)
                && Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, which keeps HashSet and HashMap lookups
        // consistent. A field added to one method must be added to the other.
        return Objects.hash(fieldName, controlMode, fieldPermNumber, appNumber, entityNumber);
    }
}
