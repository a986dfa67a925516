package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 用户角色分配保存后的请求：getMainIdSet 为保存的分配id
 */
public class UserComRoleAfterSaveReq extends PermOperationReq {
}
