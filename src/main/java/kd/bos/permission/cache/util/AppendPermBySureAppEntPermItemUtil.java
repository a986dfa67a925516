package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * 按确定的应用、实体、权限项补齐权限项：已有旧授权的策略分录，补上新授权
 */
public class AppendPermBySureAppEntPermItemUtil {

    /**
     * 每行为 [旧应用, 旧实体, 旧权限项, 新应用, 新实体, 新权限项, 策略分录标识[]]；旧实体为空时直接授予；空行跳过
     *
     * @param list        待补齐的行
     * @param processInfo 处理信息，可为 null
     */
    public static PermResult upgrade(List<Object[]> list, StringBuilder processInfo) {
        return AdminSchemePermGrant.upgrade(list, processInfo,
                (row, grant) -> grant.grantLike(row[6], row[0], row[1], row[2], row[3], row[4], row[5]));
    }
}
