// Stand-in for the host platform: the rows of an entry, or of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态对象集合。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /**
     * 集合中对象的类型。
     */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
