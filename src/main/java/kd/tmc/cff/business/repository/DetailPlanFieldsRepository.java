/*
 * Reads detail forecast dimensions from "cff_detailplanfields" through the cached loader, matching
 * system ids against the "bodysys" field. Rows are converted by DimensionPOConverter. The result
 * comes as a flat list, as a map grouped by system id, or as a map from detail dimension type to
 * row id.
 */
package kd.tmc.cff.business.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.converter.DimensionPOConverter;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.common.property.DetailPlanFieldsProp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 明细预测维度
 */
public class DetailPlanFieldsRepository {

    /**
     * 根据体系 ID 查询体系明细预测维度所有信息
     *
     * @param systemIds - 体系 ID
     * @return 维度信息
     */
    public static List<Dimension> queryDetailDimenBySystemId(Collection<Long> systemIds) {
        // A null or empty id collection returns an immutable empty list without querying, so
        // callers must not add to the result.
        if (EmptyUtil.isEmpty(systemIds)) {
            return Collections.emptyList();
        }
        // Only the fields listed in CONVERT_FIELDS are loaded, so the converter can rely only on
        // those fields.
        QFilter[] filters = new QFilter("bodysys", "in", systemIds).toArray();

        Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache(
                "cff_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS, filters);

        if (detailDimMap == null || detailDimMap.isEmpty()) {
            return Collections.emptyList();
        }

        return DimensionPOConverter.convertToDetailDimension(
                detailDimMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 批量加载体系对应明细预测维度
     *
     * @param systemIds - 体系ID
     * @return Key:体系ID,Value:维度
     */
    public static Map<Long, List<Dimension>> queryDetailDimensionMapBySystemId(Collection<Long> systemIds) {
        // An empty input returns an immutable empty map.
        if (EmptyUtil.isEmpty(systemIds)) {
            return Collections.emptyMap();
        }
        QFilter[] filters = new QFilter("bodysys", "in", systemIds).toArray();
        Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache(
                "cff_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS, filters);

        if (detailDimMap == null || detailDimMap.isEmpty()) {
            return Collections.emptyMap();
        }

        List<Dimension> dimensionList = DimensionPOConverter.convertToDetailDimension(
                detailDimMap.values().toArray(new DynamicObject[0]));

        // Only systems with at least one detail dimension become keys. For a system with none, get
        // returns null rather than an empty list.
        return dimensionList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
    }

    /**
     * 查询出所有体系明细预测维度
     *
     * @param systemIds - 体系ID
     * @return 明细预测维度
     */
    public static Map<Long, List<Dimension>> getDetailDimensionGroupBySystemId(Collection<Long> systemIds) {
        // Gives the same grouping as queryDetailDimensionMapBySystemId, built on top of the list
        // query.
        List<Dimension> dimensions = queryDetailDimenBySystemId(systemIds);
        return dimensions.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
    }


    /**
     * Passes the caller's select fields and filters straight to the cached loader for the detail
     * plan fields entity.
     */
    public static Map<Object, DynamicObject> loadFromCache(String selectProps, QFilter[] filters) {
        return TmcDataServiceHelper.loadFromCache("cff_detailplanfields", selectProps, filters);
    }

    /**
     * 获取明细预测维度和对应id
     *
     * @param systemId 计划体系
     * @return key = dimensionNumber, Value = id
     */
    public static Map<String, Long> getDetailDimtypeIdMap(Long systemId) {
        // Loads only id and detaildimtype for a single system.
        Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache(
                "cff_detailplanfields",
                "id,detaildimtype",
                new QFilter("bodysys", "=", systemId).toArray());

        // When two rows share a detaildimtype, the first one the map yields wins. For example,
        // rows with ids 5 and 9 of the same type map to 5 if row 5 comes first.
        return detailDimMap.values().stream().collect(Collectors.toMap(
                item -> item.getString("detaildimtype"),
                item -> item.getLong("id"),
                // 合并映射冲突的解决策略
                (a, b) -> a));
    }
}
