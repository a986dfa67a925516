/*
 * Immutable holder for one dimension entity number, fixed when constructed and read through
 * getEntityType.
 */
package kd.bos.permission.model.perm;

/**
 * 权限控制类型：以哪个实体作隔离维度
 */
public class PermCtrlType {

    private final String entityType;

    public PermCtrlType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * 维度实体编码
     */
    public String getEntityType() {
        return entityType;
    }
}
