package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

/**
 * 通用角色的日志信息
 */
public class PermRoleLogHelper {

    /**
     * 角色所用数据规则方案的应用与实体
     *
     * @param roleId 角色id
     * @param lang 语言（应用与实体不随语言变化）
     * @return 角色没有数据规则方案时不含应用与实体
     */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        String sql = "select e.fbizappid, e.fentitytypeid from t_perm_roledatarules r"
                + " inner join t_perm_datarules_entry e on e.fid = r.fdatarulesid where r.froleid = ?";
        return DB.query(DBRoute.permission, sql, new Object[] { roleId }, rs -> {
            LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
            while (rs.next()) {
                wrapper.addAppEntity(rs.getString(1), rs.getString(2));
            }
            return wrapper;
        });
    }

    /**
     * 角色的旧版数据规则（设在角色功能权限明细行上的数据规则）所在的应用与实体
     *
     * @param roleId 角色id
     * @param lang 语言（应用与实体不随语言变化）
     * @return 角色没有旧版数据规则时为空
     */
    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String lang) {
        String sql = "select fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fdataruleid <> 0";
        return DB.query(DBRoute.permission, sql, new Object[] { roleId }, rs -> {
            List<LogOldDataRule> list = new ArrayList<>(8);
            while (rs.next()) {
                list.add(new LogOldDataRule(rs.getString(1), rs.getString(2)));
            }
            return list;
        });
    }
}
