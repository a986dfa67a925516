/*
 * Adds a permission item's id, number and name to the app and entity data inherited from Entity,
 * and defines equality over both sets of values.
 */
package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 实体上的权限项：id、编码与名称
 */
public class PermItem extends Entity {

    private String permItemId;

    private String permItemNumber;

    private String permItemName;

    /**
     * 权限项id
     */
    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    /**
     * 权限项编码
     */
    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    /**
     * 权限项名称
     */
    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes with getClass, so a subclass instance never equals a plain PermItem,
        // even when all values match.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        PermItem that = (PermItem) o;
        // Compares app id, app number, entity number, item id and item number. permItemName is
        // left out, so renaming an item does not change equality.
        return Objects.equals(getAppId(), that.getAppId()) && Objects.equals(getAppNumber(), that.getAppNumber())
                && Objects.equals(getEntityNumber(), that.getEntityNumber())
                && Objects.equals(permItemId, that.permItemId) && Objects.equals(permItemNumber, that.permItemNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values as equals and leaves out the name.
        return Objects.hash(getAppId(), getAppNumber(), getEntityNumber(), permItemId, permItemNumber);
    }
}
