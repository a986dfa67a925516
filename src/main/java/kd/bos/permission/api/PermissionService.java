package kd.bos.permission.api;

/**
 * 权限服务：平台经 ServiceFactory 取得它的实现
 */
public interface PermissionService {

    /**
     * 用户在应用下对实体是否有某权限项的权限
     *
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 权限项id
     * @return 有权限为 true
     */
    boolean checkPermission(long userId, String appId, String entityNum, String permItemId);
}
