/*
 * Immutable value for one user's assignment to a business role within a validity period, with
 * equality defined so it can serve as a set element.
 */
package kd.bos.permission.cache.model;

import java.util.Date;
import java.util.Objects;

/**
 * 业务角色的一个用户及其有效期
 */
public class BizRoleUser {

    private final Long userId;

    private final String userNumber;

    private final Date startTime;

    private final Date endTime;

    /**
     * @param userId     用户id
     * @param userNumber 用户编码
     * @param startTime  生效时间
     * @param endTime    失效时间
     */
    public BizRoleUser(Long userId, String userNumber, Date startTime, Date endTime) {
        this.userId = userId;
        this.userNumber = userNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BizRoleUser)) {
            return false;
        }
        BizRoleUser that = (BizRoleUser) o;
        // The user number is left out, so equality is by user and period. The same user with two
        // different periods gives two distinct values, while the same user and period with
        // different numbers are equal.
        return Objects.equals(userId, that.userId) && Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, which keeps hashed collections
        // consistent.
        return Objects.hash(userId, startTime, endTime);
    }
}
