package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 业务角色：一组通用角色的集合
 */
public class BusiRole {

    private Long id;

    private String number;

    private String name;

    /**
     * 业务角色id
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 编码
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof BusiRole && Objects.equals(id, ((BusiRole) o).id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
