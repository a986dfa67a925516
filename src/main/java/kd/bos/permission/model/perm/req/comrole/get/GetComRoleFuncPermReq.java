/*
 * Filter for common-role function permissions made of nine independent string sets. They cover
 * entry id, role, app, entity and permission item, plus composite keys. The no-argument
 * constructor leaves all nine null. The full constructor stores each set as passed, and only
 * getters follow, so the filters are fixed once built.
 */
package kd.bos.permission.model.perm.req.comrole.get;

import java.util.Set;

/**
 * 请求：查通用角色的功能权限。每个非空条件都收窄结果，全为空时查全部。
 */
public class GetComRoleFuncPermReq {

    private Set<String> mainIdSet;

    /**
     * Role ids are kept as Strings here, unlike GetAdmGrpUserReq, which uses Long ids.
     */
    private Set<String> comRoleIdSet;

    private Set<String> comRoleNumSet;

    private Set<String> appIdSet;

    private Set<String> appNumSet;

    private Set<String> entNumSet;

    private Set<String> permItemIdSet;

    private Set<String> permItemNumSet;

    /**
     * Each key joins four parts with '|' in this order: role id, app id, entity number, permission
     * item id. For example, role r1, app a1, entity e1 and item p1 give "r1|a1|e1|p1".
     */
    private Set<String> uniqueStrSet;

    /**
     * 不带条件：查全部
     */
    public GetComRoleFuncPermReq() {
    }

    /**
     * @param mainIdSet      分录id
     * @param comRoleIdSet   通用角色id
     * @param comRoleNumSet  通用角色编码
     * @param appIdSet       应用id
     * @param appNumSet      应用编码
     * @param entNumSet      实体编码
     * @param permItemIdSet  权限项id
     * @param permItemNumSet 权限项编码
     * @param uniqueStrSet   "角色id|应用id|实体编码|权限项id"
     */
    public GetComRoleFuncPermReq(Set<String> mainIdSet, Set<String> comRoleIdSet, Set<String> comRoleNumSet,
            Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet,
            Set<String> permItemNumSet, Set<String> uniqueStrSet) {
        this.mainIdSet = mainIdSet;
        this.comRoleIdSet = comRoleIdSet;
        this.comRoleNumSet = comRoleNumSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
        this.uniqueStrSet = uniqueStrSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public Set<String> getComRoleIdSet() {
        return comRoleIdSet;
    }

    public Set<String> getComRoleNumSet() {
        return comRoleNumSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public Set<String> getPermItemNumSet() {
        return permItemNumSet;
    }

    public Set<String> getUniqueStrSet() {
        return uniqueStrSet;
    }
}
