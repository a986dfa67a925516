/*
 * Reads administrator scheme data: the entry ids of schemes not flagged one-big, the enabled
 * scheme's id, the current user's administrator type in a scheme, and the scheme's users outside
 * one type. getCurEnableSchemeId can feed the other two methods. Given a null scheme id,
 * getCurUserSchemeAdminType returns null and getTransAndOtherAdminTypeUserIds returns an empty
 * set.
 */
package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管理员方案。启用的方案（perm_adminscheme.enable）为当前方案；方案的管理员组各属方案的一个策略分录，
 * 即其管理员类型（perm_admingroup.admintype，如系统、审计、安全管理员）。
 */
public class AdminSchemeHelper {

    /**
     * 非一大策略方案（不是唯一超级管理员的方案）的策略分录标识，按标识排序
     */
    public static Set<Long> getNotOneBigSchemeEntryIdSet() {
        // Under standard SQL a null fisonebig fails the <> test, so entries of schemes with no
        // flag are left out as well.
        String sql = "select e.fentryid from t_perm_adminscheme_entry e join t_perm_adminscheme s on e.fid = s.fid "
                + "where s.fisonebig <> ? order by e.fentryid";
        return DB.query(DBRoute.permission, sql, new Object[]{"1"}, rs -> {
            // LinkedHashSet keeps the ascending order from the order by clause.
            Set<Long> entryIds = new LinkedHashSet<>();
            while (rs.next()) {
                entryIds.add(rs.getLong(1));
            }
            return entryIds;
        });
    }

    /**
     * 当前启用的管理员方案
     *
     * @return 方案id；没有启用的方案时为 null
     */
    public static Long getCurEnableSchemeId() {
        DynamicObject scheme = QueryServiceHelper.queryOne("perm_adminscheme", "id",
                new QFilter[] { new QFilter("enable", "=", "1") });
        return null == scheme ? null : scheme.getLong("id");
    }

    /**
     * 当前用户在方案中的管理员类型：其所在的该方案管理员组的类型
     *
     * @param schemeId 管理员方案id
     * @return 管理员类型（策略分录标识）；当前用户不是该方案的管理员时为 null
     */
    public static Long getCurUserSchemeAdminType(Long schemeId) {
        if (null == schemeId) {
            return null;
        }
        // The type is read through the group reference, limited to groups of this scheme that hold
        // the current user.
        DynamicObject row = QueryServiceHelper.queryOne("perm_useradmingroup", "usergroup.admintype",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("usergroup.adminscheme", "=", schemeId).toArray());
        return null == row ? null : row.getLong("usergroup.admintype");
    }

    /**
     * 方案中不属于给定管理员类型的管理员（其他类型及转授的管理员）
     *
     * @param schemeId 管理员方案id
     * @param adminType 管理员类型；为 null 时方案的全部管理员都算其他类型
     * @return 用户id，不为 null
     */
    public static Set<Long> getTransAndOtherAdminTypeUserIds(Long schemeId, Long adminType) {
        Set<Long> userIds = new HashSet<>(8);
        // An empty mutable set is returned instead of null, so callers can add to it.
        if (null == schemeId) {
            return userIds;
        }
        QFilter filter = new QFilter("usergroup.adminscheme", "=", schemeId);
        if (null != adminType) {
            // Adds the condition that the group's type differs from adminType or is null. For
            // example, with adminType 5 and users in groups typed 5, 7 and untyped, the users of 7
            // and of the untyped group are returned.
            filter.and(new QFilter("usergroup.admintype", "!=", adminType).or(new QFilter("usergroup.admintype", "is null", null)));
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_useradmingroup", "user", filter.toArray())) {
            userIds.add(row.getLong("user"));
        }
        return userIds;
    }
}
