package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 隔离维度（权限控制类型）
 */
public class IsoDimHelper {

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
