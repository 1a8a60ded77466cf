/*
 * Reads prediction data for analysis reports from two sources. One is the audited
 * cff_predictionrecord bill with its entry rows. The other is smart-prediction business data
 * fetched per selected period through ForecastDetailRepository. Record rows pass through
 * PredictDataConverter and then AnalyseReportDataConvert. For business data, a single
 * PredictDataQueryDTO is reused across periods with only its dates changing, and rows are kept
 * only if a source id was picked by the user. Report rows are then stamped with a metric member
 * and the matched period, and are optionally duplicated as opening-stock rows.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测记录详情资源库
 */
public class PredictRecordDetailRepository {

    /**
     * Selecting entryentity fields flattens the result to one row per entry line. Each row carries
     * the header id, bodysys and org, plus the entry fields under the short aliases given here.
     */
    private static final String PREDICT_RECORD_ENTRY_SELECT_FIELDS = "id,bodysys,org," +
            "entryentity.subject subject," +
            "entryentity.subject.flow flow," +
            "entryentity.memcurrency currency," +
            "entryentity.custom1 custom1,entryentity.custom2 custom2,entryentity.custom3 custom3," +
            "entryentity.id entryid,entryentity.amount amount,entryentity.predictionamount predictionamount," +
            "entryentity.period period, entryentity.ispredict ispredict";

    /**
     * Runs a plain query on cff_predictionrecord with the caller's filter and field list, with no
     * caching.
     */
    public static DynamicObjectCollection getPredictRecordColls(QFilter qFilter, String selectFields) {
        return QueryServiceHelper.query("cff_predictionrecord", selectFields, qFilter.toArray());
    }

    /**
     * Any empty query result is replaced by a new empty collection, so callers of this overload
     * always get a collection they can iterate.
     */
    private static DynamicObjectCollection getPredictRecordColls(QFilter qFilter) {
        DynamicObjectCollection predictRecords = getPredictRecordColls(qFilter, PREDICT_RECORD_ENTRY_SELECT_FIELDS);
        if (EmptyUtil.isEmpty(predictRecords)) {
            return new DynamicObjectCollection();
        }
        return predictRecords;
    }

    /**
     * 根据前端传参，加载预测记录主数据
     * @param queryDTO 查询参数
     * @return 数据列表
     */
    public static List<PredictData> loadPredictDataByParam(AnalyseReportQueryDTO queryDTO) {
        // Only an audited record with the requested id is read, so a saved but unaudited record
        // produces an empty list.
        QFilter qFilter = new QFilter("id", "=", queryDTO.getPredictionRecordId())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection predictRecords = getPredictRecordColls(qFilter);
        if (EmptyUtil.isEmpty(predictRecords)) {
            return new ArrayList<>();
        }
        // The query's comparison flag is passed to the converter, the same flag that elsewhere
        // switches on the comparison between actual and smart-prediction data.
        return PredictDataConverter.convertPredictRecord(predictRecords, queryDTO.isPredictionRecordEnable());
    }

