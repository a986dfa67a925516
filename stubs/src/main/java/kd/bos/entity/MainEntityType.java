// Stand-in for the host platform: an entity's type as its metadata describes it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/**
 * 实体主类型。
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String table, String pkColumn, boolean stringPk, Map<String, Prop> properties) {
        super(name, table, pkColumn, stringPk, null, properties);
    }

    /**
     * The same entity with only the named properties (the pk always stays).
     */
    public MainEntityType subType(Iterable<String> propNames) {
        Map<String, Prop> props = new LinkedHashMap<>();
        for (String propName : propNames) {
            props.put(propName, property(propName));
        }
        return new MainEntityType(getName(), getTable(), getPkColumn(), isStringPk(), props);
    }

    /**
     * 所有字段，含分录字段，按标识。
     */
    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        getProps().values().forEach(prop -> {
            fields.put(prop.name, prop);
            if (prop.kind == Kind.ENTRY) {
                fields.putAll(prop.entryType.getProps());
            }
        });
        return fields;
    }

    /**
     * 基础资料属性；不是引用时为 null。
     */
    public BasedataProp getProperty(String propName) {
        Prop prop = property(propName);
        // Only a reference property gives an object here and any other kind gives null, whereas
        // the platform returns a property object for every kind of field.
        return prop.kind == Kind.REF ? new BasedataProp(prop.refEntity) : null;
    }

    private Prop property(String propName) {
        Prop prop = getProp(propName);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + getName() + " has no property " + propName);
        }
        return prop;
    }
}
