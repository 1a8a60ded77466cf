/*
 * Answers base data lookups from baseDataMap, which maps entity type to id to record. Subclasses
 * fill this map, and lookups never query. A missing type or id yields an empty list or null
 * instead of an error.
 */
package kd.tmc.cff.business.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataProvider implements IBaseDataProvider {

    /**
     * Protected so subclasses can fill it; setBaseDataMap replaces the whole map.
     */
    protected Map<String, Map<Object,DynamicObject>> baseDataMap = new HashMap<>(16);

    @Override
    public List<DynamicObject> getMultiBaseData(String entityType, List<Object> idList) {
        List<DynamicObject> dataList = new ArrayList<>();
        if(idList == null || idList.size() == 0) return dataList;
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        if(dataMap == null) return dataList;
        // Results follow idList order, and unknown ids are skipped: ids [3, 9, 4] with 9 absent
        // give [r3, r4].
        for(Object id : idList) {
            DynamicObject data = dataMap.get(id);
            if(data != null) dataList.add(data);
        }
        return dataList;
    }

    @Override
    public DynamicObject getBaseData(String entityType, Object id) {
        // Returns null for a null id before looking up the type.
        if(id == null) return null;
        Map<Object,DynamicObject> dataMap = baseDataMap.get(entityType);
        DynamicObject data = null;
        if (dataMap != null) {
            data = dataMap.get(id);
        }
        return data;
    }

    /**
     * Returns the live map, so changes made through it alter later lookups.
     */
    public Map<String, Map<Object, DynamicObject>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setBaseDataMap(Map<String, Map<Object, DynamicObject>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }
}
