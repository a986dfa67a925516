/*
 * Adds no state to AdmGrpUser, and its constructors pass straight through. Because AdmGrpUser
 * compares classes, it never equals a UserAdmGrp that has the same ids.
 */
package kd.bos.permission.model.perm.admingroup;

/**
 * 管理员组自由指定的用户（perm_admingroupadduser 的一行）
 */
public class AdmGrpOrgAddUser extends AdmGrpUser {

    public AdmGrpOrgAddUser() {
    }

    public AdmGrpOrgAddUser(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, Long userId,
            String userName, String userNumber, String userUserName) {
        super(id, adminGroupId, adminGroupNumber, adminGroupName, userId, userName, userNumber, userUserName);
    }
}
