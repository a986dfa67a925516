package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户辅助
 */
public class UserHelper {

    /**
     * 按 id、工号或姓名查用户
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 用户
     */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> userMap = new HashMap<>(8);
        if (null == values || values.isEmpty()) {
            return userMap;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, number, name",
                new QFilter[] { new QFilter(field, "in", values) })) {
            userMap.computeIfAbsent(row.getString(field), k -> new HashSet<>(2))
                    .add(new User(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return userMap;
    }
}
