/*
 * Mutable holder, filled through its setter, for a map from user id to the loaded DynamicObject.
 * The keys are typed Object, so a lookup must use the same key type the producer stored.
 */
package kd.bos.permission.model.perm.resp.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 已加载的基础资料：用户id -> 用户（bos_user）
 */
public class GetBaseDataDynMapResp {

    private Map<Object, DynamicObject> userDynMap;

    /**
     * 用户id -> 用户
     */
    public Map<Object, DynamicObject> getUserDynMap() {
        return userDynMap;
    }

    public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
        this.userDynMap = userDynMap;
    }
}
