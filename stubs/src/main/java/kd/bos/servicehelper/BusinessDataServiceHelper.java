// Stand-in for the host platform: loads and creates entity objects.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据服务：加载实体对象及其分录。指定属性时只加载这些属性（主键总在）；"引用.属性" 加载该引用；分录的字段可不带分录名，即加载该分录。
 * 找不到时单个加载返回 null。缓存版本与直接加载相同。
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return EntityQuery.load(type, pks, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityQuery.load(type(entityName, selectProperties), null, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(EntityQuery.load(EntityMetadataCache.getDataEntityType(entityName), new Object[]{pk}, null));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(EntityQuery.load(EntityMetadataCache.getDataEntityType(entityName), null, filters));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(EntityQuery.load(type(entityName, selectProperties), null, filters));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    /** The entity with the top-level properties that the select list names. */
    private static MainEntityType type(String entityName, String selectProperties) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> names = new LinkedHashSet<>();
        for (String[] field : EntityQuery.selectFields(selectProperties)) {
            String name = field[0].split("\\.")[0];
            name = type.getProp(name) == null && name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
            name = type.getProp(name) == null ? entryOf(type, name) : name;
            if (!DynamicObjectType.PK.equals(name)) {
                names.add(name);
            }
        }
        return type.subType(names);
    }

    /** The entry that holds a field named without its entry, or the name itself when none does. */
    private static String entryOf(MainEntityType type, String fieldName) {
        for (DynamicObjectType.Prop prop : type.getProps().values()) {
            if (prop.entryType != null && prop.entryType.getProp(fieldName) != null) {
                return prop.name;
            }
        }
        return fieldName;
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
