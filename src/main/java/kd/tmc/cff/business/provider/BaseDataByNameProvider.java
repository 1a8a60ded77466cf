/*
 * Loads base data by name instead of by id. For each entity type it queries the id and name of
 * records whose name is in the given list. Each record goes into the inherited baseDataMap under
 * its id, and namePkListMap records which ids carry each name. getBaseDataListByName later turns a
 * name into ids, then filters those ids to records of the requested type. All querying happens in
 * the constructor, so lookups only read memory.
 */
package kd.tmc.cff.business.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

public class BaseDataByNameProvider extends BaseDataProvider {

    /**
     * Keyed by name alone, across all entity types; the entity-type filter is applied at lookup
     * through baseDataMap.
     */
    private Map<String, Set<Long>> namePkListMap;

    public BaseDataByNameProvider(Map<String, List<String>> entityAndNameListMap) {
        // Counts every non-null name, nulls inside the lists included, and casts the count to int
        // to size the map up front.
        long nameSize = entityAndNameListMap.values().stream()
                .filter(Objects::nonNull).flatMap(Collection::stream).count();
        namePkListMap = new HashMap<>((int) nameSize);
        initDataMap(entityAndNameListMap);
    }

    private void initDataMap(Map<String, List<String>> entityAndNameListMap) {
        for (Map.Entry<String, List<String>> entry : entityAndNameListMap.entrySet()) {
            String            entityType = entry.getKey();
            List<String> nameList   = entry.getValue();
            // A null or empty name list means that entity type is never queried.
            if (EmptyUtil.isEmpty(nameList)) {
                continue;
            }
            List<String> nameColl =
                    nameList.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(nameColl)) {
                DynamicObjectCollection queryColl =
                        QueryServiceHelper.query(entityType, String.join(",", "id", "name"),
                                new QFilter[]{new QFilter("name", "in", nameColl)});
                for (DynamicObject dynamicObject : queryColl) {
                    Map<Object, DynamicObject> objectDynamicObjectMap =
                            baseDataMap.computeIfAbsent(entityType, k -> new HashMap<>(16));
                    // Stored under a Long id, so getBaseData on this provider needs Long keys to
                    // find these records.
                    objectDynamicObjectMap.put(dynamicObject.getLong("id"), dynamicObject);
                    Set<Long> set =
                            namePkListMap.computeIfAbsent(dynamicObject.getString("name"),
                                    k -> new HashSet<>(8));
                    set.add(dynamicObject.getLong("id"));
                }
            }
        }
    }

    public List<DynamicObject> getBaseDataListByName(String entityType, Object key) {
        // The key is taken as Object, so a non-String key finds no set and returns an empty list.
        Set<Long> set = namePkListMap.get(key);
        if (EmptyUtil.isEmpty(set)) {
            return new ArrayList<>(0);
        }
        Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.get(entityType);
        if (EmptyUtil.isEmpty(objectDynamicObjectMap)) {
            return new ArrayList<>(0);
        }
        // If name "A" maps to ids {1, 2} but only 1 is loaded for this entity type, the result is
        // [record 1]. Order follows HashSet iteration.
        return set.stream().map(objectDynamicObjectMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
