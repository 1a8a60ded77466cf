// Stand-in for the platform class kd.tmc.fbp.common.helper.TmcDataServiceHelper: thin delegation to the
// in-memory kd.bos.servicehelper classes over the same store (Long map keys, detached copies).
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters,
                                                           String orderBy) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters, orderBy);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return BusinessDataServiceHelper.loadFromCache(pks, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName());
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    /** The current stored state of the object (a fresh copy), or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    /**
     * This stub ignores fields and returns the whole stored object, whereas the platform loads
     * only the listed properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * This stub ignores createDefault and option and builds the object as the one-argument form
     * does, unlike the platform, where createDefault decides whether default values are filled in.
     */
    public static DynamicObject newDynamicObject(String entity, boolean createDefault, OperateOption option) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    /** Rows of a multi-basedata field of the bill: one per object, "fbasedataid" holding it. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String mulBasedataProp,
                                                                 DynamicObject[] basedataObjs) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(mulBasedataProp);
        rows.clear();
        for (DynamicObject obj : basedataObjs) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", obj);
            row.set("fbasedataid_id", obj.getPkValue());
        }
        return rows;
    }
}
