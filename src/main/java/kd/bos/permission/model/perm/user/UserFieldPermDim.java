/*
 * Immutable field-permission log entry. Its equals and hashCode compare all nine fields in a fixed
 * order through values(), so entries that differ in any field stay distinct in a hash set.
 */
package kd.bos.permission.model.perm.user;

import java.util.Arrays;
import java.util.List;

/**
 * 用户在某维度上新增的一条字段权限，以 id 表示，用于权限日志。
 */
public class UserFieldPermDim {

    private final Long userId;

    private final String appId;

    private final String entityNumber;

    private final String fieldKey;

    private final String controlMode;

    private final String dimType;

    /**
     * This is a primitive long, so dimId is never null and is boxed to Long inside values().
     */
    private final long dimId;

    /**
     * This is a boxed Boolean, so it can be null, and null compares unequal to false.
     */
    private final Boolean includeSub;

    private final String busiFrom;

    /**
     * @param userId      用户id
     * @param appId       应用id
     * @param entity      业务对象编码
     * @param fieldKey    字段标识
     * @param controlMode 控制方式
     * @param ctrlType    权限控制类型编码
     * @param dimId       维度对象id
     * @param includeSub  是否包含下级
     * @param busiFrom    业务来源
     */
    public UserFieldPermDim(Long userId, String appId, String entity, String fieldKey, String controlMode,
                            String ctrlType, long dimId, Boolean includeSub, String busiFrom) {
        this.userId = userId;
        this.appId = appId;
        this.entityNumber = entity;
        this.fieldKey = fieldKey;
        this.controlMode = controlMode;
        // The ctrlType argument is stored as dimType.
        this.dimType = ctrlType;
        this.dimId = dimId;
        this.includeSub = includeSub;
        this.busiFrom = busiFrom;
    }

    private List<Object> values() {
        // The field order does not affect equality, but it does fix the resulting hash value.
        return Arrays.asList(userId, appId, entityNumber, fieldKey, controlMode, dimType, dimId, includeSub, busiFrom);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserFieldPermDim && values().equals(((UserFieldPermDim) o).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
