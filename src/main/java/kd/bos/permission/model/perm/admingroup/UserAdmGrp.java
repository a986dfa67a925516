/*
 * Adds an admin level to AdmGrpUser. The level is not part of equals or hashCode, so two rows for
 * the same group and user are equal whatever their levels.
 */
package kd.bos.permission.model.perm.admingroup;

/**
 * 管理员组的管理员（perm_useradmingroup 的一行）
 */
public class UserAdmGrp extends AdmGrpUser {

    private Long adminLevel;

    public UserAdmGrp() {
    }

    public UserAdmGrp(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, Long userId,
            String userName, String userNumber, String userUserName) {
        super(id, adminGroupId, adminGroupNumber, adminGroupName, userId, userName, userNumber, userUserName);
    }

    /**
     * 管理员组的级次
     */
    public void setAdminLevel(Long adminLevel) {
        this.adminLevel = adminLevel;
    }
}
