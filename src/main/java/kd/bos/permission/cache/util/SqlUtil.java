package kd.bos.permission.cache.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询工具
 */
public class SqlUtil {

    /**
     * 满足全部条件的实体数据id
     *
     * @param entityNum  实体标识
     * @param filterList 条件
     * @return id 集合
     */
    public static Set<Object> getIdSet(String entityNum, List<QFilter> filterList) {
        Set<Object> idSet = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityNum, "id", filterList.toArray(new QFilter[0]))) {
            idSet.add(row.get("id"));
        }
        return idSet;
    }

    /**
     * 分批处理的批数
     *
     * @param batchSize 每批条数
     * @param total     总条数
     * @return 批数，向上取整
     */
    public static int getBatchCount(int batchSize, int total) {
        return (total + batchSize - 1) / batchSize;
    }

    /**
     * IN 条件的占位符
     *
     * @param values    取值，依次追加到 paramList
     * @param paramList SQL 参数
     * @return "?,?,..."，没有取值时为空串
     */
    public static String wrapInParam(Set<String> values, List<Object> paramList) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() == 0 ? "?" : ",?");
            paramList.add(value);
        }
        return sb.toString();
    }
}
