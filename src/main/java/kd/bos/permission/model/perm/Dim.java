/*
 * Mutable value for a dimension: type, id, code, name and an include-subordinates flag. Equality
 * and hashing compare type, id, code and includeSub but ignore name, so two dims differing only in
 * name count as one. The no-argument constructor leaves every field null.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 维度（权限控制对象）：类型、id、编码、名称及是否包含下级
 */
public class Dim {

    private String dimType;

    private Long dimId;

    private String dimNumber;

    /**
     * Plays no part in equals or hashCode.
     */
    private String dimName;

    /**
     * Boxed so that null can mean unknown, distinct from false; equals matches null only with
     * null.
     */
    private Boolean includeSub;

    public Dim() {
    }

    /**
     * @param dimType    维度类型（实体标识）
     * @param dimId      维度id
     * @param dimNumber  维度编码
     * @param includeSub 是否包含下级，未知时为 null
     */
    public Dim(String dimType, Long dimId, String dimNumber, Boolean includeSub) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.includeSub = includeSub;
    }

    /**
     * dimId has no setter; only the four-argument constructor assigns it.
     */
    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * 维度类型
     */
    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    /**
     * 是否包含下级
     */
    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dim)) {
            return false;
        }
        Dim dim = (Dim) o;
        return Objects.equals(dimType, dim.dimType) && Objects.equals(dimId, dim.dimId)
            && Objects.equals(dimNumber, dim.dimNumber) && Objects.equals(includeSub, dim.includeSub);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimType, dimId, dimNumber, includeSub);
    }
}
