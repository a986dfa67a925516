/*
 * Id, number and name of a user, as built by the user lookups.
 */
package kd.bos.permission.cache.model;

import java.util.Objects;

/**
 * 用户
 */
public class User {

    private Long fid;

    private String number;

    private String name;

    public User(Long fid, String number, String name) {
        this.fid = fid;
        this.number = number;
        this.name = name;
    }

    /**
     * 用户id
     */
    public Long getFid() {
        return fid;
    }

    /**
     * 工号
     */
    public String getNumber() {
        return number;
    }

    /**
     * 姓名
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof User)) {
            return false;
        }
        User that = (User) o;
        // Equality uses only the id, so two instances with the same id but a different number or
        // name are equal, and a set keeps just one of them.
        return Objects.equals(fid, that.fid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fid);
    }
}
