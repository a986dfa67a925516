/*
 * After-delete request for user role assignments. To the inherited operation and log fields it
 * adds the assignments taken before deletion, keyed by assignment id as a String.
 */
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.userrole.UserRoleDim;

/**
 * 用户角色分配删除后的请求，带删除前取下的分配
 */
public class UserComRoleAfterDelReq extends PermOperationReq {

    private Map<String, UserRoleDim> delUserRoleDimMap;

    /**
     * 删除前的分配，分配id -> 分配
     */
    public Map<String, UserRoleDim> getDelUserRoleDimMap() {
        return delUserRoleDimMap;
    }

    public void setDelUserRoleDimMap(Map<String, UserRoleDim> delUserRoleDimMap) {
        this.delUserRoleDimMap = delUserRoleDimMap;
    }
}
