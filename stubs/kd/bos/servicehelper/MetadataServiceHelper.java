// Stand-in for the platform: entity types by name.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }
}
