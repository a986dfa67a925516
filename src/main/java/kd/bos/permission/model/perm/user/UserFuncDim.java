/*
 * Mutable function-permission entry for a user on a dimension, serialized with fastjson.
 * WriteClassName writes the class name into each serialized object so that import can rebuild the
 * right type. The no-arg constructor and the number setters serve the migration form, which
 * carries app, permission item and dimension as numbers. The eight-argument constructor fills the
 * id form for new grants. Equality spans all eleven fields, so an id-form entry and a number-form
 * entry for the same permission are unequal.
 */
package kd.bos.permission.model.perm.user;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 用户在某维度上的一项功能权限（应用、业务对象、权限项）。迁移文件中以编码表示，并带类型标记以便导入时还原；
 * 导入新增的权限项以 id 表示，用于权限日志。
 */
@JSONType(serialzeFeatures = SerializerFeature.WriteClassName)
public class UserFuncDim {

    private Long userId;

    private String appId;

    private String appNumber;

    private String entityNumber;

    private String permItemId;

    private String permItemNumber;

    private String dimType;

    private Long dimId;

    private String dimNumber;

    private Boolean includeSub;

    private String busiFrom;

    /**
     * The no-arg constructor lets fastjson create an instance before it sets the fields.
     */
    public UserFuncDim() {
    }

    /**
     * 新增的功能权限
     *
     * @param userId     用户id
     * @param appId      应用id
     * @param entity     业务对象编码
     * @param permItemId 权限项id
     * @param ctrlType   权限控制类型编码
     * @param dimId      维度对象id
     * @param includeSub 是否包含下级
     * @param busiFrom   业务来源
     */
    public UserFuncDim(Long userId, String appId, String entity, String permItemId, String ctrlType, Long dimId,
                       Boolean includeSub, String busiFrom) {
        // appNumber, permItemNumber and dimNumber stay null on this path.
        this.userId = userId;
        this.appId = appId;
        this.entityNumber = entity;
        this.permItemId = permItemId;
        this.dimType = ctrlType;
        this.dimId = dimId;
        this.includeSub = includeSub;
        this.busiFrom = busiFrom;
    }

    /**
     * Returns a Boolean, which can be null when the constructor was given null. The setter takes a
     * primitive, so a value set through it is never null.
     */
    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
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

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    /**
     * Covers every field. Calling any setter on an entry already held in a hash set changes its
     * hash, and the set can then no longer find it.
     */
    private List<Object> values() {
        return Arrays.asList(userId, appId, appNumber, entityNumber, permItemId, permItemNumber, dimType, dimId,
            dimNumber, includeSub, busiFrom);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserFuncDim && values().equals(((UserFuncDim) o).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
