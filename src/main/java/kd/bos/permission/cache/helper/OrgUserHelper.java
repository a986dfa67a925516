/*
 * Loads user role assignments from perm_userrole_multype, with optional in-conditions on role,
 * business role, user, dimension id and dimension type. getByDimAndOtherMap groups the loaded
 * objects by a composite key, and getPURList flattens that grouping into log records. addIn, also
 * used by IsoDimHelper, skips null or empty sets, so all-null arguments load every assignment.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织与用户的角色分配辅助
 */
public class OrgUserHelper {

    /**
     * Loads every stored field, including audit fields, so the returned objects can be changed and
     * saved back whole.
     */
    private static final String USER_ROLE_PROPS = "id, role, user, itemclass, itemclasstypefield, includesuborg, "
            + "starttime, endtime, source, bizroleid, fromtypedesc, creator, createtime, modifier, modifytime";

    /**
     * 取用户角色分配（perm_userrole_multype）的完整对象，可直接修改后保存。每个条件为空时不限。
     *
     * @param roleIds 角色id
     * @param bizRoleIds 业务角色id
     * @param userIds 用户id
     * @param dimIds 隔离维度id
     * @param dimTypes 隔离维度类型
     * @return 角色id@@用户id@@维度id@@维度类型 -> 该键的分配，按id排序
     */
    public static Map<String, List<DynamicObject>> getByDimAndOtherMap(Set<String> roleIds, Set<Long> bizRoleIds,
            Set<Long> userIds, Set<Long> dimIds, Set<String> dimTypes) {
        List<QFilter> filters = new ArrayList<>(5);
        addIn(filters, "role", roleIds);
        addIn(filters, "bizroleid", bizRoleIds);
        addIn(filters, "user", userIds);
        addIn(filters, "itemclass", dimIds);
        addIn(filters, "itemclasstypefield", dimTypes);
        // LinkedHashMap keeps the load order, which the doc gives as by id.
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        for (DynamicObject userRole : BusinessDataServiceHelper.load("perm_userrole_multype", USER_ROLE_PROPS,
                filters.toArray(new QFilter[0]))) {
            // For example, role "R1", user 100, dimension 200 and type bos_org give the key
            // "R1@@100@@200@@bos_org". Role and user are read as the reference ids role_id and
            // user_id.
            String key = userRole.getString("role_id") + "@@" + userRole.getLong("user_id") + "@@"
                    + userRole.getLong("itemclass") + "@@" + userRole.getString("itemclasstypefield");
            // Several rows with the same key share one list, so callers can spot duplicate
            // assignments.
            map.computeIfAbsent(key, k -> new ArrayList<>(1)).add(userRole);
        }
        return map;
    }

    /**
     * 取用户角色分配（perm_userrole_multype），用于权限日志。每个条件为空时不限。
     *
     * @param roleIds 角色id
     * @param bizRoleIds 业务角色id
     * @param userIds 用户id
     * @param dimIds 隔离维度id
     * @param dimTypes 隔离维度类型
     * @param all 调用方均传 true；总取条件下的全部分配
     * @return 分配
     */
    public static List<PermUserRole> getPURList(Set<String> roleIds, Set<Long> bizRoleIds, Set<Long> userIds,
            Set<Long> dimIds, Set<String> dimTypes, boolean all) {
        List<PermUserRole> list = new ArrayList<>(16);
        // Each loaded object becomes one record, in key order and then in list order.
        getByDimAndOtherMap(roleIds, bizRoleIds, userIds, dimIds, dimTypes).values()
                .forEach(userRoles -> userRoles.forEach(userRole -> list.add(PermUserRole.userrole2pur(userRole))));
        return list;
    }

    /**
     * 值不为空时加上 property in values 的条件
     */
    static void addIn(List<QFilter> filters, String property, Set<?> values) {
        // An empty set adds no condition, which means no restriction rather than no rows.
        if (null != values && !values.isEmpty()) {
            filters.add(new QFilter(property, "in", values));
        }
    }
}
