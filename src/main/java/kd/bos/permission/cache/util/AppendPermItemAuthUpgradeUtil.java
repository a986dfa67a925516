package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * 按实体权限项补齐权限项：已有旧实体旧权限项授权的策略分录，补上新实体新权限项（应用沿用旧授权的）
 */
public class AppendPermItemAuthUpgradeUtil {

    /**
     * 每行为 [旧实体, 旧权限项, 新实体, 新权限项, 策略分录标识[]]；旧实体为空时直接授予；空行跳过
     *
     * @param list        待补齐的行
     * @param processInfo 处理信息，可为 null
     */
    public static PermResult upgrade(List<Object[]> list, StringBuilder processInfo) {
        return AdminSchemePermGrant.upgrade(list, processInfo,
                (row, grant) -> grant.grantLike(row[4], null, row[0], row[1], null, row[2], row[3]));
    }
}