    /**
     * Unlike loadPredictDataByParam, this also keeps only entry rows marked ispredict. It hands
     * even an empty collection to the converter and checks for emptiness only after conversion.
     */
    public static List<ReportDataDTO> loadGPTPredictRecordDataByRecordId(Long recordId, boolean predictDiffEnable) {
        QFilter qFilter = new QFilter("id", "=", recordId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("entryentity.ispredict", "=", true);
        DynamicObjectCollection predictRecords = getPredictRecordColls(qFilter);
        List<PredictData> predictData = PredictDataConverter.convertPredictRecord(predictRecords, predictDiffEnable);
        if (EmptyUtil.isEmpty(predictData)) {
            return new ArrayList<>();
        }
        return AnalyseReportDataConvert.convert(predictData);
    }

    /**
     * 根据前端传参，加载分析用的预测记录数据
     * @param queryDTO 查询参数
     * @return 数据列表
     */
    public static List<ReportDataDTO> loadPredictRecordDataByParam(AnalyseReportQueryDTO queryDTO) {
        // Audited-record load followed by report conversion; an empty record list is passed
        // straight to the converter.
        List<PredictData> predictData = loadPredictDataByParam(queryDTO);
        return AnalyseReportDataConvert.convert(predictData);
    }

    /**
     * Applies the same period scope and source-id filtering as loadPredictBizDateByParam but
     * returns raw PredictData. It does not skip periods that have already ended and does not stamp
     * metric or period members.
     */
    public static List<PredictData> loadPredictDateByParam(AnalyseReportQueryDTO queryDTO,
                                                            FundPlanSystem system,
                                                            Map<String, List<Long>> tplMainDimMap,
                                                            Map<Long, List<Long>> tplCustomDimMap) {

        // With no selected prediction-data ids, the method returns at once and no period is
        // queried.
        if (EmptyUtil.isEmpty(queryDTO.getPredictDataIds())) {
            return new ArrayList<>();
        }

        /* 预测表相关参数 */
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        // 执行预测过滤周期
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Period members keep the dimension's order and are kept only if their id is in the
        // requested scope.
        List<PeriodMember> periodMembers = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> predictPeriodScope.contains(i.getId()))
                .collect(Collectors.toList());
        // 准备结果列表
        List<PredictData> preditDataList = new ArrayList<>(16);
        //预测表来源数据，那么只会取已有的数据，不会再额外获取数据
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        // The query object is filled once here; inside the loop only the start and end dates are
        // overwritten for each period.
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setSourceBill("fbd_predict_biz_data");
        predictDataQueryDTO.setMainDimMap(tplMainDimMap);
        predictDataQueryDTO.setCustomDimMap(tplCustomDimMap);
        // The selected ids go into a set so the per-row source check in getBizPredictData is a
        // constant-time lookup.
        Set<Long> predictDataIdSet = new HashSet<>(CommonUtils.getOrDefault(queryDTO.getPredictDataIds(), Collections.emptyList()));
        // Example: a scope of three period ids causes three loads, one per period date range, and
        // results are appended in period order; periods with no matching data add nothing.
        for (PeriodMember periodMember : periodMembers) {
            predictDataQueryDTO.setStartDate(periodMember.getStartDate());
            predictDataQueryDTO.setEndDate(periodMember.getEndDate());
            List<PredictData> predictData = getBizPredictData(predictDataQueryDTO, predictDataIdSet);
            // # 不存在预测数据，跳过，不生成默认
            if (EmptyUtil.isEmpty(predictData)) {
                continue;
            }
            preditDataList.addAll(predictData);
        }
        return preditDataList;
    }

