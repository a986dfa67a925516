package kd.bos.permission.model.perm;

/**
 * 权限控制类型：以哪个实体作隔离维度
 */
public class PermCtrlType {

    private String id;

    private String number;

    private String name;

    private String entityType;

    public PermCtrlType(String id, String number, String name, String entityType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.entityType = entityType;
    }

    /**
     * id
     */
    public String getId() {
        return id;
    }

    /**
     * 编码
     */
    public String getNumber() {
        return number;
    }

    /**
     * 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 维度实体编码
     */
    public String getEntityType() {
        return entityType;
    }
}
