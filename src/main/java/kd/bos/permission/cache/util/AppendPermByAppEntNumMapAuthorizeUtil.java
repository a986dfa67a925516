package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * 按应用实体对应补齐权限项：策略分录在旧应用旧实体上已有的每个权限项，在新应用新实体上也授予
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {

    /**
     * 每行为 [旧应用, 旧实体, 新应用, 新实体, 策略分录标识[]]；空行跳过
     *
     * @param list        待补齐的行
     * @param processInfo 处理信息，可为 null
     */
    public static PermResult upgrade(List<Object[]> list, StringBuilder processInfo) {
        return AdminSchemePermGrant.upgrade(list, processInfo,
                (row, grant) -> grant.grantLike(row[4], row[0], row[1], null, row[2], row[3], null));
    }
}
