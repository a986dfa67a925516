package kd.bos.permission.cache.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限通用工具
 */
public class PermCommonUtil {

    /**
     * 是否启用权限日志：系统属性 perm.log.enable 为 true 时启用，默认不启用
     */
    public static boolean isEnablePermLog() {
        return Boolean.getBoolean("perm.log.enable");
    }

    /**
     * 环境内的用户类型
     *
     * @return 用户类型id -> 名称
     */
    public static Map<Long, String> getBosUserTypeMap() {
        Map<Long, String> userTypeMap = new LinkedHashMap<>();
        for (DynamicObject userType : QueryServiceHelper.query("bos_usertype", "id,name", null)) {
            userTypeMap.put(userType.getLong("id"), userType.getString("name"));
        }
        return userTypeMap;
    }

    /**
     * 按权限控制类型的编码或其业务对象编码找到该控制类型
     *
     * @param dimType 控制类型编码或业务对象编码
     * @return {控制类型编码, 业务对象编码, 控制类型id, 控制类型名称}；为空或找不到时各项为空串，不为 null
     */
    public static String[] getSuitableDimType(String dimType) {
        String[] suitableDimType = {"", "", "", ""};
        if (StringUtils.isEmpty(dimType)) {
            return suitableDimType;
        }
        DynamicObject ctrlType = QueryServiceHelper.queryOne("perm_ctrltype", "id,number,entitytype,name",
            new QFilter[]{new QFilter("number", "=", dimType).or(new QFilter("entitytype", "=", dimType))});
        if (ctrlType != null) {
            suitableDimType[0] = ctrlType.getString("number");
            suitableDimType[1] = ctrlType.getString("entitytype");
            suitableDimType[2] = ctrlType.getString("id");
            suitableDimType[3] = ctrlType.getString("name");
        }
        return suitableDimType;
    }
}
