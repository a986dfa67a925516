/*
 * After-save request for a user's direct permissions. Besides the inherited operation fields it
 * holds five maps, each keyed by user id and each giving the newly added items of one kind. The
 * kinds are function permissions, field permissions, field permission schemes, row permissions and
 * property data permissions. The maps are independent, so a user may appear in some and not
 * others, and any map may be null.
 */
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserDrDim;
import kd.bos.permission.model.perm.user.UserDrPrDim;
import kd.bos.permission.model.perm.user.UserFieldPermDim;
import kd.bos.permission.model.perm.user.UserFuncDim;

/**
 * 用户直接权限保存后的处理请求：按用户id给出新增的功能权限、字段权限、字段权限方案、行权限和属性数据权限。
 */
public class UserDirectPermAfterSaveReq extends PermOperationReq {

    /**
     * The key is a Long user id, so a lookup with an Integer or String key finds nothing.
     */
    private Map<Long, Set<UserFuncDim>> addUserUFDMap;

    private Map<Long, Set<UserFieldPermDim>> addUFPDMap;

    /**
     * Holds UserFieldPermScheme values rather than a Dim type, unlike the other four maps.
     */
    private Map<Long, Set<UserFieldPermScheme>> addUFPSMap;

    private Map<Long, Set<UserDrDim>> addUDRMap;

    private Map<Long, Set<UserDrPrDim>> addUDRPRMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }

    public Map<Long, Set<UserFieldPermDim>> getAddUFPDMap() {
        return addUFPDMap;
    }

    public void setAddUFPDMap(Map<Long, Set<UserFieldPermDim>> addUFPDMap) {
        this.addUFPDMap = addUFPDMap;
    }

    public Map<Long, Set<UserFieldPermScheme>> getAddUFPSMap() {
        return addUFPSMap;
    }

    public void setAddUFPSMap(Map<Long, Set<UserFieldPermScheme>> addUFPSMap) {
        this.addUFPSMap = addUFPSMap;
    }

    public Map<Long, Set<UserDrDim>> getAddUDRMap() {
        return addUDRMap;
    }

    public void setAddUDRMap(Map<Long, Set<UserDrDim>> addUDRMap) {
        this.addUDRMap = addUDRMap;
    }

    public Map<Long, Set<UserDrPrDim>> getAddUDRPRMap() {
        return addUDRPRMap;
    }

    public void setAddUDRPRMap(Map<Long, Set<UserDrPrDim>> addUDRPRMap) {
        this.addUDRPRMap = addUDRPRMap;
    }
}
