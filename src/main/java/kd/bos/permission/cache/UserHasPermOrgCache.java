/*
 * Removes the given user ids' entries from the userLoginOrgs partition of CacheMrg, creating the
 * partition if absent. Other users' entries stay, and ids with no entry are ignored.
 */
package kd.bos.permission.cache;

import java.util.Collection;
import java.util.Map;

/**
 * 用户有权限的组织缓存
 */
public class UserHasPermOrgCache {

    /**
     * 用户可登录组织的缓存分区，键为用户id
     */
    public static final String USER_LOGIN_ORGS = "userLoginOrgs";

    /**
     * 清除这些用户可登录组织的缓存
     *
     * @param userIds 用户id
     */
    public static void clearUserLoginOrgs(Collection<Long> userIds) {
        Map<Object, Object> cache = CacheMrg.getCache(USER_LOGIN_ORGS);
        userIds.forEach(cache::remove);
    }
}
