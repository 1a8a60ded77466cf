/*
 * Loads main dimensions from "cff_dimension" by system id, by system id and base data type, or by
 * dimension id. Every path goes through loadDimensions(QFilter), which fetches the rows, loads all
 * their members in one batch, and converts each dimension together with its member list. It also
 * loads member mapping rows without the cache and offers a cached query passthrough for member
 * mappings.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cff.business.converter.DimensionPOConverter;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.property.DimensionProp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class DimensionRepository {

    /**
     * 由体系 ID，加载主维度
     *
     * @param systemIds - 体系 ID
     * @return 维度
     */
    private static List<Dimension> loadMainDimensionBySystem(Set<Long> systemIds) {
        return loadDimensions(new QFilter("bodysystem", "in", systemIds));
    }

    /**
     * 由体系 ID，加载主维度
     *
     * @param systemId -
     * @param dimType -
     * @return -
     */
    public static List<Dimension> loadMainDimensionBySystemId(long systemId, DimensionType dimType) {
        QFilter qFilter = new QFilter("bodysystem", "=", systemId);
        // Narrows the system condition to dimensions whose basedata equals the number of dimType.
        qFilter.and(new QFilter("basedata", "=", dimType.getNumber()));
        return loadDimensions(qFilter);
    }

    /**
     * 由体系 ID，加载主维度
     *
     * @param systemId - 体系 ID
     * @return 维度
     */
    public static List<Dimension> loadDimensions(long systemId) {
        // Wraps the single id in an immutable singleton set and delegates to the set-based query.
        return loadDimensionsBySystemId(Collections.singleton(systemId));
    }

    /**
     * 由体系 ID，加载主维度
     *
     * @param systemIds - 体系 ID
     * @return 维度
     */
    public static List<Dimension> loadDimensionsBySystemId(Set<Long> systemIds) {
        return loadMainDimensionBySystem(systemIds);
    }

    /**
     * 根据维度 ID，加载主维度数据
     *
     * @param dimensionIdS 维度 ID
     * @return 维度
     */
    public static List<Dimension> loadMainDimension(List<Long> dimensionIdS) {
        return loadDimensions(new QFilter("id", "in", dimensionIdS));
    }

    public static List<Dimension> loadDimensions(QFilter qFilter) {
        // 查询维度数据
        Map<Object, DynamicObject> dimensionMap = TmcDataServiceHelper.loadFromCache(
                "cff_dimension", DimensionProp.allSelectProp, qFilter.toArray());

        // With no rows, returns an immutable empty list and skips the member query.
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<Dimension> result = new ArrayList<>(dimensionMap.size());
        // The map keys are cast to Long as dimension ids. They are passed together so members come
        // from one query instead of one per dimension.
        List<Long> dimensionIds = dimensionMap.keySet().stream().map(item -> (Long) item).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> memberArrMap = DimMemberRepository.queryDimMemberByDimesion(dimensionIds);
        for (DynamicObject mainDim : dimensionMap.values()) {
            // queryDimMemberByDimesion adds an entry for every requested id, so a dimension
            // without members gets an empty list here.
            List<DynamicObject> memberList = memberArrMap.get(mainDim.getLong("id"));
            result.add(DimensionPOConverter.convertToMainDimension(mainDim, memberList));
        }
        return result;
    }

    /**
     * 加载成员映射
     *
     * @param ids -
     * @return -
     */
    public List<DimMemberMapping> loadDimMemberMapping(List<Long> ids) {
        // An instance method, unlike the rest. It uses the uncached load and DimensionPOConverter
        // for conversion, and keeps only enabled rows.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cff_dimensionmember"));
        List<DynamicObject> dynamicObjectList = Arrays.stream(dbDataArr).filter(dy -> dy.getBoolean("enable")).collect(Collectors.toList());
        // Capacity is sized on all loaded rows, although only enabled rows are added.
        List<DimMemberMapping> result = new ArrayList<>(dbDataArr.length);
        for (DynamicObject dbData : dynamicObjectList) {
            result.add(DimensionPOConverter.convertToDimMemberMapping(dbData));
        }
        return result;
    }

    /**
     * Passes the caller's select fields and filters to the cached loader for
     * "cff_dimensionmember", not "cff_dimension".
     */
    public static Map<Object, DynamicObject> loadFromCache(String selectProps, QFilter[] filters) {
        return TmcDataServiceHelper.loadFromCache("cff_dimensionmember", selectProps, filters);
    }
}
