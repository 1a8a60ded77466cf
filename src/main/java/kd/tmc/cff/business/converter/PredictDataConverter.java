/*
 * Builds PredictData objects from two kinds of query rows; each object holds an aligned pair of
 * dimension and dimension-value lists, plus amounts. convert handles forecast detail rows. It
 * loads the body system, a dimension-number-to-id map, custom dimension sequences and the
 * prediction model once, from the first row. For each row it then fills the fixed header
 * dimensions, the optional dimensions enabled on the model, and the selected custom columns.
 * convertPredictRecord handles prediction record rows: it indexes every member of the system by
 * id, picks metric member ids by template metric type, and delegates to
 * convertPredictRecordDetail, which appends member ids through addDimensionList. In both paths,
 * index i of the dimension list describes index i of the value list.
 */
package kd.tmc.cff.business.converter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.DetailPlanFieldsRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测数据转换类
 */
public class PredictDataConverter {


    /**
     * 转换数据列表
     */
    public static List<PredictData> convert(DynamicObjectCollection dynamicObjectCollection, boolean filterDetailDim) {
        List<PredictData> predictDataList = new ArrayList<>(dynamicObjectCollection.size());
        // The first row supplies the system and model ids for the whole collection, so the
        // collection must not be empty and all rows must share one system and one model.
        DynamicObject baseDO = dynamicObjectCollection.get(0);

        Long systemId = baseDO.getLong("bodysys");
        Long predictModelId = baseDO.getLong("predictionmodel");

        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(systemId);
        // dimMap turns a dimension-type number into a dimension id, and dimensionMap then turns
        // that id into the Dimension object.
        Map<String, Long> dimMap = getDimMap(systemId);

        // Custom dimensions are kept out of this map and handled separately through their sequence
        // numbers; Collectors.toMap without a merge function throws on duplicate ids, so dimension
        // ids must be unique.
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDimType() != DimensionType.CUSTOM)
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        List<Dimension> customDimensionList = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.CUSTOM)
                .collect(Collectors.toList());
        // Maps each custom dimension id to its sequence number, which selects the entry column
        // holding that dimension's value.
        Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(systemId);
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(predictModelId);
        // Only model dimensions with the multi-object check set are kept, keyed by number; the
        // optional-dimension loops below skip every type not in this map.
        Map<String, PredictionModelDTO.PredictionDim> predictionDimMap = predictionModelDTO
                .getPredictionDimList().stream()
                .filter(PredictionModelDTO.PredictionDim::getCheckMultiObj)
                .collect(Collectors.toMap(PredictionModelDTO.PredictionDim::getNumber, Function.identity()));

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            PredictData predictData = new PredictData();
            predictData.setId(dynamicObject.getLong("id"));
            predictData.setSystemId(systemId);
            predictData.setPredictModelId(predictModelId);
            predictData.setFlowDirect(dynamicObject.getString("subject.flow"));

            // The source bill is copied only when not empty, and is left unset otherwise.
            String sourceBillDy = dynamicObject.getString("sourcebill");
            //预测原始单据
            if (EmptyUtil.isNoEmpty(sourceBillDy)) {
                predictData.setSourceBill(sourceBillDy);
            }

            // The two lists grow in step: every value added is paired with the Dimension added at
            // the same index.
            List<Dimension> dimensionList = new ArrayList<>(16);
            List<Object> dimensionValueList = new ArrayList<>(16);

            // 构建预测明细，维度固定项
            for (Map.Entry<String, String> headMapping : ForecastDetailProp.HEAD_MAPPING_MAP.entrySet()) {
                String dimType = headMapping.getKey();
                Object value = dynamicObject.get(headMapping.getValue());
                // The period column is parsed from its string form with the yyyy-MM-dd pattern, so
                // it must be non-null and in that format.
                if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                    value = DateUtils.stringToDate(value.toString(), "yyyy-MM-dd");
                }
                dimensionValueList.add(value);
                // When a type has no id in dimMap, or its id belongs to a custom dimension, null
                // is added here; the value list stays aligned, but that dimension slot is null.
                dimensionList.add(dimensionMap.get(dimMap.get(dimType)));
            }

            // 构建预测明细，可选维度值
            if (!filterDetailDim) {
                for (Map.Entry<String, String> entryMapping : ForecastDetailProp.ENTRY_MAPPING_MAP.entrySet()) {
                    String dimType = entryMapping.getKey();
                    if (!predictionDimMap.containsKey(dimType)) {
                        continue;
                    }
                    dimensionValueList.add(dynamicObject.get(String.join(".", "entryentity", entryMapping.getValue())));
                    dimensionList.add(dimensionMap.get(dimMap.get(dimType)));
                }
            } else {
                for (Map.Entry<String, String> entryMapping : ForecastDetailProp.HEAD_OPTION_MAPPING_MAP.entrySet()) {
                    String dimType = entryMapping.getKey();
                    if (!predictionDimMap.containsKey(dimType)) {
                        continue;
                    }
                    dimensionValueList.add(dynamicObject.get(String.join(".", "entryentity", entryMapping.getValue())));
                    dimensionList.add(dimensionMap.get(dimMap.get(dimType)));
                }
            }


            // 构建自定义字段
            for (Dimension customDim : customDimensionList) {
                Integer seq = customDimIdSeqMap.get(customDim.getId());
                String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq);
                String columnKey = String.join(".", "entryentity", widgetSign);
                // Custom columns absent from the row's properties were not part of the query and
                // are skipped; columns that are present but empty are skipped too, so a custom
                // dimension adds a pair only when it has a value.
                boolean notSelected = !dynamicObject.containsProperty(columnKey);
                if (notSelected) {
                    continue;
                }
                Object value = dynamicObject.get(columnKey);
                if(EmptyUtil.isNoEmpty(value)){
                    dimensionValueList.add(value);
                    dimensionList.add(customDim);
                }
            }

            predictData.setDimensionList(dimensionList);
            predictData.setDimensionValueList(dimensionValueList);
            // Amounts and the modified flag are read from the entry row through dotted entryentity
            // paths.
            predictData.setPlanReferenceAmt(dynamicObject.getBigDecimal(
                    String.join(".", "entryentity", "planreferenceamt"))
            );
            predictData.setPredictAmt(dynamicObject.getBigDecimal(
                    String.join(".", "entryentity", "forecastamt"))
            );
            predictData.setModified(dynamicObject.getBoolean(
                    String.join(".", "entryentity", "modified"))
            );

            String sourceIdListTag = dynamicObject.getString(
                    String.join(".", "entryentity", "billids_tag")
            );

            // billids_tag holds comma-separated source ids, e.g. "11,12" becomes [11, 12]; an
            // empty tag yields an empty list instead of null, and any blank or non-numeric segment
            // makes Long.parseLong throw.
            if(EmptyUtil.isNoEmpty(sourceIdListTag)){
                List<Long> collect = Arrays.stream(sourceIdListTag.split(",")).map(Long::parseLong).collect(Collectors.toList());
                predictData.setSourceIdList(collect);
            }else{
                predictData.setSourceIdList(new ArrayList<>(0));
            }

            predictDataList.add(predictData);
        }
        return predictDataList;
    }


    /**
     * Maps each dimension number of the system's cff_dimension records to its id, keeping the
     * first id when numbers repeat. It then overlays the detail dimension-type map, whose entries
     * win on shared keys.
     */
    private static Map<String, Long> getDimMap(Long systemId) {
        // 加载体系下维度
        Map<Object, DynamicObject> dimDataMap = TmcDataServiceHelper.loadFromCache(
                "cff_dimension", "id,number",
                new QFilter[]{new QFilter("bodysystem", "=", systemId)}
        );
        Map<String, Long> dimMap = dimDataMap.values().stream().
                collect(Collectors.toMap(
                        item -> item.getString("number"),
                        item -> item.getLong("id"),
                        (a, b) -> a));
        dimMap.putAll(DetailPlanFieldsRepository.getDetailDimtypeIdMap(systemId));
        return dimMap;
    }


    /**
     * An empty input returns an empty list before anything is loaded; otherwise the first row's
     * bodysys is used for the whole collection.
     */
    public static List<PredictData> convertPredictRecord(DynamicObjectCollection predictRecordList, boolean isDiffRecord) {
        List<PredictData> predictDataList = new ArrayList<>(predictRecordList.size());
        if (EmptyUtil.isEmpty(predictRecordList)) {
            return predictDataList;
        }
        DynamicObject baseDO = predictRecordList.get(0);

        long systemId = baseDO.getLong("bodysys");
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(systemId);

        // Indexes every member of every dimension by id, keeping the first on duplicate ids, so
        // that a member id alone later identifies its dimension.
        Map<Long, DimMember> dimMemberMap = fundPlanSystem.getDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);

        // Metric members are split by template metric type; below, only the first id of each list
        // is used.
        List<Long> metricIds = metricMembers.stream()
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT)
                .map(DimMember::getId).collect(Collectors.toList());

        List<Long> practicalIds = metricMembers.stream()
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.SMART_PRACTICAL_AMT)
                .map(DimMember::getId).collect(Collectors.toList());

        // Checks that the system has at least one smart practical amount metric, using a localized
        // message for the failure case.
        CffAssertUtil.isNotEmpty(practicalIds, ResManager.loadKDString(
                "查询失败，该体系下暂无智能预测额度度量指标，请确认。",
                "PredictDataConverter_0",
                "tmc-cff-business", new Object[0]));

        List<Long> forecastIds = metricMembers.stream()
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.STOCK_FORECAST_AMT)
                .map(DimMember::getId).collect(Collectors.toList());

        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().
                collect(Collectors.toMap(Dimension::getId, Function.identity()));

        // A diff record produces two PredictData per input row: one takes the amount column under
        // the stock-forecast metric, the other takes predictionamount under the smart-practical
        // metric, so 5 rows give 10 results. Otherwise each row gives one result under the
        // forecast metric.
        if (isDiffRecord) {
            predictDataList.addAll(convertPredictRecordDetail(predictRecordList, dimMemberMap, dimensionMap,
                    true, forecastIds.get(0), "amount"));
            predictDataList.addAll(convertPredictRecordDetail(predictRecordList, dimMemberMap, dimensionMap,
                    true, practicalIds.get(0), "predictionamount"));
        } else {
            // forecastIds and metricIds are not checked, so the chosen branch needs at least one
            // member of its type, or get(0) throws.
            predictDataList.addAll(convertPredictRecordDetail(predictRecordList, dimMemberMap, dimensionMap,
                    false, metricIds.get(0), "amount"));
        }

        return predictDataList;
    }


    /**
     * Builds one PredictData per record, using entryid as its id. It appends the header
     * dimensions, the three custom columns and finally the given metric member as member ids.
     * addDimensionList drops ids that are empty or unknown, so list lengths can differ between
     * rows.
     */
    private static List<PredictData> convertPredictRecordDetail(DynamicObjectCollection predictRecordList,
                                                                Map<Long, DimMember> dimMemberMap,
                                                                Map<Long, Dimension> dimensionMap,
                                                                boolean isDiffRecord,
                                                                long mumberId,
                                                                String amountFieldName) {
        List<PredictData> predictDataList = new ArrayList<>(predictRecordList.size());

        for (DynamicObject record : predictRecordList) {
            PredictData predictData = new PredictData();
            predictData.setId(record.getLong("entryid"));
            predictData.setSystemId(record.getLong("bodysys"));
            predictData.setFlowDirect(record.getString("flow"));

            List<Dimension> dimensionList = new ArrayList<>(16);
            List<Object> dimensionValueList = new ArrayList<>(16);

            for (Map.Entry<String, String> headMapping : ForecastDetailProp.HEAD_MAPPING_MAP.entrySet()) {
                String dimType = headMapping.getKey();
                Long memberId = null;
                if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                    // For the period type the member id comes from the period column, not from the
                    // mapped property.
                    memberId = record.getLong("period");
                } else {
                    memberId = record.getLong(headMapping.getValue());
                }
                addDimensionList(dimensionList, dimensionValueList, dimMemberMap, dimensionMap, memberId);
            }

            addDimensionList(dimensionList, dimensionValueList, dimMemberMap, dimensionMap, record.getLong("custom1"));
            addDimensionList(dimensionList, dimensionValueList, dimMemberMap, dimensionMap, record.getLong("custom2"));
            addDimensionList(dimensionList, dimensionValueList, dimMemberMap, dimensionMap, record.getLong("custom3"));

            // In the non-diff case the amount depends on the row: predictionamount when ispredict
            // is true, otherwise amount; in the diff case the caller picks the column by name.
            boolean isPredict = record.getBoolean("ispredict");
            BigDecimal predictAmount = record.getBigDecimal("predictionamount");
            BigDecimal amount = record.getBigDecimal("amount");

            // 加入metricId和目标额度
            if (isDiffRecord) {
                predictData.setPredictAmt(record.getBigDecimal(amountFieldName));
                // The metric member is appended last in both branches, so when it exists in
                // dimMemberMap it is always the final pair.
                addDimensionList(dimensionList, dimensionValueList, dimMemberMap, dimensionMap, mumberId);
            } else {
                predictData.setPredictAmt(isPredict ? predictAmount : amount);
                addDimensionList(dimensionList, dimensionValueList, dimMemberMap, dimensionMap, mumberId);
            }

            predictData.setDimensionList(dimensionList);
            predictData.setDimensionValueList(dimensionValueList);

            predictDataList.add(predictData);
        }

        return predictDataList;
    }

    /**
     * Appends the member id as the value and, as its dimension, the Dimension found through the
     * member's dimension id. Empty ids and ids missing from dimMemberMap add nothing to either
     * list, so both lists keep the same length.
     */
    private static void addDimensionList(List<Dimension> dimensionList,
                                         List<Object> dimensionValueList,
                                         Map<Long, DimMember> dimMemberMap,
                                         Map<Long, Dimension> dimensionMap,
                                         Long memberId) {
        if (EmptyUtil.isEmpty(memberId)) {
            return;
        }
        DimMember dimMember = dimMemberMap.get(memberId);
        if (dimMemberMap.containsKey(memberId) && EmptyUtil.isNoEmpty(dimMember)) {
            dimensionValueList.add(memberId);
            dimensionList.add(dimensionMap.get(dimMember.getDimensionId()));
        }
    }
}
