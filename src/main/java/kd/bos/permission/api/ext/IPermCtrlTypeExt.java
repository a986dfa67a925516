package kd.bos.permission.api.ext;

import java.util.Set;

import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;

/**
 * 权限控制类型扩展插件：业务按权限控制类型标识实现管理员的管控范围。
 */
public interface IPermCtrlTypeExt {

    /**
     * 插件处理的权限控制类型标识（实体标识）
     */
    Set<String> getExtIdentitySet();

    /**
     * 管理员可访问的数据（实体）对象
     */
    GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req);

    /**
     * 管理员可访问的用户
     */
    GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req);

    /**
     * 各类型对应的类型id
     */
    GetDimTypeIdResp getDimTypeId(GetDimTypeIdReq req);
}
