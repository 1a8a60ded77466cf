// Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper: entity metadata from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.db.MemoryStore;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return MemoryStore.type(entity);
    }
}
