/*
 * Resolves permission service objects from a short service name. A static registry maps each name
 * to a fully qualified class name; it is filled when the class loads and can be extended or
 * overridden through putService. getService(String) looks up the class name and hands it to
 * TypesContainer to fetch or create a singleton, and it throws when the name is unknown. The typed
 * getService(Class) first checks a per-thread map of ready instances keyed by simple class name,
 * and falls back to the registry only when that map is absent or lacks the key.
 */
package kd.bos.permission.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 权限接口服务实现类工厂
 */
public class PermServiceFactory {

    /**
     * Keys are short service names and values are class names that are loaded later by name;
     * putService adds or replaces entries here.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    private static Log log = LogFactory.getLog("PermApiServiceFactory");
    /**
     * Per-thread instances keyed by simple class name; when present for the current thread, they
     * take priority over the registry.
     */
    private static final ThreadLocal<Map<String, Object>> serviceInstanceMap = new ThreadLocal<>();
    static {
        serviceMap.put("AdminGroupService", "kd.bos.permission.service.AdminGroupService");
        serviceMap.put("AdmGrpFunpermService", "kd.bos.permission.service.admingroup.AdmGrpFunpermService");
        serviceMap.put("AdmGrpBizUnitService", "kd.bos.permission.service.admingroup.AdmGrpBizUnitService");
        serviceMap.put("AdmGrpOrgService", "kd.bos.permission.service.admingroup.AdmGrpOrgService");
        serviceMap.put("AdmGrpOrgAddUserService", "kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService");
        serviceMap.put("AdmGrpAppService", "kd.bos.permission.service.admingroup.AdmGrpAppService");
        serviceMap.put("UserAdmGrpService", "kd.bos.permission.service.admingroup.UserAdmGrpService");
        serviceMap.put("ComRoleFuncPermService", "kd.bos.permission.service.comrole.ComRoleFuncPermService");
        serviceMap.put("ComRoleService", "kd.bos.permission.service.ComRoleService");
        serviceMap.put("UserRoleService", "kd.bos.permission.service.UserRoleService");
        serviceMap.put("UsrGrpRoleService", "kd.bos.permission.service.UsrGrpRoleService");
        serviceMap.put("BusiRoleService", "kd.bos.permission.service.BusiRoleService");
        serviceMap.put("UserBusiRoleService", "kd.bos.permission.service.UserBusiRoleService");
        serviceMap.put("UserDirectPermService", "kd.bos.permission.service.UserDirectPermService");
        serviceMap.put("UserDisPermService", "kd.bos.permission.service.UserDisPermService");
        serviceMap.put("OperationRuleService", "kd.bos.permission.service.OperationRuleService");
        serviceMap.put("PermissionServiceHelper", "kd.bos.servicehelper.permission.PermissionServiceHelper");
        serviceMap.put("BosOrgPermCtrlTypeExt", "kd.bos.permission.service.permctrltype.BosOrgPermCtrlTypeExt");
    }

    /**
     * 强转成某个特定的类，注意传入的类的简单类名是唯一的
     *
     * @param clazz
     *            目标类
     * 
     * @return T service，以类的简单类名查找
     */
    public static <T> T getService(Class<T> clazz) {
        // The lookup uses only the simple name, so ComRoleService from any package maps to the key
        // "ComRoleService"; two classes sharing a simple name resolve to the same entry.
        String key = clazz.getSimpleName();
        // When the current thread's map holds the key, that object is returned directly and
        // neither the registry nor TypesContainer is consulted.
        if (serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(key)) {
            return (T)serviceInstanceMap.get().get(key);
        }
        // The cast is unchecked, so a registered class that is not a T fails with
        // ClassCastException only where the caller uses the result as T.
        return (T)getService(key);
    }

    /**
     * 注册实现类
     */
    public static void putService(String serviceName, String serviceImpl) {
        // HashMap.put overwrites, so registering an existing name such as "ComRoleService"
        // replaces the default implementation for all later lookups.
        serviceMap.put(serviceName, serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name throws a RuntimeException whose localized message carries both the
        // service name and the current application name.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "PermServiceFactory_0", "bos-mservice-permission",
                new Object[0]), serviceName, appName));
        }
        // 按类名获取或注册单例对象
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
    
    
}
