package kd.bos.permission.util;

import kd.bos.permission.service.PermissionServiceImpl;

/**
 * 权限服务实现的工厂
 */
public class PermissionServiceImplFactory {

    private static final PermissionServiceImpl IMPL = new PermissionServiceImpl();

    /**
     * 权限服务的实现
     *
     * @param param 未使用，调用方传 null
     * @return 权限服务实现（AbstractPermissionServiceImpl 的子类）
     */
    public static Object getImpl(Object param) {
        return IMPL;
    }
}
