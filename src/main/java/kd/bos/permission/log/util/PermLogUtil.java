package kd.bos.permission.log.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 新的权限日志编号
     */
    public static String getPermLogFnumber() {
        return DB.genStringId("t_bd_log");
    }

    /**
     * 对象的日志快照：所列属性的值，引用取其编码
     *
     * @param obj   对象
     * @param props 属性
     * @return 属性 -> 值（保持所列顺序）
     */
    public static Map<String, Object> image(DynamicObject obj, String... props) {
        Map<String, Object> image = new LinkedHashMap<>();
        for (String prop : props) {
            Object value = obj.get(prop);
            image.put(prop, value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value);
        }
        return image;
    }
}
