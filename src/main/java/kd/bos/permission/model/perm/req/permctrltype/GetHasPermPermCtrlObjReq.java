/*
 * Request for the data objects an admin may access under one permission control type, optionally
 * narrowed to given object ids or numbers. All four fields are final and are set only by the
 * constructor.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/**
 * 请求：管理员可访问的数据（实体）对象
 */
public class GetHasPermPermCtrlObjReq {

    private final String extIdentity;

    /**
     * A boxed Long, so null can be passed; the class does not reject it.
     */
    private final Long adminUserId;

    private final Set<Long> dimIdSet;

    private final Set<String> dimNumSet;

    /**
     * @param extIdentity 权限控制类型标识（实体标识）
     * @param adminUserId 管理员id
     * @param dimIdSet    只在这些对象id中查找，为空则不限
     * @param dimNumSet   只在这些对象编码中查找，为空则不限
     */
    public GetHasPermPermCtrlObjReq(String extIdentity, Long adminUserId, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.extIdentity = extIdentity;
        this.adminUserId = adminUserId;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public String getExtIdentity() {
        return extIdentity;
    }

    public Long getAdminUserId() {
        return adminUserId;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }
}
