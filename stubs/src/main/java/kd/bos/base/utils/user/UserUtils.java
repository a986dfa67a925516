// Stand-in for the host platform: user filters (user types, the users an admin is in charge of).
package kd.bos.base.utils.user;

import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户工具。用户类型存在 bos_user.usertype 中，多个类型以逗号分隔，如 "1,2"。
 */
public class UserUtils {

    /**
     * 用户类型包含任一给定类型的用户。
     */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypes) {
        QFilter filter = new QFilter("1", "=", 0);
        for (Long userType : userTypes) {
            filter.or(new QFilter("usertype", "=", String.valueOf(userType)))
                .or(new QFilter("usertype", "like", userType + ",%"))
                .or(new QFilter("usertype", "like", "%," + userType))
                .or(new QFilter("usertype", "like", "%," + userType + ",%"));
        }
        return filter;
    }

    /**
     * 管理员可管理的用户；可管理全部用户时为 null（不加限制）。
     *
     * @param userId 管理员id
     * @param lsp 列表参数，未使用
     * @param extParam 未使用
     */
    public static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter lsp, Object extParam) {
        UserScopeResult scope = PermissionServiceHelper.getAdminChargeUser(userId, false);
        return scope.isAllUser() ? null : new QFilter("id", "in", scope.getUserIDs());
    }
}
