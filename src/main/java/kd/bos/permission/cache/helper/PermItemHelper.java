/*
 * Reads permission items from the permission database: one method resolves a display name from an
 * id, and the other turns each matching row into a PermItem grouped by the id, number or name it
 * was looked up with.
 */
package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.PermItem;

/**
 * 权限项辅助
 */
public class PermItemHelper {

    /**
     * 权限项的名称；没有该权限项时为其id
     *
     * @param permItemId 权限项id
     */
    public static String getPermItemNameById(String permItemId) {
        // Only the first matching row is read, and either no row or a null name leaves name as
        // null.
        String name = DB.query(DBRoute.permission, "select fname from t_perm_permitem where fid = ?",
                new Object[] { permItemId }, rs -> rs.next() ? rs.getString(1) : null);
        // Falling back to the id still gives callers something to show, so an id with no row comes
        // back unchanged.
        return null == name ? permItemId : name;
    }

    /**
     * 按 id、编码或名称查权限项
     *
     * @param values 要查的值
     * @param field  按哪个字段查：id、number 或 name
     * @return 字段值 -> 权限项
     */
    public static Map<String, Set<PermItem>> getPermItemMap(Set<String> values, String field) {
        // Each matched row becomes a PermItem carrying its id, number and name.
        return FieldValueQuery.groupByField("perm_permitem", "id, number, name", values, field, row -> {
            PermItem permItem = new PermItem();
            permItem.setPermItemId(row.getString("id"));
            permItem.setPermItemNumber(row.getString("number"));
            permItem.setPermItemName(row.getString("name"));
            return permItem;
        });
    }
}
