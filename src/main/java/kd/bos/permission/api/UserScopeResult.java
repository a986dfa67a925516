/*
 * Pairs a flag for "may manage every user" with the manageable user ids. The list is documented as
 * empty when allUser is true, so test isAllUser first.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 管理员可管理的用户
 */
public class UserScopeResult {

    private final boolean allUser;

    private final List<Long> userIDs;

    /**
     * @param allUser 是否可管理全部用户
     * @param userIDs 可管理的用户id；全部用户时为空
     */
    public UserScopeResult(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    /**
     * 是否可管理全部用户
     */
    public boolean isAllUser() {
        return allUser;
    }

    /**
     * 可管理的用户id
     */
    public List<Long> getUserIDs() {
        return userIDs;
    }
}
