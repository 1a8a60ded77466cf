// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: entity metadata from the in-memory store.
package kd.bos.entity;

import kd.bos.db.MemoryStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MemoryStore.type(entityNumber);
    }
}
