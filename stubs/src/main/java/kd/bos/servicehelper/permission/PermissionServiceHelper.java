// Stand-in for the host platform: its door to the permission module, handing each call on to the module.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermissionServiceImplFactory;

/**
 * 权限服务入口，调用交给权限模块的实现。
 */
public class PermissionServiceHelper {

    /**
     * 用户是否为管理员。
     */
    public static boolean isAdminUser(long userId) {
        return impl().isAdminUser(userId);
    }

    /**
     * 是否启用了旧版管理员。
     */
    public static boolean hasEnableOldAdmin() {
        return impl().hasEnableOldAdmin();
    }

    /**
     * 管理员可管理的用户。
     */
    public static UserScopeResult getAdminChargeUser(long userId, boolean mustQueryAll) {
        return impl().getAdminChargeUser(userId, mustQueryAll);
    }

    /**
     * 升级：按实体权限项为管理员方案的策略分录补齐权限项。
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> list, StringBuilder processInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(list, processInfo);
    }

    /**
     * 升级：按应用为管理员方案的策略分录补齐权限项。
     */
    public static PermResult appendPermItemAuthByAppUpgrade(List<Object[]> list, StringBuilder processInfo) {
        return AppendPermItemAuthByAppUpgradeUtil.upgrade(list, processInfo);
    }

    /**
     * 这些通用角色的功能权限涉及的应用与实体（应用id -> 实体编码）。
     */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        return PermRoleHelper.getAppEntityByRoleSet(roleIds);
    }

    private static AbstractPermissionServiceImpl impl() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
