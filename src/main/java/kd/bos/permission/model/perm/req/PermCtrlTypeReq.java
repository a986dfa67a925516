/*
 * Query criteria for permission control types. The constructor takes all five values at once and
 * only getters follow, so changing any condition means building a new object. The sets are stored
 * as passed.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/**
 * 权限控制类型查询条件；条件为空时不限
 */
public class PermCtrlTypeReq {

    private Set<String> idSet;

    private Set<String> numberSet;

    private Set<String> nameSet;

    private Set<String> entityTypeSet;

    /**
     * Passed through as a plain string; this class does not check the sort expression.
     */
    private String orderBy;

    public PermCtrlTypeReq(Set<String> idSet, Set<String> numberSet, Set<String> nameSet, Set<String> entityTypeSet,
            String orderBy) {
        this.idSet = idSet;
        this.numberSet = numberSet;
        this.nameSet = nameSet;
        this.entityTypeSet = entityTypeSet;
        this.orderBy = orderBy;
    }

    /**
     * id
     */
    public Set<String> getIdSet() {
        return idSet;
    }

    /**
     * 编码
     */
    public Set<String> getNumberSet() {
        return numberSet;
    }

    /**
     * 名称
     */
    public Set<String> getNameSet() {
        return nameSet;
    }

    /**
     * 维度实体编码
     */
    public Set<String> getEntityTypeSet() {
        return entityTypeSet;
    }

    /**
     * 排序
     */
    public String getOrderBy() {
        return orderBy;
    }
}