    /**
     * 加载预测表的智能预测数据。
     * 通过当前系统中的模板，去指定预测表中查询对应校验维度值的数据
     * @param queryDTO 当前公共查询条件
     * @param system 当前系统
     * @param tplMainDimMap 模板主维度数据
     * @param tplCustomDimMap 模板自定义维度数据
     * @return 预测数据
     */
    public static List<ReportDataDTO> loadPredictBizDateByParam(AnalyseReportQueryDTO queryDTO,
                                                          FundPlanSystem system,
                                                          Map<String, List<Long>> tplMainDimMap,
                                                          Map<Long, List<Long>> tplCustomDimMap) {
        // No selected prediction-data ids means an immediate empty result with no lookups.
        if (EmptyUtil.isEmpty(queryDTO.getPredictDataIds())) {
            return new ArrayList<>();
        }
        // ## 获取指标维度成员
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Member ids are split by template metric type: forecast amount, smart practical amount,
        // and stock forecast amount for opening values.
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        // 获取预测维度的预测金额member
        List<Long> metricIds = metricMembers.stream()
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT)
                .map(DimMember::getId).collect(Collectors.toList());
        // These smart practical ids replace the forecast ids as the stamped metric when comparison
        // is enabled.
        List<Long> predictIds = metricMembers.stream()
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.SMART_PRACTICAL_AMT)
                .map(DimMember::getId).collect(Collectors.toList());
        // 获取期初值的member
        List<Long> stockIds = metricMembers.stream()
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.STOCK_FORECAST_AMT)
                .map(DimMember::getId).collect(Collectors.toList());
        // 是否启用实际数据&智能预测数据对比
        boolean isDiffPredict = queryDTO.isPredictionRecordEnable();

        /* 预测表相关参数 */
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        // 执行预测过滤周期
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Period members are filtered to the requested scope in dimension order.
        List<PeriodMember> periodMembers = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(i -> predictPeriodScope.contains(i.getId()))
                .collect(Collectors.toList());
        // 准备结果列表
        List<ReportDataDTO> reportDataList = new ArrayList<>(16);
        // 预测表来源数据，那么只会取已有的数据，不会再额外获取数据
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setSourceBill("fbd_predict_biz_data");
        predictDataQueryDTO.setMainDimMap(tplMainDimMap);
        predictDataQueryDTO.setCustomDimMap(tplCustomDimMap);
        Set<Long> predictDataIdSet = new HashSet<>(CommonUtils.getOrDefault(queryDTO.getPredictDataIds(), Collections.emptyList()));
        for (PeriodMember periodMember : periodMembers) {
            // 周期结束日早于当前日期，表示已过去的周期，跳过
            if (periodMember.getEndDate().before(queryDTO.getCurrentDate())) {
                continue;
            }
            // The period member's own dimension id locates the period value inside each row's
            // dimension info.
            Long dimensionId = periodMember.getDimensionId();
            predictDataQueryDTO.setStartDate(periodMember.getStartDate());
            predictDataQueryDTO.setEndDate(periodMember.getEndDate());
            List<PredictData> predictData = getBizPredictData(predictDataQueryDTO, predictDataIdSet);
            // Rows loaded for this period's dates are converted to report rows before being
            // stamped.
            List<ReportDataDTO> reportDataDTOS = AnalyseReportDataConvert.convert(predictData);
            // # 不存在预测数据，跳过，不生成默认
            if (EmptyUtil.isEmpty(reportDataDTOS)) {
                continue;
            }
            // # 生成预测数据
            // 指标维度取第一个匹配的成员
            reportDataDTOS.forEach(reportDataDTO1 -> {
                DimensionInfoBean dimensionInfoBean = reportDataDTO1.getDimensionInfoBean();
                // Each row gets its metric set to the first smart practical member when comparison
                // is on, and otherwise to the first forecast amount member.
                dimensionInfoBean.addDimensionInfo(metricDim.getId(),
                        isDiffPredict ? predictIds.get(0) : metricIds.get(0));
                // 替换期间为当前命中的期间
                dimensionInfoBean.replaceValueIfContains(dimensionId, periodMember.getId());
            });
            // The stamped rows are added before any stock copies, so for each period the list
            // holds all stamped rows followed by their copies.
            reportDataList.addAll(reportDataDTOS);
            // Example: with comparison on, two rows for a period yield four entries, the two smart
            // practical rows followed by two copies whose metric is the first stock forecast
            // member.
            if (isDiffPredict) {
                for (ReportDataDTO reportDataDTO : reportDataDTOS) {
                    ReportDataDTO newReportDataDTO = new ReportDataDTO(reportDataDTO);
                    // The metric is replaced on a separately copied dimension info that is then
                    // set on the new row, leaving the original row's metric as stamped above.
                    DimensionInfoBean newDimensionInfoBean = newReportDataDTO.getDimensionInfoBean().copy();
                    // If copy returns null, the new row is still added, with a null dimension
                    // info.
                    if (newDimensionInfoBean != null) {
                        newDimensionInfoBean.replaceValueIfContains(metricDim.getId(), stockIds.get(0));
                    }
                    newReportDataDTO.setDimensionInfoBean(newDimensionInfoBean);
                    reportDataList.add(newReportDataDTO);
                }
            }
        }
        return reportDataList;
    }

    /**
     * A row is kept when its source id list is empty, or when at least one source id is in
     * bizDataIds. For example, sources [5, 9] with selection {9} are kept, while sources [5] with
     * selection {9} are dropped.
     */
    private static List<PredictData> getBizPredictData(PredictDataQueryDTO predictDataQueryDTO, Set<Long> bizDataIds) {
        List<PredictData> predictData = ForecastDetailRepository.loadPredictDataByParam(predictDataQueryDTO);
        // 根据前端指定智能预测数据id，过滤指定的智能预测数据，在预测表中，可以取多个ID下的数据，因此，只要包含了其中一个ID，就可以展示
        predictData = predictData.stream().filter(i -> {
            List<Long> sourceIdList = i.getSourceIdList();
            if (EmptyUtil.isNoEmpty(sourceIdList)) {
                boolean noneMatch = sourceIdList.stream().noneMatch(bizDataIds::contains);
                // 没有任何一个现金流的来源，包含在用户勾选的id列表里面，则排除
                if (noneMatch) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        return predictData;
    }

}
