package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * 按应用补齐权限项：给策略分录授予所列各应用中实体的权限项
 */
public class AppendPermItemAuthByAppUpgradeUtil {

    /**
     * 每行为 [应用标识[], 实体, 权限项, 策略分录标识[]]；空行跳过
     *
     * @param list        待补齐的行
     * @param processInfo 处理信息，可为 null
     */
    public static PermResult upgrade(List<Object[]> list, StringBuilder processInfo) {
        return AdminSchemePermGrant.upgrade(list, processInfo, (row, grant) -> {
            for (Object app : AdminSchemePermGrant.values(row[0])) {
                grant.grant(row[3], app, row[1], row[2]);
            }
        });
    }
}
