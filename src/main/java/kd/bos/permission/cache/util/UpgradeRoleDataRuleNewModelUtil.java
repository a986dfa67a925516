package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.permission.model.PermResult;

/**
 * 角色数据规则升级到新模型：把旧模型（角色的数据规则方案，其各应用实体分录的数据规则，再到各权限项、各属性的明细规则）
 * 展开为新模型的行（t_perm_roledatarule、t_perm_roledatarule_prop）。新模型已有的行不再写入，旧模型保留。
 */
public class UpgradeRoleDataRuleNewModelUtil {

    private static final String OLD_MODEL = " from t_perm_roledatarules rs"
            + " join t_perm_datarules_entry e on e.fid = rs.fdatarulesid";

    /**
     * @param roleType 角色类型，1 为通用角色（只支持通用角色）
     */
    public static PermResult upgrade(int roleType) {
        if (roleType != 1) {
            return PermResult.fail(String.format(ResManager.loadKDString("不支持的角色类型：%1$s。",
                    "UpgradeRoleDataRuleNewModelUtil_0", "bos-mservice-permission", new Object[0]), roleType));
        }
        int added = copy("select rs.froleid, e.fbizappid, e.fentitytypeid, d.fpermitemid, d.fdataruleid" + OLD_MODEL
                        + " join t_perm_datarule_entry d on d.fid = e.fdataruleid",
                "perm_roledatarule", "t_perm_roledatarule", "froleid, fbizappid, fentitytypeid, fpermitemid, fdataruleid");
        added += copy("select rs.froleid, e.fbizappid, e.fentitytypeid, p.fpropkey, p.fpropentnum, p.fdataruleid" + OLD_MODEL
                        + " join t_perm_datarule_prop p on p.fid = e.fdataruleid",
                "perm_roledatarule_prop", "t_perm_roledatarule_prop", "froleid, fbizappid, fentitytypeid, fpropkey, fpropentnum, fdataruleid");
        return PermResult.ok(new StringBuilder(String.format(ResManager.loadKDString("新增新模型数据规则%1$s条。",
                "UpgradeRoleDataRuleNewModelUtil_1", "bos-mservice-permission", new Object[0]), added)));
    }

    /**
     * 旧模型查出的行中，新模型表还没有的写入该表，返回写入数
     */
    private static int copy(String oldSql, String entity, String table, String columns) {
        Set<List<Object>> existing = new HashSet<>(rows("select " + columns + " from " + table));
        List<List<Object>> news = new ArrayList<>();
        for (List<Object> row : rows(oldSql)) {
            if (existing.add(row)) {
                news.add(row);
            }
        }
        if (news.isEmpty()) {
            return 0;
        }
        long[] ids = ORM.create().genLongIds(entity, news.size());
        List<Object[]> params = new ArrayList<>(news.size());
        for (int i = 0; i < news.size(); i++) {
            List<Object> one = new ArrayList<>(news.get(i));
            one.add(0, ids[i]);
            params.add(one.toArray());
        }
        String marks = String.join(", ", Collections.nCopies(params.get(0).length, "?"));
        DB.executeBatch(DBRoute.permission, "insert into " + table + " (fid, " + columns + ") values (" + marks + ")", params);
        return news.size();
    }

    private static List<List<Object>> rows(String sql) {
        return DB.query(DBRoute.permission, sql, rs -> {
            List<List<Object>> rows = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(Arrays.asList(row));
            }
            return rows;
        });
    }
}
