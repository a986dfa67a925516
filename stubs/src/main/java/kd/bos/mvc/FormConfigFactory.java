// Stand-in for the host platform: each user's cached rights to show forms, which permission changes cancel.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表单配置工厂。按用户缓存其可显示的表单（"应用|实体"）；权限变化时作废。
 */
public class FormConfigFactory {

    private static final Map<Long, Set<String>> SHOW_FORM_RIGHTS = new ConcurrentHashMap<>();

    /**
     * 作废这些用户的全部表单显示权。
     */
    public static void cancelShowFormRights(List<Long> userIds) {
        userIds.forEach(SHOW_FORM_RIGHTS::remove);
    }

    /**
     * 作废这些用户在所列应用与实体（{应用: 实体}）上的显示权。
     */
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntityList) {
        for (Long userId : userIds) {
            Set<String> rights = SHOW_FORM_RIGHTS.get(userId);
            if (rights != null) {
                appEntityList.forEach(appEntity -> appEntity.forEach((app, entity) -> rights.remove(app + "|" + entity)));
            }
        }
    }
}
