/*
 * Gathers what the permission log records about a common role. The two SQL lookups return the app
 * and entity pairs that a role's data rules touch: the newer model goes through the data-rule
 * schemes assigned to the role, and the older model through function-permission detail rows that
 * carry a data rule. commRoleEventImage loads each role and takes its basic fields through
 * PermLogUtil.image. It then adds related records, each read through rows() as strings whose
 * values are joined by "|". The lang argument of the two lookups is not used by either query.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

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
        // The join keeps only the entries of schemes assigned to this role; a role holding several
        // schemes yields the entries of each, and every row reaches addAppEntity as read.
        String sql = "select e.fbizappid, e.fentitytypeid from t_perm_roledatarules r"
                + " inner join t_perm_datarules_entry e on e.fid = r.fdatarulesid where r.froleid = ?";
        return DB.query(DBRoute.permission, sql, new Object[] { roleId }, rs -> {
            // The wrapper is created before any row is read, so a role without schemes gets an
            // empty wrapper rather than null.
            LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
            while (rs.next()) {
                // Column 1 is the app id and column 2 the entity type id, in the order of the
                // select list.
                wrapper.addAppEntity(rs.getString(1), rs.getString(2));
            }
            return wrapper;
        });
    }

    /**
     * 通用角色的日志快照：角色的基本信息与分配的管理员组，需要时还有角色的功能权限、字段权限和数据规则；
     * 引用取编码，每类权限为排好序的 "编码|编码..." 列表。
     *
     * @param roleIds 角色id；不存在的角色（如新建前的空id）没有快照
     * @param after 是否保存后的快照（前后快照内容相同，取当时的角色）
     * @param withPerm 是否包含角色的权限
     * @return 角色id -> 快照
     */
    public static Map<String, Object> commRoleEventImage(Set<String> roleIds, boolean after, boolean withPerm) {
        // A LinkedHashMap keeps the roles in the iteration order of roleIds; roles skipped below
        // leave it smaller than the given size.
        Map<String, Object> images = new LinkedHashMap<>(roleIds.size());
        for (String roleId : roleIds) {
            // An empty id is skipped before loadSingle is called, so no load is attempted for it.
            DynamicObject role = StringUtils.isEmpty(roleId) ? null : BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
            // A role that does not load gets no key in the result, rather than a null value.
            if (null == role) {
                continue;
            }
            Map<String, Object> image = PermLogUtil.image(role, "number", "name", "bizdomain", "roletype", "group",
                    "remark", "issystem", "enable", "createadmingrp", "usescope", "dimtypeid");
            // Admin group assignments are recorded whether or not withPerm is set.
            image.put("admingrp", rows("perm_admingrouprole", roleId, "admingroup.number", "modifiable"));
            if (withPerm) {
                // The fields name both the selected columns and the order of the joined values, so
                // each function permission becomes one string of the form app|entity|permission
                // item.
                image.put("funcperm", rows("perm_rolefuncperm", roleId, "bizapp.number", "entity", "permitem.number"));
                image.put("fieldperm", rows("perm_rolefieldperm", roleId, "fieldperm.number", "fieldperm.fieldrule.entitytype",
                        "fieldperm.fieldrule.fieldname", "fieldperm.fieldrule.rowcondition"));
                image.put("fieldscheme", rows("perm_rolefieldscheme", roleId, "app.number", "ent", "fps.number"));
                // The flag is read for each role at call time, so the snapshot holds either
                // datarule and datarule_prop or datarules, depending on which data-rule model is
                // enabled at that moment.
                if (PermCommonUtil.hasEnableRoleDataRuleNewModel()) {
                    image.put("datarule", rows("perm_roledatarule", roleId, "app.number", "entity", "permitem.number",
                            "datarule.number"));
                    image.put("datarule_prop", rows("perm_roledatarule_prop", roleId, "app.number", "entity", "propkey",
                            "propentnum", "datarule.number"));
                } else {
                    // The older model keeps data rules on scheme entries, so each path walks
                    // through datarules.entryentity.
                    image.put("datarules", rows("perm_roledatarules", roleId, "datarules.entryentity.bizapp.number",
                            "datarules.entryentity.entity", "datarules.entryentity.datarule.number"));
                }
            }
            images.put(roleId, image);
        }
        return images;
    }

    /**
     * 角色的某类行，每行为所列字段值以 "|" 连接，排序
     */
    private static List<String> rows(String entity, String roleId, String... fields) {
        // The same fields array is joined with "," to form the select list and is passed again to
        // joinedRows; the filter on "role" requires every entity passed here to have a role field.
        return PermLogUtil.joinedRows(QueryServiceHelper.query(entity, String.join(",", fields),
                new QFilter("role", "=", roleId).toArray()), fields);
    }

    /**
     * 角色的旧版数据规则（设在角色功能权限明细行上的数据规则）所在的应用与实体
     *
     * @param roleId 角色id
     * @param lang 语言（应用与实体不随语言变化）
     * @return 角色没有旧版数据规则时为空
     */
    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String lang) {
        // fdataruleid <> 0 keeps only detail rows that have a data rule; there is one result per
        // such row, so the same app and entity pair can appear more than once.
        String sql = "select fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fdataruleid <> 0";
        return DB.query(DBRoute.permission, sql, new Object[] { roleId }, rs -> {
            // An initial capacity of 8 only sizes the list; when no rows match, an empty list is
            // returned rather than null.
            List<LogOldDataRule> list = new ArrayList<>(8);
            while (rs.next()) {
                list.add(new LogOldDataRule(rs.getString(1), rs.getString(2)));
            }
            return list;
        });
    }
}
