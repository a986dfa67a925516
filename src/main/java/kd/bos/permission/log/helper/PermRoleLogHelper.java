package kd.bos.permission.log.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;

/**
 * 通用角色的日志信息
 */
public class PermRoleLogHelper {

    /**
     * 角色所用数据规则方案的应用与实体
     *
     * @param roleId 角色id
     * @param lang 语言（应用与实体不随语言变化）
     * @return 角色没有数据规则方案时为 null
     */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        String sql = "select e.fbizappid, e.fentitytypeid from t_perm_roledatarules r"
                + " inner join t_perm_datarules_entry e on e.fid = r.fdatarulesid where r.froleid = ?";
        return DB.query(DBRoute.permission, sql, new Object[] { roleId }, rs -> {
            LogNewDataRuleWrapper wrapper = null;
            while (rs.next()) {
                wrapper = null == wrapper ? new LogNewDataRuleWrapper() : wrapper;
                wrapper.addAppEntity(rs.getString(1), rs.getString(2));
            }
            return wrapper;
        });
    }
}
