package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 人员业务角色关联关系保存后的请求：getMainIdSet 为保存的关联关系id
 */
public class UserBusiRoleAfterSaveReq extends PermOperationReq {
}
