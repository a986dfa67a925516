/*
 * Reads dimension data. It covers the perm_ctrltype rows that map a control-type number to a
 * dimension entity, the fields present on a dimension entity, and dimension objects by id or by
 * field value. permCtrlTypeMap loads every control type through an unrestricted request,
 * permCtrlTypeBigMap inverts that map, and validateDimType checks a type against its values.
 * getDimSelectProps builds, via getFieldFlagMap, a select list suited to getDimDynMap.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 隔离维度（权限控制类型）的实体信息
 */
public class IsoDimHelper {

    /**
     * 维度实体上各标志（id、number、name...）对应的字段标识；实体没有的标志不在结果中。
     *
     * @param entityNum 维度实体标识
     * @param flags     标志
     * @return 标志 -> 字段标识
     */
    public static Map<String, String> getFieldFlagMap(String entityNum, Set<String> flags) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, String> fieldFlagMap = new HashMap<>(8);
        for (String flag : flags) {
            // id is always kept; any other flag is kept only when the entity's metadata has a
            // property of that name. For example, {number, name} on an entity without name gives
            // {number=number}.
            if ("id".equals(flag) || null != type.getProp(flag)) {
                fieldFlagMap.put(flag, flag);
            }
        }
        return fieldFlagMap;
    }

    /**
     * 权限控制类型编码 -> 维度实体标识
     */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> map = new HashMap<>(8);
        // All five criteria are null, so addIn adds no filter and every control type is loaded.
        getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null))
            .forEach((number, ctrlType) -> map.put(number, ctrlType.getEntityType()));
        return map;
    }

    /**
     * 维度业务对象编码 -> 权限控制类型编码
     */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<String, String> map = new HashMap<>(8);
        // If two control types share an entity, only one of them survives the inversion.
        permCtrlTypeMap().forEach((ctrlType, entity) -> map.put(entity, ctrlType));
        return map;
    }

    /**
     * 隔离维度类型是否合法：是某个权限控制类型的维度实体。
     *
     * @param dimType         隔离维度类型（维度实体标识）
     * @param permCtrlTypeMap {@link #permCtrlTypeMap()}
     */
    public static boolean validateDimType(String dimType, Map<String, String> permCtrlTypeMap) {
        // Null or empty types fail first; otherwise the map's values are scanned.
        return StringUtils.isNotEmpty(dimType) && permCtrlTypeMap.containsValue(dimType);
    }

    /**
     * 查询维度对象时选的字段：id、编码，实体有名称时加上名称。
     *
     * @param dimType 维度实体标识
     */
    public static String getDimSelectProps(String dimType) {
        Map<String, String> flags = getFieldFlagMap(dimType, new HashSet<>(List.of("number", "name")));
        // For example, an entity with a name field gives "id,number,name", and one without gives
        // "id,number".
        return "id," + flags.get("number") + (flags.containsKey("name") ? "," + flags.get("name") : "");
    }

    /**
     * 按id取维度对象
     *
     * @param dimIds      维度id
     * @param dimType     维度实体标识
     * @param selectProps 选的字段，须含 id
     * @return 维度id（Long） -> 维度对象
     */
    public static Map<Object, DynamicObject> getDimDynMap(List<Long> dimIds, String dimType, String selectProps) {
        Map<Object, DynamicObject> map = new HashMap<>(16);
        if (null == dimIds || dimIds.isEmpty()) {
            return map;
        }
        for (DynamicObject dim : QueryServiceHelper.query(dimType, selectProps, new QFilter[]{new QFilter("id", "in", dimIds)})) {
            // Keys are Long ids; requested ids with no row are absent from the map.
            map.put(dim.getLong("id"), dim);
        }
        return map;
    }

    /**
     * 满足条件的权限控制类型
     *
     * @param req 条件，各项为空时不限
     * @return 编码 -> 权限控制类型
     */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        List<QFilter> filters = new ArrayList<>(4);
        OrgUserHelper.addIn(filters, "id", req.getIdSet());
        OrgUserHelper.addIn(filters, "number", req.getNumberSet());
        OrgUserHelper.addIn(filters, "name", req.getNameSet());
        OrgUserHelper.addIn(filters, "entitytype", req.getEntityTypeSet());
        // LinkedHashMap keeps the row order produced by req.getOrderBy().
        Map<String, PermCtrlType> map = new LinkedHashMap<>(8);
        // try-with-resources closes the DataSet even if mapping a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("IsoDimHelper.getBigPermCtrlTypeMap", "perm_ctrltype",
            "number, entitytype", filters.toArray(new QFilter[0]), req.getOrderBy())) {
            // A repeated number keeps the entity type of the last row read.
            dataSet.forEach(row -> map.put(row.getString("number"), new PermCtrlType(row.getString("entitytype"))));
        }
        return map;
    }

    /**
     * 按 id、编码或名称查维度对象
     *
     * @param values  要查的值
     * @param field   按哪个字段查：id、number 或 name
     * @param dimType 维度实体标识；为空时没有结果
     * @return 字段值 -> 维度
     */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        // An empty type is checked before querying, since it would otherwise be used as the entity
        // to query.
        if (StringUtils.isEmpty(dimType)) {
            return new HashMap<>(8);
        }
        return FieldValueQuery.groupByField(dimType, "id, number", values, field,
            dim -> new Dim(dimType, dim.getLong("id"), dim.getString("number"), null));
    }
}
