/*
 * Immutable answer to which users an admin may access. hasAllUser covers the unrestricted case,
 * and userSet lists specific users. The set holds one entry per user id because PermUser equality
 * uses only the id.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.Set;

import kd.bos.permission.model.perm.user.PermUser;

/**
 * 响应：管理员可访问的用户
 */
public class GetHasPermUserResp {

    private final boolean hasAllUser;

    private final Set<PermUser> userSet;

    public GetHasPermUserResp(boolean hasAllUser, Set<PermUser> userSet) {
        this.hasAllUser = hasAllUser;
        this.userSet = userSet;
    }

    /**
     * 是否可管理全部用户
     */
    public boolean isHasAllUser() {
        return hasAllUser;
    }

    /**
     * 有权的用户
     */
    public Set<PermUser> getUserSet() {
        return userSet;
    }
}
