/*
 * Request for the users an admin may access under one permission control type, optionally narrowed
 * by user ids or numbers. The four constructor fields are final. mustQueryAll is the only
 * non-final field, and the constructor does not set it.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * 请求：管理员可访问的用户
 */
public class GetHasPermUserReq {

    private final String extIdentity;

    private final Long adminUserId;

    private final Set<Long> userIdSet;

    private final Set<String> userNumSet;

    /**
     * A primitive boolean, so it holds false unless something assigns it.
     */
    private boolean mustQueryAll;

    /**
     * @param extIdentity 权限控制类型标识（实体标识）
     * @param adminUserId 管理员id
     * @param userIdSet   只在这些用户id中查找，为空则不限
     * @param userNumSet  只在这些用户编码中查找，为空则不限
     */
    public GetHasPermUserReq(String extIdentity, Long adminUserId, Set<Long> userIdSet, Set<String> userNumSet) {
        this.extIdentity = extIdentity;
        this.adminUserId = adminUserId;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
    }

    public String getExtIdentity() {
        return extIdentity;
    }

    public Long getAdminUserId() {
        return adminUserId;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    /**
     * 管理员可管理全部用户时，是否仍要查出这些用户；默认否
     */
    public boolean isMustQueryAll() {
        return mustQueryAll;
    }
}
