// Stand-in for the host platform: closing users' open forms when their permissions change, recorded by user.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表单配置工厂。权限变化时作废用户的表单显示权（平台关闭其已打开的表单），按用户记下作废了什么：
 * "*" 为全部表单，否则为 "应用|实体"。
 */
public class FormConfigFactory {

    private static final Map<Long, Set<String>> CANCELLED = new ConcurrentHashMap<>();

    /**
     * 作废这些用户的全部表单显示权。
     */
    public static void cancelShowFormRights(List<Long> userIds) {
        userIds.forEach(userId -> cancelled(userId).add("*"));
    }

    /**
     * 作废这些用户在所列应用与实体（{应用: 实体}）上的显示权。
     */
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntityList) {
        for (Long userId : userIds) {
            appEntityList.forEach(appEntity -> appEntity.forEach((app, entity) -> cancelled(userId).add(app + "|" + entity)));
        }
    }

    /**
     * 已为该用户作废的表单显示权（"*" 或 "应用|实体"）。
     */
    public static Set<String> cancelled(Long userId) {
        return CANCELLED.computeIfAbsent(userId, key -> ConcurrentHashMap.newKeySet());
    }
}
