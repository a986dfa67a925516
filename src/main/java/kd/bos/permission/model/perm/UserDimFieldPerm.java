/*
 * Carries one user field permission on a dimension: the dimension type, dimension number and
 * include-sub flag, then the app, entity, field and control mode. With WriteClassName, fastjson
 * writes the class name into the JSON output. There is no equals or hashCode, so instances compare
 * by identity.
 */
package kd.bos.permission.model.perm;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 用户在某维度上的一条字段权限（应用、业务对象、字段及其控制方式），以编码表示；迁移文件中带类型标记以便导入时还原。
 */
@JSONType(serialzeFeatures = SerializerFeature.WriteClassName)
public class UserDimFieldPerm {

    private String dimType;

    private String dimNumber;

    /**
     * Boxed Boolean, so it reads null until setIncludeSub is called.
     */
    private Boolean includeSub;

    private String appNumber;

    private String entityNumber;

    private String fieldName;

    private String controlMode;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    /**
     * Takes a primitive boolean while the getter returns a Boolean, so null cannot be set through
     * here. The field is null only while the setter has never run.
     */
    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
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
}
