// Stand-in for the host platform: the shape of an entity, an entry, or a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态对象类型：表、主键及各属性对应的字段。查询结果行的类型没有表，属性即所选字段名。
 */
public class DynamicObjectType {

    /** The primary key property of every entity and entry. */
    public static final String PK = "id";

    /** What a property holds. */
    public enum Kind { STRING, LONG, INT, BOOLEAN, DATE, REF, ENTRY }

    /**
     * One property: its column and kind; a reference names its target entity, an entry its row type.
     */
    public static final class Prop {

        public final String name;

        public final String column;

        public final Kind kind;

        public final String refEntity;

        public final DynamicObjectType entryType;

        public Prop(String name, String column, Kind kind, String refEntity, DynamicObjectType entryType) {
            this.name = name;
            this.column = column;
            this.kind = kind;
            this.refEntity = refEntity;
            this.entryType = entryType;
        }
    }

    private final String name;

    private final String table;

    private final String pkColumn;

    private final boolean stringPk;

    private final String parentColumn;

    private final Map<String, Prop> properties;

    public DynamicObjectType(String name, String table, String pkColumn, boolean stringPk, String parentColumn,
                             Map<String, Prop> properties) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.stringPk = stringPk;
        this.parentColumn = parentColumn;
        this.properties = properties;
    }

    /**
     * The type of a query row: its properties are the selected names, with no table behind them.
     */
    public static DynamicObjectType ofRow(String name, Collection<String> fieldNames) {
        Map<String, Prop> props = new LinkedHashMap<>();
        fieldNames.forEach(field -> props.put(field, new Prop(field, null, Kind.STRING, null, null)));
        return new DynamicObjectType(name, null, null, false, null, props);
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /** The column that holds the parent's key; null unless this is an entry. */
    public String getParentColumn() {
        return parentColumn;
    }

    /** The property, or null when the type has none of that name. */
    public Prop getProp(String propName) {
        return properties.get(propName);
    }

    public Map<String, Prop> getProps() {
        return Collections.unmodifiableMap(properties);
    }

    /** The pk of an object not saved yet. */
    public Object emptyPk() {
        return stringPk ? "" : (Object) 0L;
    }
}
