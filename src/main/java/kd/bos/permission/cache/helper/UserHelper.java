/*
 * Looks up users for the permission module: by id, number or name, by id list for logs, and for
 * the user picker. The picker condition is built by getUserF7QfilterList and run by getF7Users
 * against bos_user. It starts from an always-true filter, adds each restriction that is given, and
 * then removes or adds the listed users.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.user.PermUser;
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
        // Each row becomes a User, and User equality compares only the id.
        return FieldValueQuery.groupByField("bos_user", "id, number, name", values, field,
                row -> new User(row.getLong("id"), row.getString("number"), row.getString("name")));
    }

    /**
     * 用户选择（F7）的范围：启用、禁用状态在给定取值中的用户，可按内外部类型与当前管理员可管理的用户收窄，
     * 再排除或补入指定的用户。
     *
     * @param excludeUsers 指定的用户是要排除（true）还是要补入（false）
     * @param orgBaseAdmin 为 TRUE 时不按当前管理员可管理的用户收窄（可看到全局集团的用户）
     * @param externalUserType 内外部用户："all" 为全部，否则为用户类型
     * @param userIds 指定的用户id
     * @param fifthParam 未使用（调用方都传 true，其含义代码中无从得知）
     * @param enables 启用状态（enable）的取值
     * @param forbiddens 禁用状态（isforbidden）的取值
     * @param extParam 未使用
     * @return 过滤条件，全部满足的用户在范围内
     */
    public static List<QFilter> getUserF7QfilterList(boolean excludeUsers, Boolean orgBaseAdmin, String externalUserType,
            Set<Long> userIds, boolean fifthParam, Set<String> enables, Set<String> forbiddens, Object extParam) {
        // The constant-true base lets each optional restriction be appended with and, and leaves
        // the range unrestricted when none applies.
        QFilter range = new QFilter("1", "=", 1);
        if (null != enables && !enables.isEmpty()) {
            range.and(new QFilter("enable", "in", enables));
        }
        if (null != forbiddens && !forbiddens.isEmpty()) {
            range.and(new QFilter("isforbidden", "in", forbiddens));
        }
        // Any value other than "all" is parsed as a numeric user type, so a non-numeric value
        // throws NumberFormatException.
        if (!"all".equals(externalUserType)) {
            range.and(UserUtils.getUserTypesLikeFilter(List.of(Long.valueOf(externalUserType))));
        }
        // A null orgBaseAdmin is treated like FALSE, so the current user's managed users narrow
        // the range unless TRUE is passed.
        if (!Boolean.TRUE.equals(orgBaseAdmin)) {
            QFilter chargeFilter = UserUtils.getAdminChargeUsersFilter(RequestContext.get().getCurrUserId(), null, null);
            // A null charge filter adds no restriction.
            if (null != chargeFilter) {
                range.and(chargeFilter);
            }
        }
        if (null != userIds && !userIds.isEmpty()) {
            QFilter userFilter = new QFilter("id", excludeUsers ? "not in" : "in", userIds);
            // Excluding ands a not-in, which removes the listed users from the range. Including
            // ors an in, so a listed user 7 is still picked even if disabled or outside the
            // managed users.
            range = excludeUsers ? range.and(userFilter) : range.or(userFilter);
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(range);
        return filters;
    }

    /**
     * 用户选择（F7）范围内的用户，参数同 getUserF7QfilterList
     *
     * @return 用户（id、工号、姓名）
     */
    public static Set<PermUser> getF7Users(boolean excludeUsers, Boolean orgBaseAdmin, String externalUserType,
            Set<Long> userIds, boolean fifthParam, Set<String> enables, Set<String> forbiddens, Object extParam) {
        List<QFilter> filters = getUserF7QfilterList(excludeUsers, orgBaseAdmin, externalUserType, userIds,
                fifthParam, enables, forbiddens, extParam);
        Set<PermUser> users = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, number, name", filters.toArray(new QFilter[0]))) {
            users.add(new PermUser(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return users;
    }

    /**
     * 按id取用户（供权限日志列出受影响的用户）；不存在的id略去
     *
     * @param userIds 用户id
     * @param lang    语言；本构建的用户名称只有一种语言
     * @return 用户
     */
    public static List<User> getUserListBySet(Set<Long> userIds, String lang) {
        List<User> users = new ArrayList<>(8);
        // A null or empty id set returns an empty list without querying.
        if (null == userIds || userIds.isEmpty()) {
            return users;
        }
        // Ids with no user row are simply absent, and the result order follows the query, not the
        // input set.
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, number, name",
                new QFilter[] { new QFilter("id", "in", userIds) })) {
            users.add(new User(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return users;
    }
}
