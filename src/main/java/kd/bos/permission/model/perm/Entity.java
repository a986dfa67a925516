/*
 * Extends App, so one object carries both the app's id, code and name and the entity's code and
 * name; all five fields are mutable and start null.
 */
package kd.bos.permission.model.perm;

/**
 * 应用下的实体（业务对象）：编码与名称
 */
public class Entity extends App {

    private String entityNumber;

    private String entityName;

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
     * 实体名称
     */
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
