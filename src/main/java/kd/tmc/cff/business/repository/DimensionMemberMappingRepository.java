/*
 * Loads member mapping rows from "cff_dimensionmember", either by row ids or by system, keeps only
 * the enabled ones, and converts each row into a DimMemberMapping. Both methods return a new
 * mutable list, which is empty when the input is empty or nothing matches.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cff.business.converter.DimensionMemberMappingConverter;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DimensionMemberMappingRepository {

    /**
     * 加载成员映射
     *
     * @param ids -
     * @return -
     */
    public static List<DimMemberMapping> loadDimMemberMapping(List<Long> ids) {
        if (EmptyUtil.isEmpty(ids)) {
            return new ArrayList<>(0);
        }

        // Loading by id passes the entity's full metadata type, so the converter sees every field
        // of the entity.
        Map<Object,DynamicObject> resultMap = TmcDataServiceHelper.loadFromCache(ids.toArray(), MetadataServiceHelper.getDataEntityType("cff_dimensionmember"));
        if (EmptyUtil.isEmpty(resultMap)) {
            return new ArrayList<>(0);
        }
        // The enable check runs in memory after loading, so disabled rows are fetched and then
        // dropped.
        List<DynamicObject> dynamicObjectList = resultMap.values().stream().filter(dy -> dy.getBoolean("enable")).collect(Collectors.toList());

        List<DimMemberMapping> result = new ArrayList<>(dynamicObjectList.size());
        for (DynamicObject dbData : dynamicObjectList) {
            result.add(DimensionMemberMappingConverter.convertToDimMemberMapping(dbData));
        }
        return result;
    }


    /**
     * 加载成员映射
     *
     * @param systemId -
     * @return -
     */
    public static List<DimMemberMapping> loadDimMemberMappingBySystemId(Long systemId) {
        // An id that EmptyUtil reports as empty yields an empty list without querying.
        if (EmptyUtil.isEmpty(systemId)) {
            return new ArrayList<>(0);
        }

        // Here enabled-only filtering is part of the query itself, together with the system
        // condition. Result order follows the loaded map.
        Map<Object,DynamicObject> dimensionMemberMap = TmcDataServiceHelper.loadFromCache("cff_dimensionmember",
                new QFilter[]{new QFilter("bodysysmanage", "=", systemId),new QFilter("enable", "=", "1")});
        List<DimMemberMapping> result = new ArrayList<>(dimensionMemberMap.size());
        for (DynamicObject dbData : dimensionMemberMap.values()) {
            result.add(DimensionMemberMappingConverter.convertToDimMemberMapping(dbData));
        }
        return result;
    }
}
