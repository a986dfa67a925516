/*
 * Immutable user value made of id, number and name, whose identity is the id alone.
 */
package kd.bos.permission.model.perm.user;

import java.util.Objects;

/**
 * 用户：id、编码、名称
 */
public class PermUser {

    private final Long userId;

    private final String userNumber;

    private final String userName;

    public PermUser(Long userId, String userNumber, String userName) {
        this.userId = userId;
        this.userNumber = userNumber;
        this.userName = userName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Only userId is compared. Two users with the same id but a different number or name are
        // equal, and two null ids are also equal.
        return o instanceof PermUser && Objects.equals(userId, ((PermUser) o).userId);
    }

    @Override
    public int hashCode() {
        // Hashes only userId, which keeps the hash consistent with equals.
        return Objects.hashCode(userId);
    }
}
