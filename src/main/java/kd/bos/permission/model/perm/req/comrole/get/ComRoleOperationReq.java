/*
 * Operation request for common roles. It adds the role base data captured before the operation,
 * keyed by role id, with Object values that readers must cast.
 */
package kd.bos.permission.model.perm.req.comrole.get;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 通用角色数据操作请求：另带操作前的角色基本信息
 */
public class ComRoleOperationReq extends PermOperationReq {

    private Map<String, Object> preComRoleBaseMap;

    /**
     * 操作前的角色基本信息：角色id -> 信息
     */
    public Map<String, Object> getPreComRoleBaseMap() {
        return preComRoleBaseMap;
    }

    public void setPreComRoleBaseMap(Map<String, Object> preComRoleBaseMap) {
        this.preComRoleBaseMap = preComRoleBaseMap;
    }
}
