/*
 * Answers role questions for the permission cache: roles by id, number or name, the apps and
 * entities in roles' function permissions, their data rules and property data rules, and the users
 * currently assigned. The three rule readers share the private query, which filters by role and
 * optionally by app, and returns nothing for an empty role set. Maps keyed by role id hold only
 * roles that produced rows.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用角色辅助
 */
public class PermRoleHelper {

    /**
     * 按 id、编码或名称查通用角色
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 角色
     */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> values, String field) {
        return FieldValueQuery.groupByField("perm_role", "id, number, name", values, field, row -> {
            ComRole comRole = new ComRole();
            comRole.setId(row.getString("id"));
            comRole.setNumber(row.getString("number"));
            comRole.setName(row.getString("name"));
            return comRole;
        });
    }

    /**
     * 角色的功能权限涉及的应用与实体
     *
     * @param roleIds 角色id
     * @return 角色id -> 应用id -> 实体编码
     */
    public static Map<String, Map<String, Set<String>>> getRoleIdAppEntSetMap(Set<String> roleIds) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
        // Passing null for apps means no app filter, and rows nest as role -> app -> entity, so a
        // role with two apps gets two inner sets.
        for (DynamicObject row : query("perm_rolefuncperm", "role, bizapp, entity", roleIds, null)) {
            map.computeIfAbsent(row.getString("role"), k -> new HashMap<>(4))
                    .computeIfAbsent(row.getString("bizapp"), k -> new HashSet<>(8)).add(row.getString("entity"));
        }
        return map;
    }

    /**
     * 这些角色的功能权限合起来涉及的应用与实体
     *
     * @param roleIds 角色id
     * @return 应用id -> 实体编码
     */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, Set<String>> appEntSetMap = new LinkedHashMap<>(8);
        // Merges across roles: role A with app1:{e1,e2} and role B with app1:{e2,e3} give
        // app1:[e1,e2,e3], each entity once. Because the inner maps and sets are hash based, the
        // order is not meaningful.
        getRoleIdAppEntSetMap(roleIds).values().forEach(roleAppEnts -> roleAppEnts.forEach((appId, entities) ->
                appEntSetMap.computeIfAbsent(appId, k -> new LinkedHashSet<>(8)).addAll(entities)));
        Map<String, List<String>> map = new LinkedHashMap<>(appEntSetMap.size());
        // Copies each set into a new list to match the return type, which also detaches the result
        // from the working sets.
        appEntSetMap.forEach((appId, entities) -> map.put(appId, new ArrayList<>(entities)));
        return map;
    }

    /**
     * 角色的数据规则（新模式）
     *
     * @param roleIds 角色id
     * @param appIds 应用id；为空时不限
     * @return 角色id -> 数据规则
     */
    public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIds, Set<String> appIds) {
        Map<String, Set<NewDrPerm>> map = new HashMap<>(8);
        // The datarule column is read as a long while the other ids stay strings, and rules are
        // grouped per role in a hash set, so how duplicates are handled depends on NewDrPerm
        // equality.
        for (DynamicObject row : query("perm_roledatarule", "role, app, entity, permitem, datarule", roleIds, appIds)) {
            NewDrPerm newDrPerm = new NewDrPerm();
            newDrPerm.setAppId(row.getString("app"));
            newDrPerm.setEntityNumber(row.getString("entity"));
            newDrPerm.setPermItemId(row.getString("permitem"));
            newDrPerm.setDataRuleId(row.getLong("datarule"));
            map.computeIfAbsent(row.getString("role"), k -> new HashSet<>(8)).add(newDrPerm);
        }
        return map;
    }

    /**
     * 角色的属性数据规则（新模式）
     *
     * @param roleIds 角色id
     * @param appIds 应用id；为空时不限
     * @return 角色id -> 属性数据规则
     */
    public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIds, Set<String> appIds) {
        Map<String, Set<NewDrPrPerm>> map = new HashMap<>(8);
        for (DynamicObject row : query("perm_roledatarule_prop", "role, app, entity, propkey, datarule", roleIds,
                appIds)) {
            NewDrPrPerm newDrPrPerm = new NewDrPrPerm();
            newDrPrPerm.setAppId(row.getString("app"));
            newDrPrPerm.setEntityNumber(row.getString("entity"));
            newDrPrPerm.setPropKey(row.getString("propkey"));
            newDrPrPerm.setDataRuleId(row.getLong("datarule"));
            map.computeIfAbsent(row.getString("role"), k -> new HashSet<>(8)).add(newDrPrPerm);
        }
        return map;
    }

    /**
     * 按角色（及应用）查询；没有角色时没有结果
     */
    private static List<DynamicObject> query(String entity, String selectFields, Set<String> roleIds,
            Set<String> appIds) {
        // Returning early skips the query entirely rather than building an in filter over an empty
        // role set.
        if (null == roleIds || roleIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("role", "in", roleIds);
        // A null or empty app set leaves the filter on role only, which is how callers ask for all
        // apps.
        if (null != appIds && !appIds.isEmpty()) {
            filter.and(new QFilter("app", "in", appIds));
        }
        return QueryServiceHelper.query(entity, selectFields, new QFilter[] { filter });
    }

    /**
     * 当前拥有角色的用户：在有效期内分配到角色的用户（perm_userrole_multype）
     *
     * @param roleIds 角色id
     * @return 角色id -> 用户id；没有这样的用户的角色不在其中
     */
    public static Map<String, Set<Long>> getEnableUserIdMap(Set<String> roleIds) {
        Map<String, Set<Long>> map = new HashMap<>(8);
        if (null == roleIds || roleIds.isEmpty()) {
            return map;
        }
        // One timestamp is taken so both bounds are checked against the same instant.
        Date now = new Date();
        // An assignment counts when its start is null or not after now, and its end is null or not
        // before now. Both bounds are inclusive, so an assignment ending exactly now still counts.
        QFilter filter = new QFilter("role", "in", roleIds)
                .and(new QFilter("starttime", "is null", null).or(new QFilter("starttime", "<=", now)))
                .and(new QFilter("endtime", "is null", null).or(new QFilter("endtime", ">=", now)));
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole_multype", "role, user", filter.toArray())) {
            // A user with several valid assignments to one role appears once, because the set
            // removes repeated ids.
            map.computeIfAbsent(row.getString("role"), k -> new HashSet<>(8)).add(row.getLong("user"));
        }
        return map;
    }
}
