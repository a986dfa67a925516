/*
 * Computes the dimension objects on which a user holds one permission item of an entity, and turns
 * the view item into a data-rule filter. hasAllDimObjPerm decides first whether the user is
 * unrestricted. Only otherwise does getDimObjRules run one union query over all grant paths,
 * subtract direct denials and add direct data rules. getDataPermWithOrg then loads the rule texts
 * and builds the QFilter through toFilter.
 */
package kd.bos.permission.service;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限服务：用户的功能权限维度、数据规则和操作规则
 */
public class PermissionServiceImpl extends AbstractPermissionServiceImpl implements PermissionService {

    /**
     * The permission item getDataPermWithOrg uses for both its unrestricted check and its rule
     * query.
     */
    private static final String VIEW_PERM_ITEM_ID = "47150e89000000ac";

    /**
     * 管理员所在管理员组的管理员类型（管理员方案的策略分录）被授予该权限项（应用为所给应用或 ' '）
     */
    private static final String ADMIN_TYPE_GRANT_SQL = "select 1 from t_perm_useradmingroup u"
        + " join t_perm_admingroup g on g.fid = u.fusergroupid join t_perm_adminscheme_perm p on p.fentryid = g.fadmintype"
        + " where u.fuserid = ? and p.fentitytypeid = ? and p.fpermitemid = ? and (? = '' or p.fbizappid = ? or p.fbizappid = ' ')";

    /**
     * This is a left join, so a role with no data rule on the item still yields its row. The rule
     * column is then SQL NULL, which ResultSet.getLong reads as 0, the no-rule marker.
     */
    private static final String ROLE_DATA_RULE = " left join t_perm_roledatarule r on r.froleid = d.froleid and r.fbizappid = d.fbizappid"
        + " and r.fentitytypeid = d.fentitytypeid and r.fpermitemid = d.fpermitemid";

    /**
     * Only enabled business roles count. The org join gives one row per organization in the role's
     * range, so o.fdimid carries those organizations as dimension objects.
     */
    private static final String BIZ_ROLE = " join t_perm_bizrole b on b.fid = a.fbizroleid and b.fenable = '1' join t_perm_bizroleorg o on o.fid = b.fid";

    /**
     * Drops the row when the business role itself disables this app, entity and item.
     */
    private static final String BIZ_ROLE_NOT_DENIED = " and not exists (select 1 from t_perm_bizroledisperm x where x.fid = b.fid"
        + " and x.fbizappid = d.fbizappid and x.fentitytypeid = d.fentitytypeid and x.fpermitemid = d.fpermitemid)";

