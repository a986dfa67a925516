/*
 * After-delete request for user-group role assignments. To the inherited operation and log fields
 * it adds the assignments taken before deletion, keyed by assignment id as a String.
 */
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;

/**
 * 用户组角色分配删除后的请求，带删除前取下的分配
 */
public class UsrGrpComRoleAfterDelReq extends PermOperationReq {

    private Map<String, UsrGrpRoleDim> delUsrGrpRoleDimMap;

    /**
     * 删除前的分配，分配id -> 分配
     */
    public Map<String, UsrGrpRoleDim> getDelUsrGrpRoleDimMap() {
        return delUsrGrpRoleDimMap;
    }

    public void setDelUsrGrpRoleDimMap(Map<String, UsrGrpRoleDim> delUsrGrpRoleDimMap) {
        this.delUsrGrpRoleDimMap = delUsrGrpRoleDimMap;
    }
}
