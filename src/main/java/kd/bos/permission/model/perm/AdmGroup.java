/*
 * Immutable value holding an admin group's id, code and name. The id is boxed and may be null, and
 * with no equals of its own, instances compare by identity.
 */
package kd.bos.permission.model.perm;

/**
 * 管理员组：id、编码、名称
 */
public class AdmGroup {

    private final Long id;

    private final String number;

    private final String name;

    public AdmGroup(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /**
     * 管理员组id
     */
    public Long getId() {
        return id;
    }

    /**
     * 管理员组编码
     */
    public String getNumber() {
        return number;
    }

    /**
     * 管理员组名称
     */
    public String getName() {
        return name;
    }
}
