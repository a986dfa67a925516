// Stand-in for the host platform: its door to the permission module, handing each call on to the module.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.model.PermResult;

/**
 * 权限服务入口，调用交给权限模块的实现。
 */
public class PermissionServiceHelper {

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> list, StringBuilder processInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(list, processInfo);
    }

    public static PermResult appendPermItemAuthByAppUpgrade(List<Object[]> list, StringBuilder processInfo) {
        return AppendPermItemAuthByAppUpgradeUtil.upgrade(list, processInfo);
    }
}
