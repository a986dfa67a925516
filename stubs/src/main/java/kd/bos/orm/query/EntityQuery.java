// Stand-in for the host platform: turns entity reads and writes into SQL on the entities' tables.
package kd.bos.orm.query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * One SQL statement over an entity: property paths become columns ("ref.prop" and "entry.prop" join
 * the tables behind them, "ref_id" and a bare reference give its key), filters become the WHERE
 * clause. The static methods query rows, load, save and delete objects with their entries.
 */
public final class EntityQuery {

    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");

    /** A resolved property path: its SQL expression, what it holds, and a reference's target. */
    static final class Column {

        final String expr;

        final Kind kind;

        final String refEntity;

        Column(String expr, Kind kind, String refEntity) {
            this.expr = expr;
            this.kind = kind;
            this.refEntity = refEntity;
        }
    }

    private final MainEntityType type;

    private final StringBuilder joins = new StringBuilder();

    private final Map<String, String> aliases = new HashMap<>();

    private final List<Object> params = new ArrayList<>();

    private boolean entryJoined;

    private EntityQuery(MainEntityType type) {
        this.type = type;
    }

    /**
     * Flat rows for a select list ("a.b", "ref_id", "x as y"), one per entry row when entry fields are
     * selected. Each row maps the selected names, in order, to their values.
     */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        EntityQuery query = new EntityQuery(EntityMetadataCache.getDataEntityType(entity));
        List<String> keys = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String[] field : selectFields(selectFields)) {
            Column column = query.column(field[0]);
            keys.add(field[1]);
            columns.add(column);
            select.append(select.length() == 0 ? "" : ", ").append(column.expr);
        }
        boolean entryInSelect = query.entryJoined;
        String where = query.where(filters);
        String order = query.orderBy(orderBy);
        String sql = "SELECT " + (query.entryJoined && !entryInSelect ? "DISTINCT " : "") + select + query.from() + where + order;
        return DB.query(DBRoute.base, sql, query.params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < keys.size(); i++) {
                    row.put(keys.get(i), fromDb(columns.get(i), rs.getObject(i + 1)));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * The "path" and "name" of each item of a select list.
     */
    public static List<String[]> selectFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String token : selectFields.split(",")) {
            String field = token.trim();
            if (field.isEmpty()) {
                continue;
            }
            Matcher as = AS.matcher(field);
            fields.add(as.matches() ? new String[]{as.group(1).trim(), as.group(2)} : new String[]{field, field});
        }
        return fields;
    }

    /**
     * Objects with their entries, by pk (in the order given, missing ones left out) or, when pks is
     * null, by filters. References are loaded when first asked for.
     */
    public static List<DynamicObject> load(MainEntityType type, Object[] pks, QFilter[] filters) {
        // Filters may name properties that a partly loaded type leaves out.
        MainEntityType entity = EntityMetadataCache.getDataEntityType(type.getName());
        List<Object> ids = pks == null ? selectPks(entity, filters) : normalize(type, Arrays.asList(pks));
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        if (!ids.isEmpty()) {
            readRows(type, type.getPkColumn(), ids, objects, null);
        }
        if (!objects.isEmpty()) {
            loadEntries(type, objects);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            if (objects.containsKey(id)) {
                result.add(objects.get(id));
            }
        }
        return result;
    }

    /**
     * Inserts or updates each object and replaces its entries, in one transaction. A new object gets
     * its pk here.
     */
    public static void save(DynamicObject[] objects) {
        inTransaction(() -> {
            for (DynamicObject object : objects) {
                saveRow(object, null, null);
            }
        });
    }

    /**
     * Deletes the objects that match the filters, or those with the given pks, with their entries.
     */
    public static int delete(MainEntityType type, Object[] pks, QFilter[] filters) {
        List<Object> ids = pks == null ? selectPks(type, filters) : normalize(type, Arrays.asList(pks));
        if (ids.isEmpty()) {
            return 0;
        }
        inTransaction(() -> {
            deleteEntries(type, ids);
            DB.execute(DBRoute.base, "DELETE FROM " + type.getTable() + " WHERE " + type.getPkColumn() + in(ids.size()), ids.toArray());
        });
        return ids.size();
    }

    private static void inTransaction(Runnable work) {
        try (TXHandle tx = TX.required()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * The column of a property path, adding the joins it needs.
     */
    Column column(String path) {
        String[] segments = path.split("\\.");
        DynamicObjectType current = type;
        String alias = "m";
        String prefix = "";
        for (int i = 0; i < segments.length - 1; i++) {
            Prop prop = current.getProp(segments[i]);
            if (prop == null || prop.kind != Kind.REF && prop.kind != Kind.ENTRY) {
                throw unknown(current, segments[i]);
            }
            prefix = prefix + segments[i] + ".";
            String parentAlias = alias;
            DynamicObjectType parent = current;
            DynamicObjectType target = prop.kind == Kind.REF ? EntityMetadataCache.getDataEntityType(prop.refEntity) : prop.entryType;
            alias = aliases.computeIfAbsent(prefix, key -> {
                String newAlias = "j" + aliases.size();
                String on = prop.kind == Kind.REF ? newAlias + "." + target.getPkColumn() + " = " + parentAlias + "." + prop.column
                    : newAlias + "." + target.getParentColumn() + " = " + parentAlias + "." + parent.getPkColumn();
                joins.append(" LEFT JOIN ").append(target.getTable()).append(' ').append(newAlias).append(" ON ").append(on);
                return newAlias;
            });
            entryJoined |= prop.kind == Kind.ENTRY;
            current = target;
        }
        String last = segments[segments.length - 1];
        Prop prop = current.getProp(last);
        if (prop == null && last.endsWith("_id")) {
            prop = current.getProp(last.substring(0, last.length() - 3));
            prop = prop != null && prop.kind == Kind.REF ? prop : null;
        }
        if (prop != null && prop.kind != Kind.ENTRY) {
            return new Column(alias + "." + prop.column, prop.kind, prop.refEntity);
        }
        if (prop == null && DynamicObjectType.PK.equals(last)) {
            return new Column(alias + "." + current.getPkColumn(), current.isStringPk() ? Kind.STRING : Kind.LONG, null);
        }
        throw unknown(current, last);
    }

    /**
     * Adds a filter value as a parameter, in the form its column holds, and returns its placeholder.
     */
    String param(Column column, Object value) {
        params.add(column == null ? value : toDb(column.kind, column.refEntity, value));
        return "?";
    }

    private String where(QFilter[] filters) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " WHERE (" : " AND (").append(filter.toSql(this)).append(')');
                }
            }
        }
        return where.toString();
    }

    private String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder order = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(parts[0]).expr);
            if (parts.length > 1) {
                order.append(' ').append(parts[1]);
            }
        }
        return order.toString();
    }

    private String from() {
        return " FROM " + type.getTable() + " m" + joins;
    }

    private static List<Object> selectPks(MainEntityType type, QFilter[] filters) {
        EntityQuery query = new EntityQuery(type);
        String where = query.where(filters);
        String sql = "SELECT DISTINCT m." + type.getPkColumn() + query.from() + where + " ORDER BY m." + type.getPkColumn();
        return firstColumn(sql, query.params.toArray());
    }

    private static List<Object> firstColumn(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    /**
     * Reads the rows of a table whose key column is among the keys into objects of the type, keyed by pk.
     */
    private static void readRows(DynamicObjectType rowType, String keyColumn, List<Object> keys,
                                 Map<Object, DynamicObject> objects, Map<Object, List<DynamicObject>> byParent) {
        List<Prop> props = new ArrayList<>();
        StringBuilder select = new StringBuilder("SELECT ").append(rowType.getPkColumn()).append(", ").append(keyColumn);
        for (Prop prop : rowType.getProps().values()) {
            if (prop.kind != Kind.ENTRY) {
                props.add(prop);
                select.append(", ").append(prop.column);
            }
        }
        String order = rowType.getProp("seq") != null ? rowType.getProp("seq").column + ", " : "";
        String sql = select + " FROM " + rowType.getTable() + " WHERE " + keyColumn + in(keys.size())
            + " ORDER BY " + order + rowType.getPkColumn();
        DB.query(DBRoute.base, sql, keys.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject object = new DynamicObject(rowType);
                object.set(DynamicObjectType.PK, rs.getObject(1));
                for (int i = 0; i < props.size(); i++) {
                    object.set(props.get(i).name, rs.getObject(i + 3));
                }
                objects.put(object.getPkValue(), object);
                if (byParent != null) {
                    byParent.computeIfAbsent(rs.getObject(2), key -> new ArrayList<>()).add(object);
                }
            }
            return null;
        });
    }

    private static void loadEntries(DynamicObjectType ownerType, Map<Object, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        for (Prop prop : ownerType.getProps().values()) {
            if (prop.kind != Kind.ENTRY) {
                continue;
            }
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            Map<Object, List<DynamicObject>> byParent = new HashMap<>();
            readRows(prop.entryType, prop.entryType.getParentColumn(), new ArrayList<>(owners.keySet()), rows, byParent);
            byParent.forEach((parent, entries) -> owners.get(parent).getDynamicObjectCollection(prop.name).addAll(entries));
            loadEntries(prop.entryType, rows);
        }
    }

    private static void saveRow(DynamicObject object, String parentColumn, Object parentPk) {
        DynamicObjectType rowType = object.getDynamicObjectType();
        Object pk = object.getPkValue();
        boolean insert = isEmpty(pk);
        if (insert) {
            pk = rowType.isStringPk() ? DB.genStringId(rowType.getTable()) : (Object) DB.nextId();
            object.set(DynamicObjectType.PK, pk);
        } else if (parentColumn == null) {
            insert = firstColumn("SELECT 1 FROM " + rowType.getTable() + " WHERE " + rowType.getPkColumn() + " = ?", new Object[]{pk}).isEmpty();
        } else {
            insert = true;
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentPk);
        }
        for (Prop prop : rowType.getProps().values()) {
            if (prop.kind != Kind.ENTRY) {
                columns.add(prop.column);
                values.add(toDb(prop.kind, prop.refEntity, object.get(prop.kind == Kind.REF ? prop.name + "_id" : prop.name)));
            }
        }
        StringBuilder sql = new StringBuilder();
        if (insert) {
            sql.append("INSERT INTO ").append(rowType.getTable()).append(" (").append(rowType.getPkColumn());
            columns.forEach(column -> sql.append(", ").append(column));
            sql.append(") VALUES (?").append(", ?".repeat(columns.size())).append(')');
            values.add(0, pk);
        } else {
            sql.append("UPDATE ").append(rowType.getTable()).append(" SET ").append(rowType.getPkColumn()).append(" = ?");
            columns.forEach(column -> sql.append(", ").append(column).append(" = ?"));
            sql.append(" WHERE ").append(rowType.getPkColumn()).append(" = ?");
            values.add(0, pk);
            values.add(pk);
        }
        DB.execute(DBRoute.base, sql.toString(), values.toArray());
        if (parentColumn == null) {
            deleteEntries(rowType, List.of(pk));
        }
        for (Prop prop : rowType.getProps().values()) {
            if (prop.kind == Kind.ENTRY) {
                for (DynamicObject entry : object.getDynamicObjectCollection(prop.name)) {
                    saveRow(entry, prop.entryType.getParentColumn(), pk);
                }
            }
        }
    }

    private static void deleteEntries(DynamicObjectType ownerType, List<Object> ownerPks) {
        for (Prop prop : ownerType.getProps().values()) {
            if (prop.kind != Kind.ENTRY) {
                continue;
            }
            DynamicObjectType entryType = prop.entryType;
            String where = " WHERE " + entryType.getParentColumn() + in(ownerPks.size());
            List<Object> entryPks = firstColumn("SELECT " + entryType.getPkColumn() + " FROM " + entryType.getTable() + where, ownerPks.toArray());
            if (!entryPks.isEmpty()) {
                deleteEntries(entryType, entryPks);
                DB.execute(DBRoute.base, "DELETE FROM " + entryType.getTable() + where, ownerPks.toArray());
            }
        }
    }

    private static String in(int count) {
        return " IN (?" + ", ?".repeat(count - 1) + ")";
    }

    private static boolean isEmpty(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || Long.valueOf(0L).equals(pk);
    }

    private static List<Object> normalize(DynamicObjectType type, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            Object id = type.isStringPk() ? String.valueOf(pk) : (Object) Long.valueOf(pk.toString().trim());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static Object fromDb(Column column, Object value) {
        if (column.kind != Kind.REF) {
            return fromDb(column.kind, value);
        }
        Object empty = EntityMetadataCache.getDataEntityType(column.refEntity).emptyPk();
        return value == null || value.toString().trim().isEmpty() ? empty : value;
    }

    private static Object fromDb(Kind kind, Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case BOOLEAN:
                return "1".equals(value.toString().trim()) || Boolean.TRUE.equals(value);
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : value;
            case STRING:
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    /**
     * A value in the form its column holds: references as the target's pk (an empty one as 0 or ' ',
     * the blank that the module's SQL looks for), multi-language text as the current language's text.
     * DB binds booleans as '1'/'0'.
     */
    private static Object toDb(Kind kind, String refEntity, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            value = new Timestamp(((Date) value).getTime());
        }
        switch (kind) {
            case REF:
                DynamicObjectType target = EntityMetadataCache.getDataEntityType(refEntity);
                if (value == null || "".equals(value)) {
                    return target.isStringPk() ? " " : target.emptyPk();
                }
                return target.isStringPk() ? value.toString() : toLong(value);
            case LONG:
                return toLong(value);
            default:
                return value;
        }
    }

    private static Object toLong(Object value) {
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) value).trim());
        }
        return value;
    }

    private static IllegalArgumentException unknown(DynamicObjectType type, String property) {
        return new IllegalArgumentException("entity " + type.getName() + " has no property " + property);
    }
}
