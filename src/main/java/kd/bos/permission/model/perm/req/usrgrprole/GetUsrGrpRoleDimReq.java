/*
 * Immutable set of filters for looking up user-group role assignments; every filter is fixed in
 * the constructor and exposed only through getters. Besides user-group and role filters by id or
 * number, assignments can be narrowed by isolation dimension type, by dimension id, or by
 * dimension numbers grouped per type. returnType chooses how the results are keyed.
 */
package kd.bos.permission.model.perm.req.usrgrprole;

import java.util.Map;
import java.util.Set;

/**
 * 用户组角色分配查询条件；条件为空时不限
 */
public class GetUsrGrpRoleDimReq {

    private Integer returnType;

    private Set<String> mainIdSet;

    private Set<Long> usrGrpIdSet;

    private Set<String> usrGrpNumberSet;

    private Set<String> roleIdSet;

    private Set<String> roleNumberSet;

    private Set<String> dimTypeSet;

    private Set<Long> dimIdSet;

    /**
     * Keyed by dimension type, with that type's dimension numbers as the value. For example, one
     * type key can map to two numbers. This serves callers that hold numbers rather than the ids
     * in dimIdSet.
     */
    private Map<String, Set<String>> dimTypeDimNumSetMap;

    /**
     * All the sets and the map are kept by reference, not copied, so later changes by the caller
     * show through the getters.
     */
    public GetUsrGrpRoleDimReq(Integer returnType, Set<String> mainIdSet, Set<Long> usrGrpIdSet,
            Set<String> usrGrpNumberSet, Set<String> roleIdSet, Set<String> roleNumberSet, Set<String> dimTypeSet,
            Set<Long> dimIdSet, Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.usrGrpNumberSet = usrGrpNumberSet;
        this.roleIdSet = roleIdSet;
        this.roleNumberSet = roleNumberSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }

    /**
     * 结果的键：1 为 用户组id|角色id|维度类型|维度id，2 为分配id
     */
    public Integer getReturnType() {
        return returnType;
    }

    /**
     * 分配id
     */
    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    /**
     * 用户组id
     */
    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    /**
     * 用户组编码
     */
    public Set<String> getUsrGrpNumberSet() {
        return usrGrpNumberSet;
    }

    /**
     * 角色id
     */
    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    /**
     * 角色编码
     */
    public Set<String> getRoleNumberSet() {
        return roleNumberSet;
    }

    /**
     * 隔离维度类型
     */
    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    /**
     * 隔离维度id
     */
    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    /**
     * 隔离维度类型 -> 维度编码
     */
    public Map<String, Set<String>> getDimTypeDimNumSetMap() {
        return dimTypeDimNumSetMap;
    }
}
