/*
 * Immutable answer to which dimension objects an admin may access. hasAllDimPerm covers the
 * unrestricted case, and hasPermDimSet lists specific objects. Both are set once in the
 * constructor, the set by reference.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.Set;

import kd.bos.permission.model.perm.Dim;

/**
 * 响应：管理员可访问的数据（实体）对象
 */
public class GetHasPermPermCtrlObjResp {

    private final boolean hasAllDimPerm;

    private final Set<Dim> hasPermDimSet;

    public GetHasPermPermCtrlObjResp(boolean hasAllDimPerm, Set<Dim> hasPermDimSet) {
        this.hasAllDimPerm = hasAllDimPerm;
        this.hasPermDimSet = hasPermDimSet;
    }

    /**
     * 是否有全部对象的权限
     */
    public boolean isHasAllDimPerm() {
        return hasAllDimPerm;
    }

    /**
     * 有权的对象
     */
    public Set<Dim> getHasPermDimSet() {
        return hasPermDimSet;
    }
}
