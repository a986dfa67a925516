/*
 * Extends the general operation request with admin-group data captured around the operation. It
 * holds the groups and their admin ids as they were beforehand, and the freely specified users to
 * remove and to add for each group. It also holds a response of users already loaded. The
 * inherited PermOperationReq fields still carry the app, form, rows and log parameters.
 */
package kd.bos.permission.model.perm.req.admin;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;

/**
 * 管理员组的操作请求：要删除、要增加的自由指定用户（管理员组id -> 用户），已加载的用户，以及操作前的组数据
 */
public class AdmGrpOperationReq extends PermOperationReq {

    /**
     * Values are typed Object, so readers must know the stored shape and cast it.
     */
    private Map<String, Object> preAdmGroupMap;

    /**
     * The value type is Object, so whoever reads a group's admin id set must cast it.
     */
    private Map<String, Object> preAdmUserIdSetMap;

    /**
     * Keyed by admin group id as a String. Each set holds AdmGrpOrgAddUser entries, so that type's
     * equality decides what counts as a duplicate.
     */
    private Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap;

    /**
     * Has the same shape as the delete map, and the same group id can appear in both.
     */
    private Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap;

    private GetBaseDataDynMapResp baseDataDynMapResp;

    /**
     * 操作前的管理员组
     */
    public Map<String, Object> getPreAdmGroupMap() {
        return preAdmGroupMap;
    }

    public void setPreAdmGroupMap(Map<String, Object> preAdmGroupMap) {
        this.preAdmGroupMap = preAdmGroupMap;
    }

    /**
     * 操作前各管理员组的管理员id
     */
    public Map<String, Object> getPreAdmUserIdSetMap() {
        return preAdmUserIdSetMap;
    }

    public void setPreAdmUserIdSetMap(Map<String, Object> preAdmUserIdSetMap) {
        this.preAdmUserIdSetMap = preAdmUserIdSetMap;
    }

    /**
     * 要删除的自由指定用户：管理员组id -> 用户
     */
    public Map<String, Set<AdmGrpOrgAddUser>> getWillDelOrgAddUserMap() {
        return willDelOrgAddUserMap;
    }

    public void setWillDelOrgAddUserMap(Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap) {
        this.willDelOrgAddUserMap = willDelOrgAddUserMap;
    }

    /**
     * 要增加的自由指定用户：管理员组id -> 用户
     */
    public Map<String, Set<AdmGrpOrgAddUser>> getWillAddOrgAddUserMap() {
        return willAddOrgAddUserMap;
    }

    public void setWillAddOrgAddUserMap(Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap) {
        this.willAddOrgAddUserMap = willAddOrgAddUserMap;
    }

    /**
     * 已加载的用户
     */
    public GetBaseDataDynMapResp getBaseDataDynMapResp() {
        return baseDataDynMapResp;
    }

    public void setBaseDataDynMapResp(GetBaseDataDynMapResp baseDataDynMapResp) {
        this.baseDataDynMapResp = baseDataDynMapResp;
    }
}
