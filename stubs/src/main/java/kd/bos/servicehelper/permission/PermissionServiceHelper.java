// Stand-in for the host platform: its door to the permission module, handing each call on to the module.
package kd.bos.servicehelper.permission;

/**
 * 权限服务入口，调用交给权限模块的实现。
 */
public class PermissionServiceHelper {
}
