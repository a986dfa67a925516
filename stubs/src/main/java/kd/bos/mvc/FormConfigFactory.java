// Stand-in for the host platform: the per-user cache of the forms a user may open.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表单配置：按用户缓存其可打开的表单，权限变化后清除。
 */
public class FormConfigFactory {

    private static final Map<Long, Set<String>> SHOW_FORM_RIGHTS = new ConcurrentHashMap<>();

    /**
     * 清除这些用户可打开表单的缓存。
     */
    public static void cancelShowFormRights(List<Long> userIds) {
        SHOW_FORM_RIGHTS.keySet().removeAll(userIds);
    }
}
