package kd.bos.permission.model.perm;

import java.util.Objects;

/**
 * 功能权限：应用、实体上的权限项，迁移时按编码传递
 */
public class PermItem {

    private String appNumber;

    private String entityNumber;

    private String permItemNumber;

    /**
     * 应用编码
     */
    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * 实体编码
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermItem)) {
            return false;
        }
        PermItem that = (PermItem) o;
        return Objects.equals(appNumber, that.appNumber) && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemNumber, that.permItemNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appNumber, entityNumber, permItemNumber);
    }
}
