/*
 * Resolves user groups in two ways. The first gives the function permissions a group gets through
 * its roles, by inverting group-role rows into role -> groups and reusing PermRoleHelper's role ->
 * app -> entity map. The second looks up groups by id, number or name.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组
 */
public class UserGroupHelper {

    /**
     * 用户组经其通用角色得到的功能权限
     *
     * @param usrGrpIds 用户组id
     * @return 用户组id -> 应用id -> 业务对象编码；没有功能权限的用户组不在其中
     */
    public static Map<Long, Map<String, Set<String>>> getUsrGrpIdAppEntSetMap(Set<Long> usrGrpIds) {
        Map<Long, Map<String, Set<String>>> result = new HashMap<>(8);
        Map<String, Set<Long>> roleIdUsrGrpIds = new HashMap<>(8);
        for (DynamicObject usrGrpRole : QueryServiceHelper.query("perm_usrgrprole", "usrgrpid,role",
                new QFilter[]{new QFilter("usrgrpid", "in", usrGrpIds)})) {
            // A role shared by several groups keeps all of them here, so its permissions are later
            // fanned out to each.
            roleIdUsrGrpIds.computeIfAbsent(usrGrpRole.getString("role"), k -> new HashSet<>(8))
                .add(usrGrpRole.getLong("usrgrpid"));
        }
        PermRoleHelper.getRoleIdAppEntSetMap(roleIdUsrGrpIds.keySet()).forEach((roleId, appEntSetMap) -> {
            // Example: groups 1 and 2 share role R with app A:{e1}, and group 1 also has role S
            // with A:{e2}. The result is 1 -> A:{e1,e2} and 2 -> A:{e1}.
            for (Long usrGrpId : roleIdUsrGrpIds.get(roleId)) {
                Map<String, Set<String>> usrGrpAppEntSetMap = result.computeIfAbsent(usrGrpId, k -> new HashMap<>(8));
                appEntSetMap.forEach((appId, entities) ->
                    usrGrpAppEntSetMap.computeIfAbsent(appId, k -> new HashSet<>(8)).addAll(entities));
            }
        });
        return result;
    }

    /**
     * 按 id、编码或名称查用户组（bos_usergroup）
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 用户组；查不到的值不在其中
     */
    public static Map<String, Set<UsrGrp>> getUsrGrpMap(Set<String> values, String field) {
        // Only the id is carried into each UsrGrp; no number or name is kept.
        return FieldValueQuery.groupByField("bos_usergroup", "id, " + field, values, field,
                usrGrp -> new UsrGrp(usrGrp.getLong("id")));
    }
}