    /**
     * 用户在实体的某权限项上是否有权：在某个维度对象上有权即是（见 getHasPermDimObjs）。
     */
    @Override
    public boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        HasPermDimObjResult result = getHasPermDimObjs(userId, appId, entityNum, permItemId);
        return result.hasAllDimObjPerm() || !result.getHasPermDimObjs().isEmpty();
    }

    /**
     * 用户在实体的某权限项上有权的维度对象，维度类型为实体第一个维度字段引用的类型（实体没有维度字段时不限类型）。
     * 顶级管理员组的管理员、所在管理员组的管理员类型被授予该权限项（t_perm_adminscheme_perm）的管理员有全部维度对象的权限；
     * 其余用户在有效期内经以下途径拥有该实体该权限项的维度对象：自己分配的角色，所属启用用户组分配的角色，
     * 启用的业务角色在其组织范围内经其通用角色或其自身授予的权限项（该业务角色禁用此权限项时除外），直接授予的功能权限；
     * 再去掉直接禁用了该权限项的维度对象。
     *
     * @param userId     用户id
     * @param appId      应用id，为空则不限应用
     * @param entityNum  实体标识
     * @param permItemId 权限项id
     */
    public HasPermDimObjResult getHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        // The unrestricted case returns an empty list flagged as all, without running the union
        // query.
        if (hasAllDimObjPerm(userId, appId, entityNum, permItemId)) {
            return new HasPermDimObjResult(true, new ArrayList<>(0));
        }
        return new HasPermDimObjResult(false, new ArrayList<>(getDimObjRules(userId, appId, entityNum, permItemId).keySet()));
    }

    /**
     * 数据规则权限过滤条件（查看权限项）：对 getHasPermDimObjs 的每个维度对象，经有数据规则的途径（角色在该应用实体查看上的数据规则，
     * 启用旧版数据规则时为角色功能权限明细行上的数据规则；或用户在该维度对象上的直接数据规则）得到的为“维度字段 = 该对象 且 规则”，
     * 经没有数据规则的途径得到的为“维度字段 = 该对象”，各部分以或连接。实体没有维度字段时只取各规则，有途径没有数据规则即不限制。
     * 全部维度对象有权或没有涉及数据规则时不限制：返回 null。
     *
     * @param userId    用户id
     * @param appId     应用id
     * @param entityNum 实体标识
     */
    public QFilter getDataPermWithOrg(Long userId, String appId, String entityNum) {
        if (hasAllDimObjPerm(userId, appId, entityNum, VIEW_PERM_ITEM_ID)) {
            return null;
        }
        Map<Long, Set<Long>> dimObjRules = getDimObjRules(userId, appId, entityNum, VIEW_PERM_ITEM_ID);
        Set<Long> ruleIds = new LinkedHashSet<>(8);
        dimObjRules.values().forEach(ruleIds::addAll);
        // 0 only marks a path without a data rule, so it is not loaded.
        ruleIds.remove(0L);
        Map<Long, FilterCondition> conditions = new HashMap<>(8);
        for (DynamicObject dataRule : QueryServiceHelper.query("perm_datarule", "id, rule", new QFilter("id", "in", ruleIds).toArray())) {
            // A rule with empty text stays out of conditions, so pairs pointing to it are treated
            // like pairs without a rule.
            if (StringUtils.isNotEmpty(dataRule.getString("rule"))) {
                conditions.put(dataRule.getLong("id"),
                    (FilterCondition) SerializationUtils.fromJsonString(dataRule.getString("rule"), FilterCondition.class));
            }
        }
        if (conditions.isEmpty()) {
            return null;
        }
        String dimField = PermCommonUtil.getCheckPermDimObjFieldKey(EntityMetadataCache.getDataEntityType(entityNum), "1");
        boolean noDimField = StringUtils.isEmpty(dimField);
        QFilter result = null;
        for (Map.Entry<Long, Set<Long>> dimObjRule : dimObjRules.entrySet()) {
            for (Long ruleId : dimObjRule.getValue()) {
                // Each dimension object contributes one part per rule id. For example, with
                // dimension field f, object 100 with rules {0, 7} and object 101 with {7} give "f
                // = 100", "f = 100 and rule 7" and "f = 101 and rule 7", all joined by or.
                QFilter rule = conditions.containsKey(ruleId) ? toFilter(conditions.get(ruleId)) : null;
                // Without a dimension field, a path with no rule lifts every restriction, so the
                // method stops with null.
                if (noDimField && rule == null) {
                    return null;
                }
                QFilter part = noDimField ? rule : new QFilter(dimField, "=", dimObjRule.getKey());
                if (!noDimField && rule != null) {
                    part.and(rule);
                }
                result = result == null ? part : result.or(part);
            }
        }
        return result;
    }

    /**
     * 操作规则过滤条件。本模块没有登记操作规则，没有操作规则即不限制：返回 null。
     *
     * @param userId    用户id
     * @param appId     应用id
     * @param entityNum 实体标识
     * @param opKey     操作标识
     * @param param     未使用，调用方传 null
     */
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String opKey, Object param) {
        return null;
    }

    private boolean hasAllDimObjPerm(Long userId, String appId, String entityNum, String permItemId) {
        // An empty app id becomes "", which makes the SQL's "? = ''" test true and ignores the
        // app.
        String app = StringUtils.isEmpty(appId) ? "" : appId;
        return isTopAdmin(userId) || DB.query(DBRoute.permission, ADMIN_TYPE_GRANT_SQL,
            new Object[]{userId, entityNum, permItemId, app, app}, ResultSet::next);
    }

    /**
     * 用户有权的维度对象 -> 经各途径得到时的数据规则id（0 为没有数据规则）
     */
    private Map<Long, Set<Long>> getDimObjRules(Long userId, String appId, String entityNum, String permItemId) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        String dimField = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        // The dimension type is the name of the type that the dimension field refers to; ""
        // switches the type test off.
        String dimType = StringUtils.isEmpty(dimField) ? "" : met.getProperty(dimField).getComplexType().getName();
        String app = StringUtils.isEmpty(appId) ? "" : appId;
        // With old data rules enabled, the rule comes from the role permission detail row itself;
        // otherwise it comes from the left-joined role data rule.
        String roleRule = PermCommonUtil.hasEnableOldDataRule() ? "d.fdataruleid" : "r.fdataruleid";
        // 途径：G 授予权限项，R 直接数据规则，D 直接禁用；维度对象、数据规则、来源、用户字段、维度类型字段、有效期所在表
        String[][] ways = {
            {"G", "a.fdimid", roleRule, "t_perm_userrole a join t_perm_rolepermdetial d on d.froleid = a.froleid" + ROLE_DATA_RULE,
                "a.fuserid", "a.fdimtype", "a"},
            {"G", "a.fdimid", roleRule, "t_perm_usrgrprole a join t_sec_usergroup g on g.fid = a.fusrgrpid and g.fenable = '1'"
                + " join t_sec_usergroupstaff s on s.fusergroupid = a.fusrgrpid join t_perm_rolepermdetial d on d.froleid = a.froleid"
                + ROLE_DATA_RULE, "s.fuserid", "a.fdimtype", "a"},
            {"G", "o.fdimid", roleRule, "t_perm_userbizrole a" + BIZ_ROLE + " join t_perm_bizrolecomrole c on c.fid = b.fid"
                + " join t_perm_rolepermdetial d on d.froleid = c.froleid" + BIZ_ROLE_NOT_DENIED + ROLE_DATA_RULE, "a.fuserid", "o.fdimtype", "a"},
            {"G", "o.fdimid", "0", "t_perm_userbizrole a" + BIZ_ROLE + " join t_perm_bizroleperm d on d.fid = b.fid" + BIZ_ROLE_NOT_DENIED,
                "a.fuserid", "o.fdimtype", "a"},
            {"G", "d.fdimid", "0", "t_perm_userpermdetail d", "d.fuserid", "d.fdimtype", null},
            {"R", "d.fdimid", "d.fdataruleid", "(select fuserid, fdimtype, fdimid, fappid fbizappid, fentitynum fentitytypeid, fpermitemid,"
                + " fdataruleid from t_perm_userdatarule) d", "d.fuserid", "d.fdimtype", null},
            {"D", "d.forgid", "0", "t_perm_disfunperm d", "d.fuserid", "d.fdimtype", null}};
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(64);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Every path is one select sharing the same where clause, and the selects are joined by
        // union all. The data-rule subquery renames its app and entity columns so that d.fbizappid
        // and d.fentitytypeid resolve there too.
        for (String[] way : ways) {
            sql.append(sql.length() == 0 ? "" : " union all ").append(String.format("select '%s', %s, %s from %s where %s = ?"
                + " and d.fentitytypeid = ? and d.fpermitemid = ? and (? = '' or d.fbizappid = ?) and (? = '' or %s = ?)",
                way[0], way[1], way[2], way[3], way[4], way[5]));
            // Each path binds seven values, and each of the four role paths binds two more for
            // validity, 57 in all. List.of takes no null elements, so userId, entityNum and
            // permItemId must be non-null.
            params.addAll(List.of(userId, entityNum, permItemId, app, app, dimType, dimType));
            if (way[6] != null) {
                // A null start or end time means unbounded. Both bounds are inclusive, and one
                // timestamp serves every path.
                sql.append(String.format(" and (%1$s.fstarttime is null or %1$s.fstarttime <= ?) and (%1$s.fendtime is null or %1$s.fendtime >= ?)", way[6]));
                params.addAll(List.of(now, now));
            }
        }
        Map<String, Map<Long, Set<Long>>> kindDimObjRules = DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            Map<String, Map<Long, Set<Long>>> rows = new HashMap<>(4);
            while (rs.next()) {
                // Rows are grouped by kind, then by dimension object in query order. An object
                // reached through several paths collects all their rule ids, with 0 kept once.
                rows.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<>(16)).computeIfAbsent(rs.getLong(2), k -> new LinkedHashSet<>(2))
                    .add(rs.getLong(3));
            }
            return rows;
        });
        Map<Long, Set<Long>> dimObjRules = kindDimObjRules.getOrDefault("G", new LinkedHashMap<>(0));
        // A direct denial removes the object whatever path granted it.
        dimObjRules.keySet().removeAll(kindDimObjRules.getOrDefault("D", new HashMap<>(0)).keySet());
        kindDimObjRules.getOrDefault("R", new HashMap<>(0)).forEach((dimObj, rules) -> {
            // A direct data rule only adds to objects already granted. For example, grants {100:
            // {0}} plus direct rules {100: {9}, 101: {9}} give {100: {0, 9}}.
            if (dimObjRules.containsKey(dimObj)) {
                dimObjRules.get(dimObj).addAll(rules);
            }
        });
        return dimObjRules;
    }

    /**
     * 数据规则的条件转为过滤条件：每行为“字段 比较符 值”（一个值时为该值，否则为值的列表），与上一行按其 logic 以或（"or"）或且连接
     */
    private static QFilter toFilter(FilterCondition condition) {
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> value = row.getValue();
            // A single value is passed as itself, several as the list, and a null list as null.
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(),
                value == null ? null : value.size() == 1 ? value.get(0) : value);
            // Each row joins the filter built so far by its own logic, left to right, so the first
            // row's logic goes unused. No rows gives null.
            filter = filter == null ? one : "or".equalsIgnoreCase(row.getLogic()) ? filter.or(one) : filter.and(one);
        }
        return filter;
    }
}
