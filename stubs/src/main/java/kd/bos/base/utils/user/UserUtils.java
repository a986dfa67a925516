// Stand-in for the host platform: the user module's user-type helpers and user filters.
package kd.bos.base.utils.user;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 人员工具。人员类型有两种写法：usertype 为逗号分隔的类型ID，usertypes 为多选的类型（每行 fbasedataid）。
 */
public class UserUtils {

    /**
     * 所有人员类型，按ID。
     */
    public static Map<Object, DynamicObject> getAllUserType() {
        Map<Object, DynamicObject> userTypes = new LinkedHashMap<>();
        for (DynamicObject userType : BusinessDataServiceHelper.load("bos_usertype", "id,number,name", null)) {
            userTypes.put(userType.getPkValue(), userType);
        }
        return userTypes;
    }

    /**
     * 使 usertype 与 usertypes 一致：usertype 不为空时按它重建 usertypes（未知ID略过），否则由 usertypes 生成 usertype。
     */
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypes) {
        DynamicObjectCollection rows = user.getDynamicObjectCollection("usertypes");
        String typeIds = user.getString("usertype");
        if (StringUtils.isBlank(typeIds)) {
            StringJoiner joiner = new StringJoiner(",");
            rows.forEach(row -> joiner.add(row.getString("fbasedataid_id")));
            user.set("usertype", joiner.toString());
            return;
        }
        Set<String> ids = Arrays.stream(typeIds.split(",")).map(String::trim).collect(Collectors.toSet());
        rows.clear();
        for (DynamicObject userType : userTypes.values()) {
            if (ids.contains(userType.getPkValue().toString())) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid", userType);
                rows.add(row);
            }
        }
    }

    /**
     * usertype 包含任一给定类型的人员。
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
     * 管理员可管理的人员；可管理全部人员时为 null（不加限制）。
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
