/*
 * Abstract holder of the filters shared by admin-group/user link queries. GetAdmGrpOrgAddUserReq
 * and GetUserAdmGrpReq both extend it, so one set of criteria serves both. Values are fixed by the
 * constructor and only read afterwards; the no-argument constructor leaves every filter null.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/**
 * 管理员组与用户关联的查询条件：分录id、管理员组id或编码、用户id或编码，以及"管理员组id|用户id"对。
 * 为空的条件不参与查询。
 */
public abstract class GetAdmGrpUserReq {

    private Set<String> mainIdSet;

    /**
     * Group and user ids are Long, while mainIdSet and the number and pair sets hold Strings.
     */
    private Set<Long> adminGroupIdSet;

    private Set<String> adminGroupNumSet;

    private Set<Long> userIdSet;

    private Set<String> userNumSet;

    /**
     * Each string joins a group id and a user id with '|'. For example, group 123 and user 456
     * give "123|456".
     */
    private Set<String> uniqueStrSet;

    protected GetAdmGrpUserReq() {
    }

    protected GetAdmGrpUserReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<Long> userIdSet, Set<String> userNumSet, Set<String> uniqueStrSet) {
        this.mainIdSet = mainIdSet;
        this.adminGroupIdSet = adminGroupIdSet;
        this.adminGroupNumSet = adminGroupNumSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.uniqueStrSet = uniqueStrSet;
    }

    /**
     * 分录id
     */
    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    /**
     * 管理员组id
     */
    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    /**
     * 管理员组编码
     */
    public Set<String> getAdminGroupNumSet() {
        return adminGroupNumSet;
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
    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    /**
     * "管理员组id|用户id"：只要这些组与用户的对
     */
    public Set<String> getUniqueStrSet() {
        return uniqueStrSet;
    }
}
