/*
 * Pairs a flag for "may manage every org" with the org ids the administrator may manage. The list
 * is documented as empty when the flag is set, so read the flag first.
 */
package kd.bos.permission.api;

import java.util.List;

/**
 * 管理员可管理的组织
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;

    private final List<Long> hasPermOrgs;

    /**
     * @param allOrgPerm  是否可管理全部组织
     * @param hasPermOrgs 可管理的组织id；全部组织时为空
     */
    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /**
     * 是否可管理全部组织
     */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /**
     * 可管理的组织id
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
