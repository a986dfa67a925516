package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;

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
            if ("id".equals(flag) || null != type.getProp(flag)) {
                fieldFlagMap.put(flag, flag);
            }
        }
        return fieldFlagMap;
    }

    /**
     * 权限控制类型编码 -> 维度业务对象编码
     */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject ctrlType : QueryServiceHelper.query("perm_ctrltype", "number,entitytype", null)) {
            map.put(ctrlType.getString("number"), ctrlType.getString("entitytype"));
        }
        return map;
    }

    /**
     * 维度业务对象编码 -> 权限控制类型编码
     */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<String, String> map = new HashMap<>(8);
        permCtrlTypeMap().forEach((ctrlType, entity) -> map.put(entity, ctrlType));
        return map;
    }
}
