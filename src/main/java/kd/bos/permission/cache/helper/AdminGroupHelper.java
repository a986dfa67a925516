/*
 * Reads administrator groups from perm_admingroup through the shared field-value query, and freely
 * added users from perm_admingroupadduser. getAdmGroupInfoMap reuses getAdminGrpMap keyed by id
 * and flattens the result into a map keyed by each group's Long id.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管理员组辅助
 */
public class AdminGroupHelper {

    /**
     * 管理员组信息
     *
     * @param adminGroupIdSet 管理员组id
     * @return 管理员组id -> 管理员组；不存在的组不在其中
     */
    public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> adminGroupIdSet) {
        Map<Long, AdmGroup> map = new HashMap<>(8);
        // getAdminGrpMap keys by the id as a string; flattening re-keys each group by its own Long
        // id.
        getAdminGrpMap(adminGroupIdSet, "id").values().forEach(groups -> groups.forEach(group -> map.put(group.getId(), group)));
        return map;
    }

    /**
     * 按 id、编码或名称查管理员组
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 管理员组
     */
    public static Map<String, Set<AdmGroup>> getAdminGrpMap(Set<?> values, String field) {
        return FieldValueQuery.groupByField("perm_admingroup", "id, number, name", values, field,
                row -> new AdmGroup(row.getLong("id"), row.getString("number"), row.getString("name")));
    }

    /**
     * 管理员组自由指定的用户
     *
     * @param adminGroupIdSet 管理员组id
     * @return 管理员组id -> 用户id；没有自由指定用户的组不在其中
     */
    public static Map<Long, Set<Long>> getAdmOrgAddUserIdSetMap(Set<Long> adminGroupIdSet) {
        Map<Long, Set<Long>> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_admingroupadduser", "usergroup, user",
                new QFilter[] { new QFilter("usergroup", "in", adminGroupIdSet) })) {
            // Rows are grouped by usergroup, and the set keeps a user listed twice for a group
            // only once.
            map.computeIfAbsent(row.getLong("usergroup"), k -> new HashSet<>(8)).add(row.getLong("user"));
        }
        return map;
    }
}
