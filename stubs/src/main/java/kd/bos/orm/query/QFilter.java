// Stand-in for the host platform: a filter on an entity's properties.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 过滤条件。and/or 在原条件上追加并返回它自身：x.and(y) 即 (x) AND (y)，x 为已有的全部条件。
 * 比较符：=、!=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、in、not in、like、not like、is null、is not null；
 * 属性 "1" 即常量 1（new QFilter("1", "=", 1) 恒真）。
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** Each element is {"AND" or "OR", QFilter}, applied in order. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> sb.insert(0, '(').append(") ").append(nest[0]).append(" (").append(nest[1]).append(')'));
        return sb.toString();
    }

    /**
     * SQL for this filter; columns come from the query, values go to its parameters.
     */
    String toSql(EntityQuery query) {
        String sql = leafSql(query);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(query) + ")";
        }
        return sql;
    }

    private String leafSql(EntityQuery query) {
        EntityQuery.Column column = "1".equals(property) ? null : query.column(property);
        String expr = column == null ? "1" : column.expr;
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return expr + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                return expr + ("=".equals(cp) ? " = " : " <> ") + query.param(column, value);
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                return expr + " " + cp.toUpperCase() + " " + query.param(column, value);
            case "is null":
            case "is not null":
                return expr + " " + cp.toUpperCase();
            case "in":
            case "not in":
                boolean in = "in".equals(cp);
                Collection<?> values = values();
                if (values == null) {
                    return expr + (in ? " = " : " <> ") + query.param(column, value);
                }
                if (values.isEmpty()) {
                    return in ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(expr).append(in ? " IN (" : " NOT IN (");
                for (Object item : values) {
                    sql.append(query.param(column, item)).append(',');
                }
                sql.setCharAt(sql.length() - 1, ')');
                return sql.toString();
            default:
                throw new IllegalArgumentException("unsupported compare operator " + cp);
        }
    }

    /** The values of an "in" filter, or null when a single value is given. */
    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
            return Arrays.asList(items);
        }
        return null;
    }
}
