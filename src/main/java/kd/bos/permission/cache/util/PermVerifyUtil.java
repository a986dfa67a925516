package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限数据校验工具
 */
public class PermVerifyUtil {

    /**
     * 各编码在实体中是否存在
     *
     * @param entityNum 实体编码；为空时没有结果
     * @param numberSet 编码
     * @return 编码 -> 是否存在
     */
    public static Map<String, Boolean> getExistMapByNum(String entityNum, Set<String> numberSet) {
        Map<String, Boolean> existMap = new HashMap<>(8);
        if (StringUtils.isEmpty(entityNum) || null == numberSet || numberSet.isEmpty()) {
            return existMap;
        }
        numberSet.forEach(number -> existMap.put(number, false));
        for (DynamicObject row : QueryServiceHelper.query(entityNum, "number",
                new QFilter[] { new QFilter("number", "in", numberSet) })) {
            existMap.put(row.getString("number"), true);
        }
        return existMap;
    }
}
