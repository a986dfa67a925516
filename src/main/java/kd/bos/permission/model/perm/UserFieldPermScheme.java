/*
 * Records one assignment of a field permission scheme to a user on a dimension. The number fields
 * are set through setters after the no-arg constructor, and the eight-argument constructor fills
 * the ids. fpsId, userId, appId, dimId and busiFrom have no getters or setters, so the constructor
 * is the only way to set them. Equality and hashing both go through one list of all eleven fields.
 */
package kd.bos.permission.model.perm;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 用户在某维度上分配的字段权限方案。迁移文件中以编码表示，并带类型标记以便导入时还原；导入新增的分配以 id 表示，用于权限日志。
 */
@JSONType(serialzeFeatures = SerializerFeature.WriteClassName)
public class UserFieldPermScheme {

    private String number;

    private Long fpsId;

    private Long userId;

    private String appId;

    private String appNumber;

    private String entityNumber;

    private String dimType;

    private Long dimId;

    private String dimNumber;

    private String includeSub;

    private String busiFrom;

    public UserFieldPermScheme() {
    }

    /**
     * 新增的字段权限方案分配
     *
     * @param appId      应用id
     * @param entity     业务对象编码
     * @param fpsId      字段权限方案id
     * @param userId     用户id
     * @param dimEntity  维度业务对象编码
     * @param dimId      维度对象id
     * @param includeSub 是否包含下级（"1"/"0"）
     * @param busiFrom   业务来源
     */
    public UserFieldPermScheme(String appId, String entity, Long fpsId, Long userId, String dimEntity, Long dimId,
                               String includeSub, String busiFrom) {
        // This constructor leaves number, appNumber and dimNumber null. dimEntity is stored in
        // dimType and entity in entityNumber.
        this.appId = appId;
        this.entityNumber = entity;
        this.fpsId = fpsId;
        this.userId = userId;
        this.dimType = dimEntity;
        this.dimId = dimId;
        this.includeSub = includeSub;
        this.busiFrom = busiFrom;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    /**
     * Lists all eleven fields in a fixed order. Arrays.asList accepts null elements, so equals and
     * hashCode also work on partly filled instances.
     */
    private List<Object> values() {
        return Arrays.asList(number, fpsId, userId, appId, appNumber, entityNumber, dimType, dimId, dimNumber,
            includeSub, busiFrom);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof returns false for null. List.equals compares element by element, so two
        // assignments built from the same eight constructor arguments are equal.
        return o instanceof UserFieldPermScheme && values().equals(((UserFieldPermScheme) o).values());
    }

    @Override
    public int hashCode() {
        // List.hashCode over the same values keeps hashing consistent with equals.
        return values().hashCode();
    }
}
