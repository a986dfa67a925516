/*
 * After-delete request for person business-role links. To the inherited operation and log fields
 * it adds the links taken before deletion, keyed by link id as a String.
 */
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;

/**
 * 人员业务角色关联关系删除后的请求，带删除前取下的关联关系
 */
public class UserBusiRoleAfterDelReq extends PermOperationReq {

    private Map<String, UserBusiRole> delUserBusiRoleMap;

    /**
     * 删除前的关联关系，关联关系id -> 关联关系
     */
    public Map<String, UserBusiRole> getDelUserBusiRoleMap() {
        return delUserBusiRoleMap;
    }

    public void setDelUserBusiRoleMap(Map<String, UserBusiRole> delUserBusiRoleMap) {
        this.delUserBusiRoleMap = delUserBusiRoleMap;
    }
}
