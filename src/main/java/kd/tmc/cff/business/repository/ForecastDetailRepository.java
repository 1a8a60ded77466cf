/*
 * Reads forecast detail rows from the cff_forecast_detail entity through QueryServiceHelper and
 * turns them into PredictData or ReportDataDTO objects with the converters. Each loader builds one
 * QFilter from the prediction model, system, subjects, dimension maps and plan-date bounds. The
 * analysis-report loaders either read current forecast rows, or, when the report query asks for
 * prediction records, merge historical detail and business data from
 * PredictRecordDetailRepository. Every item is tagged with a source-bill key, and the items are
 * grouped by that key. The historical loader then filters each group by subject sets and by
 * period. All methods are static and keep no state, but two of them switch off the
 * prediction-record flag on the report query they are given.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.converter.AnalyseReportDataConvert;
import kd.tmc.cff.business.converter.PredictDataConverter;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金预测明细
 */
public class ForecastDetailRepository {


    /**
     * 加载预测数据明细
     *
     * @param systemId     子系统id
     * @param predictionId 预测模型id
     * @param beginDate    开始日期
     * @param endDate      结束日期
     * @param subjectIds   科目
     */
    public static List<PredictData> loadPredictData(Long systemId,
                                                    Long predictionId,
                                                    Date beginDate,
                                                    Date endDate,
                                                    Set<Long> subjectIds) {
        // Model, system and subject filters are always applied; each plan-date bound is added only
        // when it is non-null, so a null bound leaves that side of the range open.
        QFilter qFilter = new QFilter("predictionmodel", "=", predictionId);
        qFilter.and("bodysys", "=", systemId);
        qFilter.and("subject", "in", subjectIds);
        if (endDate != null) {
            qFilter.and("plandate", "<=", endDate);
        }
        if (beginDate != null) {
            qFilter.and("plandate", ">=", beginDate);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cff_forecast_detail",
                ForecastDetailProp.SELECT_FIELDS,
                qFilter.toArray());
        // An empty query result returns a new empty list and does not reach the converter.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return new ArrayList<>(0);
        }
        // The converter is given false here, while loadPredictDataByParam passes true for the same
        // entity.
        return PredictDataConverter.convert(dynamicObjectCollection, false);
    }

    /**
     * 获取分析报告中的“当前预测数据”
     *
     * @param predictDataQueryDTO 当前预测数据的查询条件
     * @return key-来源单据，value-预测数据
     */
    public static Map<String, List<PredictData>> loadPredictDataByParamAndDataType(PredictDataQueryDTO predictDataQueryDTO) {
        List<PredictData> predictData = loadPredictDataByParam(predictDataQueryDTO);
        // Returns null, not an empty map, when nothing matches, so callers of this overload must
        // check for null; the two-argument overload returns an empty HashMap instead.
        return EmptyUtil.isEmpty(predictData) ? null : predictData.stream().collect(Collectors.groupingBy(PredictData::getSourceBill));
    }

    /**
     * 获取分析报告中的"历史预测数据"或者"当前预测数据"
     *
     * @param predictDataQueryDTO 当前预测数据的查询条件
     * @param anaRepDataQuery     分析报告查询条件
     * @return key-来源单据，value-预测数据
     */
    public static Map<String, List<PredictData>> loadPredictDataByParamAndDataType
    (PredictDataQueryDTO predictDataQueryDTO, AnalyseReportQueryDTO anaRepDataQuery) {
        List<PredictData> predictData = null;
        //需要从历史预测中获取
        if (anaRepDataQuery.isPredictionRecord()) {
            // The flag is switched off on the caller's query object before that object is passed
            // to PredictRecordDetailRepository, and it stays off after this method returns.
            anaRepDataQuery.setPredictionRecordEnable(false);
            //1.获取历史预测明细数据
            predictData = PredictRecordDetailRepository.loadPredictDataByParam(anaRepDataQuery);
            // Historical detail items are tagged cff_inoutcollect so they group apart from the
            // business data; the later addAll needs this returned list to accept additions.
            predictData.forEach(p -> p.setSourceBill("cff_inoutcollect"));

            //2.获取历史预测业务数据
            FundPlanSystem system = BodySystemRepository.loadSystem(predictDataQueryDTO.getSystemId());
            List<PredictData> bizDataDTOS = PredictRecordDetailRepository.loadPredictDateByParam(anaRepDataQuery,
                    system, predictDataQueryDTO.getMainDimMap(), predictDataQueryDTO.getCustomDimMap());
            bizDataDTOS.forEach(b -> b.setSourceBill("fbd_predict_biz_data"));
            predictData.addAll(bizDataDTOS);
        }
        //当前预测中获取
        else {
            predictData = loadPredictDataByParam(predictDataQueryDTO);
        }
        // Example: two items tagged cff_inoutcollect and one tagged fbd_predict_biz_data give a
        // map with two keys holding lists of 2 and 1; an empty result gives an empty, mutable
        // HashMap.
        return EmptyUtil.isEmpty(predictData) ? new HashMap<>() : predictData.stream().collect(Collectors.groupingBy(PredictData::getSourceBill));
    }

    /**
     * 获取分析报告中的"历史预测数据"，并按期间和科目过滤
     *
     * @param predictDataQueryDTO 当前预测数据的查询条件
     * @param anaRepDataQuery     分析报告查询条件
     * @return key-来源单据，value-预测数据
     */
    public static Map<String, List<PredictData>> loadAllPredictDataByParamAndDataType(PredictDataQueryDTO predictDataQueryDTO, FundPlanSystem system, AnalyseReportQueryDTO anaRepDataQuery, Set<Long> finSubjectPeriodIds, Set<Long> finSubjectPeriodStockIds) {
        // Same side effect as the two-argument overload: the caller's query keeps the flag
        // switched off after this call.
        anaRepDataQuery.setPredictionRecordEnable(false);
        //1.获取历史预测明细数据
        List<PredictData> predictData = PredictRecordDetailRepository.loadPredictDataByParam(anaRepDataQuery);
        // Finds the value at the subject dimension's position in each item. The loop does not
        // break, so the last subject dimension wins, and an item without one keeps 0L. Subject
        // values must be Long for the cast. Items whose subject is in finSubjectPeriodIds are
        // tagged cff_openingamount; all others are tagged cff_inoutcollect.
        predictData.forEach(p -> {
            List<Dimension> dimensionList = p.getDimensionList();
            Long memId = 0L;
            for (int index = 0; index < dimensionList.size(); index++) {
                if (dimensionList.get(index).getDimType().isSubjectDim()) {
                    memId = (Long) p.getDimensionValueList().get(index);
                }

            }
            if (finSubjectPeriodIds.contains(memId)) {
                p.setSourceBill("cff_openingamount");
            } else {
                p.setSourceBill("cff_inoutcollect");
            }

        });

        //2.获取历史预测业务数据
        List<PredictData> bizDataDTOS = PredictRecordDetailRepository.loadPredictDateByParam(anaRepDataQuery,
                system, predictDataQueryDTO.getMainDimMap(), predictDataQueryDTO.getCustomDimMap());
        // Business-data items are tagged fbd_predict_biz_data, so every merged item carries one of
        // three known keys before grouping.
        bizDataDTOS.forEach(b -> b.setSourceBill("fbd_predict_biz_data"));
        predictData.addAll(bizDataDTOS);


        // Emptiness is checked only after the merge, so the empty map is returned only when both
        // sources are empty.
        if (EmptyUtil.isEmpty(predictData)) {
            return new HashMap<>(0);
        }
        Map<String, List<PredictData>> predictDataMap = predictData.stream()
                .collect(Collectors.groupingBy(PredictData::getSourceBill));

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Date startDate = predictDataQueryDTO.getStartDate();
        Date endDate = predictDataQueryDTO.getEndDate();

        // Keeps only period members whose whole span lies inside the query range, and a null bound
        // is treated as open. Example: with a range of Jan 1 to Mar 31, a Feb 1 to Feb 28 member
        // is kept, and a Mar 1 to Apr 30 member is dropped because its end is after the end date.
        Set<Long> periodIdSet = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(member -> (startDate == null || !member.getStartDate().before(startDate)) && (endDate == null || !member.getEndDate().after(endDate))).map(DimMember::getId).collect(Collectors.toSet());

        //根据期间过滤
        Map<String, List<PredictData>> predictDataFilterMap = new HashMap<>(predictDataMap.size());
        for (Map.Entry<String, List<PredictData>> entryRow : predictDataMap.entrySet()) {
            List<PredictData> predictDataList = entryRow.getValue();
            List<PredictData> filterData = new ArrayList<>(predictDataList.size());

            //处理历史预测数据
            //来源单据为预测明细,预测业务数据
            if (EmptyUtil.equals(entryRow.getKey(), "cff_inoutcollect")
                    || EmptyUtil.equals(entryRow.getKey(), "fbd_predict_biz_data")) {
                // Detail and business items are kept only if their subject is in
                // finSubjectPeriodStockIds; an item with no subject dimension has subject 0L and
                // is kept only if that set holds 0L.
                for (PredictData data : predictDataList) {
                    List<Dimension> dimensionList = data.getDimensionList();
                    List<Object> dimensionValueList = data.getDimensionValueList();
                    Long subjectId = 0L;
                    for (int i = 0; i < dimensionList.size(); i++) {
                        if (dimensionList.get(i).getDimType().isSubjectDim()) {
                            subjectId = (Long) data.getDimensionValueList().get(i);
                        }
                    }
                    if (!finSubjectPeriodStockIds.contains(subjectId)) {
                        continue;
                    }

                    Object periodMemId = null;
                    // Takes the value of the first period dimension only; if there is no period
                    // dimension, the value stays null and the item is dropped.
                    for (int i = 0; i < dimensionList.size(); i++) {
                        Dimension dimension = dimensionList.get(i);
                        if (dimension.getDimType().isPeriodDim()) {
                            periodMemId = dimensionValueList.get(i);
                            break;
                        }
                    }
                    //期间兼容日期
                    if (periodMemId instanceof Date) {
                        if (DateRangeUtils.inRange(startDate, endDate, (Date) periodMemId)) {
                            filterData.add(data);
                        }
                    } else if (EmptyUtil.isNoEmpty(periodMemId)) {
                        if (periodIdSet.contains(periodMemId)) {
                            filterData.add(data);
                        }
                    }
                }

            }

            //处理历史预测期初余额数据
            //来源单据为期初余额
            if (EmptyUtil.equals(entryRow.getKey(), "cff_openingamount")) {
                for (PredictData data : predictDataList) {
                    List<Dimension> dimensionList = data.getDimensionList();
                    // The begin period id is searched across all dimension values, not just the
                    // period position, so a match at any position lets the item through.
                    if (!data.getDimensionValueList().contains(anaRepDataQuery.getBeginPeriodId())) {
                        continue;
                    }
                    Long subjectId = 0L;
                    for (int i = 0; i < dimensionList.size(); i++) {
                        if (dimensionList.get(i).getDimType().isSubjectDim()) {
                            subjectId = (Long) data.getDimensionValueList().get(i);
                        }
                    }
                    // Opening-balance items must also have a subject in finSubjectPeriodIds, the
                    // same set that tagged them cff_openingamount.
                    if (!finSubjectPeriodIds.contains(subjectId)) {
                        continue;
                    }
                    filterData.add(data);
                }
            }

            predictDataFilterMap.put(entryRow.getKey(), filterData);

        }


        return predictDataFilterMap;
    }


    /**
     * 通过参数查询预测数据明细数据
     *
     * @param queryDTO 查询条件
     */
    public static List<PredictData> loadPredictDataByParam(PredictDataQueryDTO queryDTO) {
        // The prediction model and the system are always required; the other conditions are added
        // only for non-empty inputs.
        QFilter qFilter = new QFilter("predictionmodel", "=", queryDTO.getPredictModelId());
        qFilter.and("bodysys", "=", queryDTO.getSystemId());

        //主维度--币种、科目、组织、公司、结算账户--作为预测明细的过滤条件
        Map<String, List<Long>> mainDimMap = queryDTO.getMainDimMap();
        if (EmptyUtil.isNoEmpty(mainDimMap)) {
            for (Map.Entry<String, List<Long>> mainDimEntry : mainDimMap.entrySet()) {
                // Custom keys are skipped here and handled through customDimMap below; entries
                // with empty value lists add no condition.
                if (CffDimensionEnum.isCustom(mainDimEntry.getKey())) {//自定义维度单独处理
                    continue;
                }
                CffDimensionEnum dimType = CffDimensionEnum.getDimsionByNumber(mainDimEntry.getKey());
                List<Long> value = mainDimEntry.getValue();
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }
                // Currency, org and subject filter header fields, while company and settlement
                // filter fields on the entryentity entries; any other dimension type, such as
                // period, adds nothing here.
                switch (dimType) {
                    case CURRENCY:
                        qFilter.and("currency", "in", value);
                        break;
                    case ORG:
                        qFilter.and("org", "in", value);
                        break;
                    case COMPANY:
                        String companyProp = String.join(".", "entryentity", "company");
                        qFilter.and(companyProp, "in", value);
                        break;
                    case SUBJECT:
                        qFilter.and("subject", "in", value);
                        break;
                    case SETLTMENT:
                        String settleProp = String.join(".", "entryentity", "settlement");
                        qFilter.and(settleProp, "in", value);
                        break;
                    default:
                        break;
                }
            }
        }

        //自定义维度
        Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(queryDTO.getSystemId());
        Map<Long, List<Long>> customDimMap = queryDTO.getCustomDimMap();
        if (EmptyUtil.isNoEmpty(customDimMap)) {
            for (Map.Entry<Long, List<Long>> customDimEntry : customDimMap.entrySet()) {
                List<Long> value = customDimEntry.getValue();
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }
                Integer seq = customDimIdSeqMap.get(customDimEntry.getKey());
                String prop = String.join(".", "entryentity", "custom" + seq);
                qFilter.and(prop, "in", value);
            }
        }

        //日期
        if (EmptyUtil.isNoEmpty(queryDTO.getStartDate())) {
            qFilter.and("plandate", ">=", queryDTO.getStartDate());
        }
        if (EmptyUtil.isNoEmpty(queryDTO.getEndDate())) {
            qFilter.and("plandate", "<=", queryDTO.getEndDate());
        }
        //来源单据
        if (EmptyUtil.isNoEmpty(queryDTO.getSourceBill())) {
            qFilter.and("sourcebill", "=", queryDTO.getSourceBill());
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cff_forecast_detail",
                ForecastDetailProp.SELECT_FIELDS,
                qFilter.toArray());
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return new ArrayList<>(0);
        }
        // Unlike loadPredictData, the converter is given true here.
        return PredictDataConverter.convert(dynamicObjectCollection, true);

    }

    /**
     * 加载预测业务数据
     *
     * @param queryDTO 查询条件
     * @return 报告数据
     */
    public static List<ReportDataDTO> loadPredictBizDateByParam(AnalyseReportQueryDTO
                                                                        queryDTO, FundPlanSystem system, AnalyseTplTemplateDTO template) {
        // With no predict data ids, returns an empty list and runs no query.
        if (EmptyUtil.isEmpty(queryDTO.getPredictDataIds())) {
            return new ArrayList<>();
        }
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        // Collects the ids of forecast-amount metrics; only the first one is used below, so there
        // must be at least one such member whenever any rows are converted.
        List<Long> metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT)
                .map(DimMember::getId).collect(Collectors.toList());

        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();

        // Gathers the member-scope ids of every period template dimension, skipping null
        // dimensions and null scopes; only period members in that scope are queried.
        List<Long> predictPeriodScope = allTemplateDim.stream().filter(i -> i != null && i.getDimType() == CffDimensionEnum.PERIOD)
                .map(i -> i.getMemberScope()).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodMembers = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream().filter(i -> predictPeriodScope.contains(i.getId())).collect(Collectors.toList());

        List<ReportDataDTO> reportDataList = new ArrayList<>(16);
        List<Long> predictDataIds = queryDTO.getPredictDataIds();
        for (PeriodMember periodMember : periodMembers) {
            Long dimensionId = periodMember.getDimensionId();
            //每个期间单独构造过滤条件
            QFilter qFilter = new QFilter("sourcebill", "=", "fbd_predict_biz_data");
            qFilter.and("plandate", ">=", periodMember.getStartDate())
                    .and("plandate", "<=", periodMember.getEndDate());
            DynamicObjectCollection details =
                    QueryServiceHelper.query("cff_forecast_detail", ForecastDetailProp.SELECT_FIELDS, qFilter.toArray());
            if (EmptyUtil.isEmpty(details)) {
                continue;
            }
            List<PredictData> predictData = PredictDataConverter.convert(details, true);
            // Drops items in a period that ends before the current date, and items whose source
            // ids are all outside predictDataIds; items with an empty source-id list are kept.
            // Example: a period ending Jan 31 with a current date of Feb 10 yields nothing.
            predictData = predictData.stream().filter(i -> {
                if (EmptyUtil.equals(i.getSourceBill(), "fbd_predict_biz_data")) {
                    if (periodMember.getEndDate().before(queryDTO.getCurrentDate())) {
                        return false;
                    }
                    List<Long> sourceIdList = i.getSourceIdList();
                    if (EmptyUtil.isNoEmpty(sourceIdList)) {
                        boolean noneMatch = sourceIdList.stream().noneMatch(predictDataIds::contains);
                        if (noneMatch) {
                            return false;
                        }
                    }
                }
                return true;

            }).collect(Collectors.toList());
            List<ReportDataDTO> reportDataDTOS = AnalyseReportDataConvert.convert(predictData);
            // Each row gets the metric dimension set to the first forecast-amount metric. If the
            // row holds a value for the period member's dimension id, that value is replaced with
            // the period member's id, so the row counts under the scoped period.
            reportDataDTOS.forEach(reportDataDTO -> {
                DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
                dimensionInfoBean.addDimensionInfo(metricDim.getId(), metricIds.get(0));
                dimensionInfoBean.replaceValueIfContains(dimensionId, periodMember.getId());
            });
            reportDataList.addAll(reportDataDTOS);
        }

        return reportDataList;
    }

}
