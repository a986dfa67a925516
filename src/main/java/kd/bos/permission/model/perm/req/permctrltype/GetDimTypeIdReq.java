/*
 * Request to look up the type id of each dimension type under one permission control type. Both
 * fields are final, so an instance cannot be reassigned after construction; the set is held by
 * reference.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * 请求：各维度类型对应的类型id
 */
public class GetDimTypeIdReq {

    private final String extIdentity;

    private final Set<String> dimTypeSet;

    /**
     * @param extIdentity 权限控制类型标识
     * @param dimTypeSet  维度类型（实体标识）
     */
    public GetDimTypeIdReq(String extIdentity, Set<String> dimTypeSet) {
        this.extIdentity = extIdentity;
        this.dimTypeSet = dimTypeSet;
    }

    public String getExtIdentity() {
        return extIdentity;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }
}
