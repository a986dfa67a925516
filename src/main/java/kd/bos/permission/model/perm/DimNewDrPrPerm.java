/*
 * Mutable bean for one property-level data permission of a user on a dimension, all as strings:
 * app, business object, property key, propEntNum, data rule name, include-subordinates flag,
 * dimension type and dimension code. fastjson's WriteClassName feature writes the class name into
 * the JSON so that parsing restores this type. No equals or hashCode is defined, so instances
 * compare by identity.
 */
package kd.bos.permission.model.perm;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 用户在某维度上的一条属性数据权限（应用、业务对象、属性及数据规则），以编码表示；迁移文件中带类型标记以便导入时还原。
 */
@JSONType(serialzeFeatures = SerializerFeature.WriteClassName)
public class DimNewDrPrPerm {

    private String appNumber;

    private String entityNumber;

    /**
     * propKey and propEntNum set this type apart from DimNewDrPerm, which has a permission item in
     * their place.
     */
    private String propKey;

    private String propEntNum;

    private String dataRuleName;

    /**
     * Kept as a string, as in DimNewDrPerm, rather than a Boolean.
     */
    private String includesuborg;

    private String dimType;

    private String dimNumber;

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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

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
}
