// Stand-in for the host platform: a data set held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;

/**
 * 内存数据集，行以字段名（不区分大小写）取值。
 */
public class ListDataSet implements DataSet {

    private final List<Map<String, Object>> rows;

    private int cursor;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /**
     * Reads every row of a result set, keyed by column label.
     */
    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = newRow();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return new ListDataSet(rows);
    }

    /**
     * An empty row whose field names are matched without regard to case.
     */
    public static Map<String, Object> newRow() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rows);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, other);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private static final class Join implements JoinDataSet {

        private final DataSet left;

        private final DataSet right;

        private String leftField;

        private String rightField;

        private String[] fields;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public DataSet finish() {
            List<Row> rightRows = new ArrayList<>();
            right.forEach(rightRows::add);
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Row leftRow : left) {
                Map<String, Object> leftValues = ((MapRow) leftRow).values;
                Object key = leftRow.get(leftField);
                for (Row rightRow : rightRows) {
                    if (key != null && Objects.equals(key.toString(), String.valueOf(rightRow.get(rightField)))) {
                        Map<String, Object> row = newRow();
                        for (String field : fields) {
                            row.put(field, leftValues.containsKey(field) ? leftValues.get(field) : rightRow.get(field));
                        }
                        joined.add(row);
                    }
                }
            }
            return new ListDataSet(joined);
        }
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            if (!values.containsKey(field)) {
                throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
            }
            return values.get(field);
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            if (value == null || value instanceof Long) {
                return (Long) value;
            }
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            if (value == null || value instanceof Boolean) {
                return (Boolean) value;
            }
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }

        @Override
        public Date getDate(String field) {
            Object value = get(field);
            if (value instanceof java.time.LocalDateTime) {
                return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
            }
            return (Date) value;
        }
    }
}
