/*
 * Immutable wrapper around a set of dimension type ids, kept by reference exactly as it was passed
 * in.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.Set;

/**
 * 响应：维度类型id
 */
public class GetDimTypeIdResp {

    private final Set<String> dimTypeIdSet;

    public GetDimTypeIdResp(Set<String> dimTypeIdSet) {
        this.dimTypeIdSet = dimTypeIdSet;
    }

    public Set<String> getDimTypeIdSet() {
        return dimTypeIdSet;
    }
}
