package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组
 */
public class UserGroupHelper {

    /**
     * 按 id、编码或名称查用户组（bos_usergroup）
     *
     * @param values 要查的值
     * @param field 按哪个字段查：id、number 或 name
     * @return 字段值 -> 用户组；查不到的值不在其中
     */
    public static Map<String, Set<UsrGrp>> getUsrGrpMap(Set<String> values, String field) {
        Map<String, Set<UsrGrp>> result = new HashMap<>(8);
        if (null == values || values.isEmpty()) {
            return result;
        }
        for (DynamicObject usrGrp : QueryServiceHelper.query("bos_usergroup", "id, " + field,
                new QFilter[]{new QFilter(field, "in", values)})) {
            result.computeIfAbsent(usrGrp.getString(field), k -> new HashSet<>(2)).add(new UsrGrp(usrGrp.getLong("id")));
        }
        return result;
    }
}
