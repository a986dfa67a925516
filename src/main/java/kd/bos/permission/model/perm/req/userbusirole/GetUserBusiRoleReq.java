/*
 * Immutable set of filters for looking up user–business-role links; every filter is fixed in the
 * constructor and exposed only through getters. Users may be matched by id or by number, and
 * business roles by id or by number. returnType chooses how the results are keyed.
 */
package kd.bos.permission.model.perm.req.userbusirole;

import java.util.Set;

/**
 * 人员与业务角色关联关系的查询条件；条件为空时不限
 */
public class GetUserBusiRoleReq {

    private Integer returnType;

    private Set<String> mainIdSet;

    private Set<Long> userIdSet;

    private Set<String> userNumberSet;

    private Set<String> busiRoleIdSet;

    private Set<String> busiRoleNumberSet;

    /**
     * The sets are kept by reference, not copied, so later changes the caller makes to them show
     * through the getters.
     */
    public GetUserBusiRoleReq(Integer returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumberSet,
            Set<String> busiRoleIdSet, Set<String> busiRoleNumberSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumberSet = userNumberSet;
        this.busiRoleIdSet = busiRoleIdSet;
        this.busiRoleNumberSet = busiRoleNumberSet;
    }

    /**
     * 结果的键：1 为 用户id|业务角色id，2 为关联关系id
     */
    public Integer getReturnType() {
        return returnType;
    }

    /**
     * 关联关系id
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
     * 用户工号
     */
    public Set<String> getUserNumberSet() {
        return userNumberSet;
    }

    /**
     * 业务角色id
     */
    public Set<String> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    /**
     * 业务角色编码
     */
    public Set<String> getBusiRoleNumberSet() {
        return busiRoleNumberSet;
    }
}
