package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * 为管理员功能补齐权限项：给策略分录授予应用中实体的权限项
 */
public class AppendPermByAdminUpgradeUtil {

    /**
     * 每行为 [应用标识, 实体, 权限项, 策略分录标识[]]；空行跳过
     *
     * @param list        待补齐的行
     * @param processInfo 处理信息，可为 null
     */
    public static PermResult upgrade(List<Object[]> list, StringBuilder processInfo) {
        return AdminSchemePermGrant.upgrade(list, processInfo,
                (row, grant) -> grant.grant(row[3], row[0], row[1], row[2]));
    }
}
