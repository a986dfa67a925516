/*
 * Works out an administrator's scope from perm_useradmingroup membership rows. Each scope method
 * first asks isTopAdmin whether any of the user's groups is at level 1. If so, it returns a result
 * flagged as all, with an empty list. Otherwise getChargeOrgIds gathers the org ids from the org
 * entries of all the user's groups, and the user scope selects the bos_user users whose department
 * entry lies in those orgs.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限服务：管理员的管控范围。管理员所在的管理员组（perm_useradmingroup）决定其可管理的组织（管理员组的组织分录）
 * 及用户（部门在这些组织中的用户）；顶级（级次为 1）管理员组的管理员可管理全部。
 */
public abstract class AbstractPermissionServiceImpl {

    /**
     * 顶级管理员组的级次
     */
    public static final long TOP_ADMIN_GROUP_LEVEL = 1L;

    /**
     * 管理员可管理的组织
     *
     * @param adminUserId 管理员id
     */
    public HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId) {
        // A true flag with an empty list means every org, so callers must read the flag before the
        // list.
        if (isTopAdmin(adminUserId)) {
            return new HasPermOrgResult(true, new ArrayList<>(0));
        }
        return new HasPermOrgResult(false, new ArrayList<>(getChargeOrgIds(adminUserId)));
    }

    /**
     * 管理员可管理的用户
     *
     * @param adminUserId  管理员id
     * @param mustQueryAll 可管理全部用户时是否要列出；全部用户时不列出id，调用方按全部处理
     */
    public UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        if (isTopAdmin(adminUserId)) {
            return new UserScopeResult(true, new ArrayList<>(0));
        }
        List<Long> userIds = new ArrayList<>(16);
        // A user qualifies when any of its department entries is one of the orgs. For example,
        // orgs {10, 20} take in a user whose entry dpt is 20.
        QFilter dptFilter = new QFilter("entryentity.dpt", "in", getChargeOrgIds(adminUserId));
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", dptFilter.toArray())) {
            userIds.add(user.getLong("id"));
        }
        return new UserScopeResult(false, userIds);
    }

    /**
     * 用户是否为管理员（属于某个管理员组）
     */
    public boolean isAdminUser(long userId) {
        // Any membership row counts here, whatever the level of the group.
        return QueryServiceHelper.exists("perm_useradmingroup", new QFilter("user", "=", userId).toArray());
    }

    /**
     * 用户是否为顶级管理员组的管理员
     */
    public boolean isTopAdmin(Long userId) {
        // Both conditions apply to one membership row, so this is true as soon as any one of the
        // user's groups has level 1.
        return QueryServiceHelper.exists("perm_useradmingroup",
            new QFilter("user", "=", userId).and("usergroup.level", "=", TOP_ADMIN_GROUP_LEVEL).toArray());
    }

    /**
     * 是否启用了旧版管理员（权限参数 enableoldadmin），结果缓存在 CacheMrg 的对应分区
     */
    public boolean hasEnableOldAdmin() {
        // The parameter lookup runs only when the cache lacks this key; later calls get the stored
        // value.
        return (Boolean) CacheMrg.getCache(CacheMrg.HAS_ENABLE_OLD_ADMIN).computeIfAbsent(CacheMrg.HAS_ENABLE_OLD_ADMIN,
            key -> PermCommonUtil.isParamEnabled("enableoldadmin"));
    }

    private Set<Long> getChargeOrgIds(Long adminUserId) {
        // LinkedHashSet drops orgs shared by several groups but keeps first-seen order. For
        // example, groups with orgs [10, 20] and [20, 30] give [10, 20, 30].
        Set<Long> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("perm_useradmingroup", "usergroup.orgentry.org",
            new QFilter("user", "=", adminUserId).toArray())) {
            long orgId = row.getLong("usergroup.orgentry.org");
            // An id of 0 is taken as no org and is left out of the scope.
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
