/*
 * Adds no fields to GetAdmGrpUserReq. Both constructors forward to it, and the empty one leaves
 * every filter null.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/**
 * 管理员组的管理员（perm_useradmingroup）的查询条件
 */
public class GetUserAdmGrpReq extends GetAdmGrpUserReq {

    public GetUserAdmGrpReq() {
    }

    public GetUserAdmGrpReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<Long> userIdSet, Set<String> userNumSet, Set<String> uniqueStrSet) {
        super(mainIdSet, adminGroupIdSet, adminGroupNumSet, userIdSet, userNumSet, uniqueStrSet);
    }
}
