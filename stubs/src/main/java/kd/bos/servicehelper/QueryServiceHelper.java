// Stand-in for the host platform: flat queries over entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

/**
 * 查询服务：按所选字段返回平铺的行，每行以所选字段名（"a.b"、"引用_id"、"x as y" 的 y）取值；选了分录字段时每条分录一行。
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        EntityQuery.selectFields(selectFields).forEach(field -> names.add(field[1]));
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.ofRow(entityName, names));
        for (Map<String, Object> values : EntityQuery.query(entityName, selectFields, filters, null)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityQuery.query(entityName, "id", filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> values : EntityQuery.query(entityName, selectFields, filters, orderBy)) {
            Map<String, Object> row = ListDataSet.newRow();
            row.putAll(values);
            rows.add(row);
        }
        return new ListDataSet(rows);
    }
}
