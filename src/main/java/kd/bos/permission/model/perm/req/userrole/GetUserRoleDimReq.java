/*
 * Immutable set of filters for looking up user role assignments; every filter is fixed in the
 * constructor and exposed only through getters. Besides user and role filters by id or number,
 * assignments can be narrowed by isolation dimension type, by dimension id, or by dimension
 * numbers grouped per type. returnType chooses how the results are keyed.
 */
package kd.bos.permission.model.perm.req.userrole;

import java.util.Map;
import java.util.Set;

/**
 * 用户角色分配查询条件；条件为空时不限
 */
public class GetUserRoleDimReq {

    private Integer returnType;

    private Set<String> mainIdSet;

    private Set<Long> userIdSet;

    private Set<String> userNumberSet;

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
    public GetUserRoleDimReq(Integer returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumberSet,
            Set<String> roleIdSet, Set<String> roleNumberSet, Set<String> dimTypeSet, Set<Long> dimIdSet,
            Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumberSet = userNumberSet;
        this.roleIdSet = roleIdSet;
        this.roleNumberSet = roleNumberSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }

    /**
     * 结果的键：1 为 用户id|角色id|维度类型|维度id，2 为分配id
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
     * 用户id
     */
    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    /**
     * 用户编码
     */
    public Set<String> getUserNumberSet() {
        return userNumberSet;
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
