/*
 * Base for two kinds of admin group membership row. Each row holds the row id; the group's id,
 * number and name; the user's id, name, number and user name; and the admin scheme. Only getUserId
 * and setAdminScheme are public; the other values come from the constructor or from Jackson
 * reading fields directly.
 */
package kd.bos.permission.model.perm.admingroup;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * 管理员组与用户的一条关联（分录id、组、用户）。两条关联的组与用户相同即相等，与分录id、方案无关，
 * 故保存前后按 JSON 往返的数据可直接求差集。JSON 按字段读写。
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class AdmGrpUser {

    private Long id;

    private Long adminGroupId;

    private String adminGroupNumber;

    private String adminGroupName;

    private Long userId;

    private String userName;

    private String userNumber;

    private String userUserName;

    /**
     * Neither constructor sets this, so it stays null until setAdminScheme is called.
     */
    private Long adminScheme;

    protected AdmGrpUser() {
    }

    protected AdmGrpUser(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, Long userId,
            String userName, String userNumber, String userUserName) {
        this.id = id;
        this.adminGroupId = adminGroupId;
        this.adminGroupNumber = adminGroupNumber;
        this.adminGroupName = adminGroupName;
        this.userId = userId;
        this.userName = userName;
        this.userNumber = userNumber;
        this.userUserName = userUserName;
    }

    /**
     * 用户id
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * 管理员组所属的管理方案
     */
    public void setAdminScheme(Long adminScheme) {
        this.adminScheme = adminScheme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a UserAdmGrp and an AdmGrpOrgAddUser with the
        // same group and user are not equal and both stay in a shared set.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdmGrpUser that = (AdmGrpUser) o;
        return Objects.equals(adminGroupId, that.adminGroupId) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two ids as equals.
        return Objects.hash(adminGroupId, userId);
    }
}
