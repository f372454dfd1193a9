// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: entity metadata by entity id.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The entity's type (the property subset is not kept: loaded objects hold every property). */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> fields) {
        return new DynamicObjectType(entityNumber);
    }
}
