package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按 id、编码或名称查实体数据，供各辅助类的 "字段值 -> 对象" 查询共用
 */
final class FieldValueQuery {

    private FieldValueQuery() {
    }

    /**
     * 查出 field 的值在 values 中的行，各行转为对象后按该字段的值分组
     *
     * @param entity       实体标识
     * @param selectFields 选的字段，须含 field
     * @param values       要查的值；为空时没有结果
     * @param field        按哪个字段查：id、number 或 name
     * @param toItem       行 -> 对象；为 null 的不计入
     * @return 字段值 -> 对象
     */
    static <T> Map<String, Set<T>> groupByField(String entity, String selectFields, Set<?> values, String field,
            Function<DynamicObject, T> toItem) {
        Map<String, Set<T>> map = new HashMap<>(8);
        if (null == values || values.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, selectFields,
                new QFilter[] { new QFilter(field, "in", values) })) {
            T item = toItem.apply(row);
            if (null != item) {
                map.computeIfAbsent(row.getString(field), k -> new HashSet<>(2)).add(item);
            }
        }
        return map;
    }
}
