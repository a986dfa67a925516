// Stand-in for the host platform: saves entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.EntityQuery;

/**
 * 保存服务：新对象在此得到主键；分录整体替换。
 */
public class SaveServiceHelper {

    /**
     * @return 保存后的对象
     */
    public static Object[] save(DynamicObject[] objects) {
        EntityQuery.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        EntityQuery.save(objects);
    }
}
