// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads detached copies of whole
// stored objects (the select list is not needed: every property is there) and makes new empty objects.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters).values().toArray(new DynamicObject[0]);
    }

    /** Copies keyed by Long pk, in store order or by orderBy. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        List<DynamicObject> found = MemoryStore.select(entity, filters, orderBy);
        found.forEach(o -> map.put(o.getPkValue(), MemoryStore.copy(o)));
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    /** Copies of the objects with these pks (absent ones left out), keyed by Long pk in pk order. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = MemoryStore.find(entity, pk);
            if (o != null) {
                map.put(o.getPkValue(), MemoryStore.copy(o));
            }
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject o = MemoryStore.find(entity, pk);
        return o == null ? null : MemoryStore.copy(o);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.select(entity, filters, null);
        return found.isEmpty() ? null : MemoryStore.copy(found.get(0));
    }

    /** An empty object of the entity, pk 0. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject o = new DynamicObject(MemoryStore.type(entity));
        o.set("id", 0L);
        return o;
    }
}
