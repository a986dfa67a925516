// Stand-in for the host platform: deletes entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

/**
 * 删除服务。
 */
public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        EntityQuery.delete(EntityMetadataCache.getDataEntityType(entityName), null, filters);
    }
}
