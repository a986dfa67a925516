// Stand-in for the host platform: a property referring to another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 基础资料属性。
 */
public class BasedataProp {

    private final String refEntity;

    public BasedataProp(String refEntity) {
        this.refEntity = refEntity;
    }

    /**
     * 引用实体的类型。
     */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }
}
