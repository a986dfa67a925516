package kd.bos.permission.cache.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 管理员方案
 */
public class AdminSchemeHelper {

    /**
     * 非一大策略方案（不是唯一超级管理员的方案）的策略分录标识，按标识排序
     */
    public static Set<Long> getNotOneBigSchemeEntryIdSet() {
        String sql = "select e.fentryid from t_perm_adminscheme_entry e join t_perm_adminscheme s on e.fid = s.fid "
                + "where s.fisonebig <> ? order by e.fentryid";
        return DB.query(DBRoute.permission, sql, new Object[]{"1"}, rs -> {
            Set<Long> entryIds = new LinkedHashSet<>();
            while (rs.next()) {
                entryIds.add(rs.getLong(1));
            }
            return entryIds;
        });
    }
}
