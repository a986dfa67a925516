package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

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
        String name = DB.query(DBRoute.permission, "select fname from t_perm_permitem where fid = ?",
                new Object[] { permItemId }, rs -> rs.next() ? rs.getString(1) : null);
        return null == name ? permItemId : name;
    }
}
