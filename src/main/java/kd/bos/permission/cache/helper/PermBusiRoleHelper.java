/*
 * Queries business roles in perm_busirole and their users in perm_userbizrole. getComRoleSetMap
 * reads one row per role entry, with the common role aliased as comrole, and drops blank ones.
 * getAppEntityByBizRole collects those common role ids and asks PermRoleHelper for each one's apps
 * and entities. It then merges the results per business role key.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色辅助
 */
public class PermBusiRoleHelper {

    /**
     * 按 id、编码或名称查业务角色
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 业务角色
     */
    public static Map<String, Set<BusiRole>> getRoleIdOrNumOrNameBusiRoleMap(Set<String> values, String field) {
        return FieldValueQuery.groupByField("perm_busirole", "id, number, name", values, field, row -> {
            BusiRole busiRole = new BusiRole();
            busiRole.setId(row.getLong("id"));
            busiRole.setNumber(row.getString("number"));
            busiRole.setName(row.getString("name"));
            return busiRole;
        });
    }

    /**
     * 业务角色包含的通用角色
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 通用角色；没有通用角色的业务角色不在其中
     */
    public static Map<String, Set<BusiRoleComRole>> getComRoleSetMap(Set<String> values, String field) {
        // A role entry with a blank common role maps to null and is dropped, so a business role
        // with no common roles is absent from the result.
        return FieldValueQuery.groupByField("perm_busirole", "id, number, name, role_entry.role_visible as comrole", values,
                field, row -> StringUtils.isBlank(row.getString("comrole")) ? null
                        : new BusiRoleComRole(row.getString("id"), row.getString("comrole")));
    }

    /**
     * 业务角色的通用角色所授功能权限涉及的应用与实体
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 应用id -> 实体编码
     */
    public static Map<String, Map<String, List<String>>> getAppEntityByBizRole(Set<String> values, String field) {
        Map<String, Set<BusiRoleComRole>> comRoleSetMap = getComRoleSetMap(values, field);
        Set<String> comRoleIds = new HashSet<>(8);
        comRoleSetMap.values().forEach(set -> set.forEach(one -> comRoleIds.add(one.getComRoleId())));
        // One lookup serves the common roles of every requested business role.
        Map<String, Map<String, Set<String>>> roleIdAppEntSetMap = PermRoleHelper.getRoleIdAppEntSetMap(comRoleIds);

        Map<String, Map<String, List<String>>> map = new HashMap<>(8);
        // For example, key "BR1" with common role A (app1: e1, e2) and B (app1: e2; app2: e3)
        // gives app1 with e1 and e2 once each, and app2 with e3.
        comRoleSetMap.forEach((key, comRoles) -> {
            Map<String, Set<String>> appEntSetMap = new HashMap<>(4);
            for (BusiRoleComRole comRole : comRoles) {
                // A common role with no functional permissions gives an empty map here and adds
                // nothing.
                roleIdAppEntSetMap.getOrDefault(comRole.getComRoleId(), new HashMap<>(0)).forEach(
                        (appId, entities) -> appEntSetMap.computeIfAbsent(appId, k -> new HashSet<>(8)).addAll(entities));
            }
            Map<String, List<String>> appEntityMap = new HashMap<>(4);
            // Sets become lists, so entities are unique, but their order within a list is not
            // fixed.
            appEntSetMap.forEach((appId, entities) -> appEntityMap.put(appId, new ArrayList<>(entities)));
            map.put(key, appEntityMap);
        });
        return map;
    }

    /**
     * 业务角色当前分配的用户及其有效期
     *
     * @param busiRoleId 业务角色id
     * @return 用户
     */
    public static Set<BizRoleUser> getBizRoleUserSet(Long busiRoleId) {
        Set<BizRoleUser> users = new HashSet<>(8);
        // The user number is read through the user reference, together with each assignment's
        // start and end times.
        for (DynamicObject row : QueryServiceHelper.query("perm_userbizrole", "user, user.number, starttime, endtime",
                new QFilter[] { new QFilter("bizrole", "=", busiRoleId) })) {
            users.add(new BizRoleUser(row.getLong("user"), row.getString("user.number"), row.getDate("starttime"),
                    row.getDate("endtime")));
        }
        return users;
    }
}
