/*
 * Answers, for one administrator, which common roles they may see and which they may modify. Both
 * role methods first ask the permission service implementation whether the user is a top
 * administrator, and if so they skip the database. Otherwise they read perm_admingrouprole rows
 * limited to the groups that getAdminGroupIds finds for the user. saveOrDel only gathers the user
 * ids touched by the diff and hands them to UserAdmGrpService.saveOrDel with the diff, the log
 * request and the cache flag.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.admingroup.AdmGrpUser;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管理员组服务
 */
public class AdminGroupService {

    /**
     * 管理员可以查看的通用角色：分配给其所在管理员组的角色（perm_admingrouprole）。
     *
     * @param userId 管理员id
     * @return 角色id；顶级管理员组的管理员不受限，返回 null
     */
    public static List<String> getHasViewPermComRoleIds(long userId) {
        // The factory result is cast because isTopAdmin is declared on
        // AbstractPermissionServiceImpl. Callers must read null as unrestricted, not as no roles.
        AbstractPermissionServiceImpl permService = (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
        if (permService.isTopAdmin(userId)) {
            return null;
        }
        // A role assigned to several of the user's groups comes back once per group; the linked
        // set drops repeats and keeps query order.
        Set<String> roleIds = new LinkedHashSet<>(16);
        for (DynamicObject adminGroupRole : QueryServiceHelper.query("perm_admingrouprole", "role_id",
            new QFilter("admingroup", "in", getAdminGroupIds(userId)).toArray())) {
            roleIds.add(adminGroupRole.getString("role_id"));
        }
        return new ArrayList<>(roleIds);
    }

    /**
     * 管理员能否修改这些通用角色：顶级管理员组的管理员都能；其他管理员只能修改分配给其所在管理员组、且可修改的角色。
     *
     * @param userId 管理员id
     * @param roleNums 角色编码
     * @return 每个角色编码都有答案，不存在的角色为否
     */
    public static Map<String, Boolean> canModifyRole(long userId, Set<String> roleNums) {
        boolean topAdmin = ((AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null)).isTopAdmin(userId);
        Map<String, Boolean> result = new HashMap<>(8);
        // Every requested number gets an answer up front, so numbers that match no row stay false.
        roleNums.forEach(roleNum -> result.put(roleNum, topAdmin));
        if (topAdmin || roleNums.isEmpty()) {
            return result;
        }
        for (DynamicObject adminGroupRole : QueryServiceHelper.query("perm_admingrouprole", "role.number, modifiable",
            new QFilter("admingroup", "in", getAdminGroupIds(userId)).and("role.number", "in", roleNums).toArray())) {
            // One modifiable row is enough, and a non-modifiable row never resets a true. With
            // group A false and group B true, the role ends true in either row order.
            if (adminGroupRole.getBoolean("modifiable")) {
                result.put(adminGroupRole.getString("role.number"), true);
            }
        }
        return result;
    }

    private static Set<Long> getAdminGroupIds(long userId) {
        return UserAdmGrpService.getAdmGrpIdSet(new GetUserAdmGrpReq(null, null, null, Collections.singleton(userId), null, null));
    }

    /**
     * 管理员组的用户变动之后：有变动时清空权限缓存（needClearAllCache 为空或 "1" 时），作废受影响用户已打开的表单，
     * 每个变动的组记一条权限日志。
     *
     * @param req mainIdSet 为管理员组id，diffContentMap 为 管理员组id -> 差异项（如 addAdmGrpOrgAddUser）-> 变动的关联
     */
    public static void saveOrDel(AdmGrpOperationReq req) {
        Map<String, Map<String, Object>> diffContentMap = req.getDiffContentMap();
        Set<String> influenUserIdSet = new HashSet<>(8);
        if (null != diffContentMap) {
            for (Map<String, Object> diff : diffContentMap.values()) {
                // Only collection values are read, and each element is taken as an AdmGrpUser. A
                // null diff map leaves the set empty.
                for (Object changed : diff.values()) {
                    if (changed instanceof Collection) {
                        ((Collection<?>) changed).forEach(x -> influenUserIdSet.add(String.valueOf(((AdmGrpUser) x).getUserId())));
                    }
                }
            }
        }
        UserAdmGrpService.saveOrDel(diffContentMap, req.getPermLogReq(), influenUserIdSet, req.getNeedClearAllCache());
    }
}
