// Stand-in for the host platform: an entity's data, held by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态对象。引用属性持有被引用的对象（按需加载），"引用_id" 给出其主键；分录为 {@link DynamicObjectCollection}；
 * "引用.属性" 经引用取值；未设值的布尔属性为 false。类型没有的属性会抛出异常。目标实体写作 "@属性" 的引用按该属性的值加载。
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type.getTable() != null) {
            values.put(DynamicObjectType.PK, type.emptyPk());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(DynamicObjectType.PK);
    }

    public Object get(String name) {
        Prop prop = type.getProp(name);
        if (prop != null) {
            if (prop.kind == Kind.ENTRY) {
                return values.computeIfAbsent(name, key -> new DynamicObjectCollection(prop.entryType));
            }
            if (prop.kind == Kind.BOOLEAN) {
                return toBoolean(values.get(name));
            }
            return prop.kind == Kind.REF ? getDynamicObject(name) : values.get(name);
        }
        if (DynamicObjectType.PK.equals(name) && type.getTable() != null) {
            return getPkValue();
        }
        Prop ref = refOfIdName(name);
        if (ref != null) {
            Object value = values.get(ref.name);
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            return value == null ? emptyId(ref) : value;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProp(name.substring(0, dot)) != null) {
            DynamicObject target = getDynamicObject(name.substring(0, dot));
            return target == null ? null : target.get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    /**
     * 设值。引用可设为对象、主键或空串；"引用_id" 设主键。
     */
    public void set(String name, Object value) {
        Prop prop = type.getProp(name);
        if (prop == null && DynamicObjectType.PK.equals(name) && type.getTable() != null) {
            values.put(name, type.isStringPk() || value == null ? value : toLong(value));
            return;
        }
        if (prop == null) {
            prop = refOfIdName(name);
            if (prop == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
        }
        values.put(prop.name, convert(prop, value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /**
     * 被引用的对象；只有主键时按主键加载，找不到为 null。
     */
    public DynamicObject getDynamicObject(String name) {
        Prop prop = type.getProp(name);
        Object value = prop == null ? get(name) : values.get(name);
        if (prop == null || prop.kind != Kind.REF || value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String refEntity = prop.refEntity.startsWith("@") ? getString(prop.refEntity.substring(1)) : prop.refEntity;
        DynamicObject target = BusinessDataServiceHelper.loadSingleFromCache(value, refEntity);
        values.put(name, target);
        return target;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private Prop refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        Prop prop = type.getProp(name.substring(0, name.length() - 3));
        return prop != null && prop.kind == Kind.REF ? prop : null;
    }

    private static Object emptyId(Prop ref) {
        return EntityMetadataCache.getDataEntityType(ref.refEntity).emptyPk();
    }

    private static Object convert(Prop prop, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        switch (prop.kind) {
            case REF:
                if (value.toString().trim().isEmpty() || Long.valueOf(0L).equals(value)) {
                    return null;
                }
                return EntityMetadataCache.getDataEntityType(prop.refEntity).isStringPk() ? value.toString() : (Object) toLong(value);
            case BOOLEAN:
                return toBoolean(value);
            case LONG:
                return value instanceof String && ((String) value).trim().isEmpty() ? null : (Object) toLong(value);
            default:
                return value;
        }
    }

    /** Booleans are stored as '1'/'0'; "true" reads as true too. */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValueExact();
    }
}
