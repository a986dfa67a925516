package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 用户组角色分配保存后的请求：getMainIdSet 为保存的分配id
 */
public class UsrGrpComRoleAfterSaveReq extends PermOperationReq {
}
