/*
 * Query criteria for users freely added to admin groups, reusing all six filters of
 * GetAdmGrpUserReq. The one-argument constructor filters by group id only. It passes null for the
 * other five so they do not restrict the query.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/**
 * 管理员组自由指定的用户（perm_admingroupadduser）的查询条件
 */
public class GetAdmGrpOrgAddUserReq extends GetAdmGrpUserReq {

    public GetAdmGrpOrgAddUserReq() {
    }

    /**
     * 按管理员组id查
     */
    public GetAdmGrpOrgAddUserReq(Set<Long> adminGroupIdSet) {
        super(null, adminGroupIdSet, null, null, null, null);
    }

    public GetAdmGrpOrgAddUserReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<Long> userIdSet, Set<String> userNumSet, Set<String> uniqueStrSet) {
        super(mainIdSet, adminGroupIdSet, adminGroupNumSet, userIdSet, userNumSet, uniqueStrSet);
    }
}
