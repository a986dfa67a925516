/*
 * Holds, in two final fields set only by the constructor, whether the user has permission on every
 * dimension object or only on the listed ids. The list is documented as empty in the all case, so
 * callers should test hasAllDimObjPerm first.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 用户在某实体某权限项上有权的维度对象
 */
public class HasPermDimObjResult {

    private final boolean allDimObjPerm;

    private final List<Long> hasPermDimObjs;

    /**
     * @param allDimObjPerm  是否有全部维度对象的权限
     * @param hasPermDimObjs 有权的维度对象id；全部时为空
     */
    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    /**
     * 是否有全部维度对象的权限
     */
    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    /**
     * 有权的维度对象id
     */
    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
