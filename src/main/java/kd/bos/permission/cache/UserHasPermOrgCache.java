package kd.bos.permission.cache;

import java.util.Collection;

/**
 * 用户可登录组织的缓存，按用户id
 */
public class UserHasPermOrgCache {

    /**
     * 缓存类型
     */
    public static final String USER_LOGIN_ORGS = "userLoginOrgs";

    /**
     * 清除这些用户可登录组织的缓存
     *
     * @param userIds 用户id
     */
    public static void clearUserLoginOrgs(Collection<Long> userIds) {
        CacheMrg.getCache(USER_LOGIN_ORGS).keySet().removeAll(userIds);
    }
}
