// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: upsert into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public class SaveServiceHelper {

    /** Stores copies by pk; empty pks get new ids, written back into the objects. Returns the pks. */
    public static Object[] save(DynamicObject[] objs) {
        return MemoryStore.save(objs);
    }
}
