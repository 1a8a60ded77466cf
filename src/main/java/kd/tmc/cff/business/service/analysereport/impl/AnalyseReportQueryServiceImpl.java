/*
 * Builds a forecast analysis report from a query. It checks the query, loads the system and
 * prediction model, and resolves an analysis template scoped to the chosen periods, organisations
 * and currencies. Forecast detail rows and opening balances (or prediction-record data) are
 * grouped by dimension combination, spread over the cartesian product of the template's member
 * scopes and passed to the formula calculation service; history actuals and historical balances go
 * through the same pipeline when requested. The resulting cells are then added up into parent
 * organisations, converted into the report currency and scaled to the chosen amount unit. The
 * template, query and model objects are changed along the way, so calling order within
 * generateReport matters.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.converter.AnalyseReportDataConvert;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryResultDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.dto.historyinout.HistoryDetailData;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountQueryDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.helper.ExchangeRateHelper;
import kd.tmc.cff.business.helper.PredictionRecordHelper;
import kd.tmc.cff.business.helper.index.ReportDataIndexQueryMap;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.repository.HistoryInOutDetailRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.AnalyseReportModelService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportQueryService;
import kd.tmc.cff.business.service.analysetpl.AnalyseSchemeService;
import kd.tmc.cff.business.service.analysetpl.impl.AnalyseSchemeServiceImpl;
import kd.tmc.cff.business.service.formula.ReportCalculateService;
import kd.tmc.cff.business.service.formula.impl.ReportCalculateServiceImpl;
import kd.tmc.cff.business.service.opening.OpeningAmountDataQueryService;
import kd.tmc.cff.business.service.opening.impl.OpeningAmountDataQueryServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.ReportInputType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The only per-instance state is the four collaborator services created with the object. Each
 * public entry point checks its own query again, so callers need no set order.
 * beforeLoadAnalyseReport throws readable errors for a missing model or template, while the
 * loading methods return null in those cases.
 */
public class AnalyseReportQueryServiceImpl implements AnalyseReportQueryService {
    /**
     * Used only to record report rows dropped because their dimension and member lists do not line
     * up.
     */
    private static final Log LOGGER = LogFactory.getLog(AnalyseReportQueryServiceImpl.class);

    /**
     * Collaborators are built directly here rather than passed in, so each instance of this
     * service owns its own set.
     */
    private final AnalyseSchemeService schemeService = new AnalyseSchemeServiceImpl();
    private final OpeningAmountDataQueryService queryService = new OpeningAmountDataQueryServiceImpl();
    private final ReportCalculateService calculateService = new ReportCalculateServiceImpl();
    private final AnalyseReportModelService reportModelService = new AnalyseReportModelServiceImpl();

    @Override
    public AnalyseReportDTO loadAnalyseReportByParam(AnalyseReportQueryDTO queryDTO) {
        // Required ids are checked first. A missing system then throws, but a missing model or
        // template gives null, so callers must handle a null report.
        CffAssertUtil.isNotNull(queryDTO.getSystemId(), "system is null");
        CffAssertUtil.isNotNull(queryDTO.getPredictModelId(), "predict id is null");
        CffAssertUtil.isNotNull(queryDTO.getPredictOrgId(), "predict org id is null");
        CffAssertUtil.isNotNull(queryDTO.getAnalyseSchemeId(), "scheme id is null");
        CffAssertUtil.isNotEmpty(queryDTO.getPredictPeriodScope(), "predictPeriodScope is null");
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        CffAssertUtil.isNotNull(system, "system is null");
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(queryDTO.getPredictModelId());
        if(predictionModelDTO == null) {
            return null;
        }
        // The setting narrows the scheme's template to the query's periods, the selected
        // organisation and its enabled descendants, and the currencies, before the template is
        // looked up.
        AnalyseTplSettingDTO settingDTO = buildSettingDTO(queryDTO, system, predictionModelDTO);
        AnalyseTplTemplateDTO template = schemeService.getAnalyseTemplateByParam(settingDTO);
        if(template == null) {
            return null;
        }
        return generateReport(queryDTO, system, predictionModelDTO, template);
    }

    /**
     * Returns a setting whose dimension map is keyed by dimension id for the period, organisation
     * and currency main dimensions, with default filtering turned on. It throws when no usable
     * currency or organisation remains after filtering.
     */
    private AnalyseTplSettingDTO buildSettingDTO(AnalyseReportQueryDTO queryDTO,
                                                 FundPlanSystem system,
                                                 PredictionModelDTO modelDTO) {
        Long predictOrgId = queryDTO.getPredictOrgId();
        List<Long> predictCurrencyId = queryDTO.getPredictCurrencyId();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);

        // With no currency chosen, the default is every enabled system currency, narrowed to the
        // model's currency scope when it has one. For example, enabled {1,2,3} with model scope
        // {2,5} gives [2].
        if(EmptyUtil.isEmpty(predictCurrencyId)) {
            List<Long> systemCurrencyIds = currencyDim.getAllDimMemberList().stream()
                    .filter(DimMember::isEnable)
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
            Set<Long> memberScopeByDimNumber = modelDTO.getMemberScopeByDimNumber(CffDimensionEnum.CURRENCY.getNumber());
            if(EmptyUtil.isEmpty(memberScopeByDimNumber)) {
                predictCurrencyId = systemCurrencyIds;
            } else {
                predictCurrencyId = memberScopeByDimNumber.stream().filter(systemCurrencyIds::contains).collect(Collectors.toList());
            }
            // An empty default currency list stops the query here with a localized message, rather
            // than producing a report with no currency column.
            CffAssertUtil.isNotEmpty(predictCurrencyId, ResManager.loadKDString("查询失败，该体系下暂无可用状态下的币种维度成员，请确认。", "AnalyseReportQueryServiceImpl_1", "tmc-cff-business", new Object[0]));
        }

        AnalyseTplSettingDTO settingDTO = new AnalyseTplSettingDTO();
        settingDTO.setSchemeId(queryDTO.getAnalyseSchemeId());
        settingDTO.setModelDTO(modelDTO);
        settingDTO.setUseDefaultFilter(true);
        Map<Long, List<Long>> dimMap = new HashMap<>(8);
        // The period scope is passed on as given, with no check that the ids belong to the period
        // dimension.
        dimMap.put(periodDim.getId(), queryDTO.getPredictPeriodScope());
        // The selected organisation must be a member of the organisation dimension; otherwise the
        // assertion throws.
        DimMember dimMemberById = orgDim.getDimMemberById(predictOrgId);
        CffAssertUtil.isNotNull(dimMemberById, "dimMemberById is null");
        // The organisation scope is the enabled members from getAllChildMember plus the selected
        // organisation when it is itself enabled. For example, org 10 disabled with children 11
        // (enabled) and 12 (disabled) gives [11].
        List<Long> orgIds = dimMemberById.getAllChildMember().stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        if(dimMemberById.isEnable()) {
            orgIds.add(predictOrgId);
        }
        // A non-empty model organisation scope acts as a whitelist. An empty scope leaves the list
        // unfiltered.
        Set<Long> orgScope = modelDTO.getMemberScopeByDimNumber(CffDimensionEnum.ORG.getNumber());
        if(EmptyUtil.isNoEmpty(orgScope)) {
            orgIds = orgIds.stream().filter(orgScope::contains).collect(Collectors.toList());
        }

        // Fails when filtering leaves no organisation, so later steps never run with an empty
        // organisation scope.
        CffAssertUtil.isNotEmpty(orgIds, ResManager.loadKDString("查询失败，该体系下暂无可用状态下的预测组织维度成员，请确认。", "AnalyseReportQueryServiceImpl_2", "tmc-cff-business", new Object[0]));
        dimMap.put(orgDim.getId(), orgIds);
        dimMap.put(currencyDim.getId(), predictCurrencyId);
        settingDTO.setDimMap(dimMap);
        return settingDTO;
    }

    @Override
    public AnalyseReportDTO generateReport(AnalyseReportQueryDTO queryDTO,
                                            FundPlanSystem system,
                                            PredictionModelDTO modelDTO,
                                            AnalyseTplTemplateDTO template) {

        List<Long> metricIds;

        // 批量过滤value为空的 没有勾选的维度
        template.getRowDimList().removeIf(i -> EmptyUtil.isEmpty(i.getMemberScope()));
        // Both row and column lists lose dimensions with no selected members, so the later scope
        // maps and cartesian products only cover checked dimensions.
        template.getColDimList().removeIf(i -> EmptyUtil.isEmpty(i.getMemberScope()));

        // 构建汇率map
        Map<Object, BigDecimal> exchangeRateMap = initRateMap(queryDTO, system, template);

        // 将用户选择科目替换为所有
        template.getAllTemplateDim().stream()
                .filter(dim -> dim.getDimType() == CffDimensionEnum.SUBJECT)
                .findFirst()
                .ifPresent(i -> {
                    // The user's subject selection is saved on the query before the template's
                    // subject scope is widened to every model subject. Data loading and
                    // calculation therefore see all subjects, and the saved selection is put back
                    // after the post-processing.
                    queryDTO.setSubjectIdScope(i.getMemberScope());
                    i.setMemberScope(modelDTO.getAllSubjectIds());
                });

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);

        // Forecast-amount metric ids are used to pick the forecast cells out of the calculation
        // output. Actual-amount ids are resolved separately further down.
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);

        // 预测金额
        metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT).map(DimMember::getId).collect(Collectors.toList());


        AnalyseReportDTO analyseReportDTO = new AnalyseReportDTO();
        analyseReportDTO.setName(template.getReportName());
        analyseReportDTO.setSystem(system);
        // The unit is recorded now but applied only in amountUnitConvert, after every sum and
        // conversion has run in base units.
        analyseReportDTO.setAmountUnitEnum(AmountUnitEnum.get(queryDTO.getAmountUnit()));
        analyseReportDTO.setAnalyseTplTemplateDTO(template);
        analyseReportDTO.setExchangeRateMap(exchangeRateMap);

        List<ReportDataDTO> balanceData = new ArrayList<>(32);
        List<ReportDataDTO> reportDataDTOS = new ArrayList<>(32);

        // The prediction-record path takes all forecast cells from the record service. The normal
        // path joins forecast detail rows with opening balances, and the opening step also sets
        // the report's hasBeginPeriodData flag.
        if(queryDTO.isPredictionRecord()) {
            balanceData.addAll(getPredictRecordReportDataList(queryDTO, modelDTO, system, template));
        } else {
            // 预测数据
            reportDataDTOS.addAll(getReportDataStockBalance(queryDTO, system, template));

            // 期初金额
            reportDataDTOS.addAll(getReportDataByOpeningAmountData(queryDTO, analyseReportDTO, modelDTO));

            // Forecast cells are calculated with begin/end period calculation turned on, and only
            // rows carrying a forecast-amount metric are kept.
            balanceData.addAll(doCalculateReport(periodDim, modelDTO, reportDataDTOS, system, queryDTO, template, metricIds, true));
        }

        // 查询历史数据
        if(queryDTO.isNeedQueryHistoryData()) {
            // A fresh list keeps the forecast source rows out of the actuals calculation; only
            // history details and historical balances feed it.
            reportDataDTOS = new ArrayList<>(32);

            reportDataDTOS.addAll(getReportDataHistoryData(queryDTO, system, template, modelDTO));

            reportDataDTOS.addAll(getReportDataHistoryByOpeningAmountData(queryDTO, analyseReportDTO, modelDTO));

            Dimension mainDimensionByDimType = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            List<AccountMember> allDimMemberList = mainDimensionByDimType.getAllDimMemberList(AccountMember.class);
            Map<Long, FlowType> flowTypeMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, AccountMember::getFlowType));

            // Every leaf prediction item whose subject has an IN or OUT flow type is switched to
            // STOCK_IN_OUT on the shared model. This runs after the history rows are loaded, so
            // only the following actuals calculation and later users of the model see the change.
            // Items with children, and leaf subjects of other flow types, are left as they are.
            for(PredictionModelDTO.PredictionItem predictionItem : modelDTO.getPredictionItemList()) {
                FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
                if(EmptyUtil.isEmpty(predictionItem.getChildrenItem())) {
                    if(flowType != FlowType.IN && flowType != FlowType.OUT) {
                        continue;
                    }
                    predictionItem.setPredictionInputType(PredictionInputTypeEnum.STOCK_IN_OUT);
                }
            }
            List<Long> practicalMetricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT).map(DimMember::getId).collect(Collectors.toList());
            // Actuals are calculated without begin/end period calculation, and only rows with an
            // actual-amount metric are kept and added beside the forecast cells.
            balanceData.addAll(doCalculateReport(periodDim, modelDTO, reportDataDTOS, system, queryDTO, template, practicalMetricIds, false));
        }

        // The order of the steps that follow matters. Organisation roll-up runs on base-unit
        // values in each row's own currency. Currency conversion then adds converted amounts into
        // report-currency rows, including the rolled-up parents. Unit scaling comes last.
        analyseReportDTO.setReportDataList(balanceData);

        // 按组织汇总到上级组织
        sumDataByOrgDim(analyseReportDTO, system);
        // 若查询币种为非基准币种，考虑查询之后的转换，化简
        reportCurrencyConvert(analyseReportDTO, system, queryDTO);

        // Unit scaling turns every value from ONE to the query's unit. After it, the template's
        // subject scope is set back to the selection saved on the query earlier.
        amountUnitConvert(analyseReportDTO);

        // 还原用户选择的科目范围
        template.getAllTemplateDim().stream().filter(dim -> dim.getDimType() == CffDimensionEnum.SUBJECT)
                .findFirst()
                .ifPresent(i -> i.setMemberScope(queryDTO.getSubjectIdScope()));

        return analyseReportDTO;
    }

    /**
     * 计算预测金额、真实金额
     *
     * @param periodDim 期间维
     * @param modelDTO 预测模型
     * @param reportDataDTOS 重复的报表数据
     * @param system 体系
     * @param metricIds 指标维
     * @return 当前指标维度下的报表数据
     */
    private List<ReportDataDTO> doCalculateReport(Dimension periodDim, PredictionModelDTO modelDTO, List<ReportDataDTO> reportDataDTOS, FundPlanSystem system, AnalyseReportQueryDTO queryDTO, AnalyseTplTemplateDTO template, List<Long> metricIds, boolean needCalcBeginEndPeriod) {
        // 去掉这个getDimensionInfoBean 长度不等于的情况
        removeDimInfoSizeNotEquals(reportDataDTOS);

        // Rows sharing an equal DimensionInfoBean are merged into one row in base units whose
        // value is their sum. For example, two rows for the same combination with 100 and 50
        // become a single row of 150.
        Map<DimensionInfoBean, List<ReportDataDTO>> groupByDim = reportDataDTOS.stream().collect(Collectors.groupingBy(ReportDataDTO::getDimensionInfoBean));
        List<ReportDataDTO> mergeDimData = groupByDim.entrySet().stream().map(entry -> {
            ReportDataDTO dataDTO = new ReportDataDTO();
            dataDTO.setSystemId(system.getId());
            dataDTO.setDimensionInfoBean(entry.getKey());
            dataDTO.setAmountUnit(AmountUnitEnum.ONE);
            BigDecimal reduce = entry.getValue().stream().map(ReportDataDTO::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
            dataDTO.setValue(reduce);
            return dataDTO;
        }).collect(Collectors.toList());

        // 合并重复行
        ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap = new ReportDataIndexQueryMap<>(16);
        // Each merged row is indexed by its dimension ids and member ids so mergeData can find it
        // for each template combination.
        for(ReportDataDTO reportDataDTO : mergeDimData) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            indexQueryMap.addData(dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(), reportDataDTO);
        }

        AnalyseReportDTO analyseReportDTO = new AnalyseReportDTO();
        // The result is a dense grid: one row for every combination of the template scopes.
        // Combinations without data become zero, and data outside the scopes is left out.
        List<ReportDataDTO> mergeDataList = mergeData(template, indexQueryMap, system, queryDTO);

        // 重整，补全维度
        analyseReportDTO.setPredictPeriodScope(queryDTO.getPredictPeriodScope());
        // The calculation runs against this local report object, not the caller's, and its report
        // data list is what gets filtered and returned.
        analyseReportDTO.setReportDataList(mergeDataList);

        // 装载数据 调用金额计算
        ReportCalculateDTO reportCalculateDTO = buildReportCalculateDTO(queryDTO, analyseReportDTO, modelDTO, system, periodDim, needCalcBeginEndPeriod);
        // The calculation service fills in the local report's rows. Afterwards only rows whose
        // member ids share at least one id with metricIds are returned. For example, metricIds [7]
        // keeps a row with members [3,7,20] and drops one with [3,8,20].
        calculateService.calculateReportForPredictAnalyse(reportCalculateDTO);

        // 过滤出当前指标维度
        return analyseReportDTO.getReportDataList().stream().filter(v -> !(Collections.disjoint(v.getDimensionInfoBean().getMemberIdList(), metricIds))).collect(Collectors.toList());
    }

    /**
     * 移除维度与成员数量不一致、或成员ID不是Long的数据
     * @param reportDataDTOS 报表数据
     */
    private void removeDimInfoSizeNotEquals(List<ReportDataDTO> reportDataDTOS) {
        // Changes the caller's list in place through its iterator, so the dropped rows are also
        // gone from the list doCalculateReport groups.
        Iterator<ReportDataDTO> iterator = reportDataDTOS.iterator();
        while (iterator.hasNext()) {
            ReportDataDTO next = iterator.next();
            DimensionInfoBean dimensionInfoBean = next.getDimensionInfoBean();
            int dimSize = dimensionInfoBean.getDimensionIdList().size();
            int memSize = dimensionInfoBean.getMemberIdList().size();
            // A row whose dimension and member lists differ in length cannot be matched position
            // by position, so it is logged and removed.
            if(dimSize != memSize) {
                LOGGER.info("size not equals, index dim remove:{}", dimensionInfoBean.toString());
                iterator.remove();
                continue;
            }
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // Rows with any member id that is not a Long are removed too. Template scopes and the
            // later org and currency casts all work with Long ids.
            boolean anyMatch = memberIdList.stream().anyMatch(i -> !(i instanceof Long));
            if (anyMatch) {
                LOGGER.info("has no instanceof Long, index mem remove:{}", dimensionInfoBean.toString());
                iterator.remove();
            }
        }
    }

    /**
     * Expands the template scopes into every member combination and sums the indexed rows for
     * each. The template must contain an organisation dimension, because Optional.get throws
     * otherwise.
     */
    private List<ReportDataDTO> mergeData(AnalyseTplTemplateDTO template, ReportDataIndexQueryMap<ReportDataDTO> indexQueryMap,
                                                  FundPlanSystem system, AnalyseReportQueryDTO queryDTO) {
        AnalyseTplTemplateDimDTO orgTemplateDim = template.getAllTemplateDim().stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.ORG)
                .findFirst().get();
        DimLocationEnum location = orgTemplateDim.getLocation();

        location.inPage();

        // Only dimensions with a non-empty scope take part. Duplicate dimension ids among the
        // template dimensions would make toMap throw.
        Map<Long, List<Long>> dimScopeMap = template.getAllTemplateDim().stream()
                        .filter(i -> EmptyUtil.isNoEmpty(i.getMemberScope()))
                        .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId,
                                AnalyseTplTemplateDimDTO::getMemberScope));

        system.getMainDimensionByDimType(DimensionType.ORG);

        // dimIds and the product are both taken from the same map that is not changed in between,
        // so key order and value order match. Position i of every combination is a member of
        // dimIds[i].
        List<Long> dimIds = new ArrayList<>(dimScopeMap.keySet());
        // Builds every combination, one member per dimension. For example, periods {p1,p2}, org
        // {o1} and metrics {m1,m2} give four combinations, and so four result rows.
        List<List<Long>> descartes = Lists.cartesianProduct(new ArrayList<>(dimScopeMap.values()));

        return descartes.stream().map(item -> {
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(new ArrayList<>(dimIds));
            dimensionInfoBean.setMemberIdList(new ArrayList<>(item));
            // Fresh list copies keep each bean separate from the product's immutable lists and
            // from the other rows.
            List<ReportDataDTO> list = indexQueryMap.findList(dimensionInfoBean);
            ReportDataDTO dataDTO = new ReportDataDTO();
            dataDTO.setSystemId(system.getId());
            dataDTO.setDimensionInfoBean(dimensionInfoBean);
            dataDTO.setAmountUnit(AmountUnitEnum.ONE);
            // Combinations with no indexed data still produce a row with value zero, so the
            // calculation sees the full grid.
            if(EmptyUtil.isEmpty(list)) {
                dataDTO.setValue(BigDecimal.ZERO);
            } else {
                // When several indexed rows match one combination, their values are summed from
                // zero.
                BigDecimal reduce = list.stream().map(ReportDataDTO::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
                dataDTO.setValue(reduce);
            }
            return dataDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Collects the model, report, system, period scope and begin/end flag for the calculation
     * service, cutting the period scope to start at the current period when that period is in
     * scope.
     */
    private ReportCalculateDTO buildReportCalculateDTO(AnalyseReportQueryDTO queryDTO,
                                                       AnalyseReportDTO analyseReportDTO,
                                                       PredictionModelDTO predictionModelDTO, FundPlanSystem system,
                                                       Dimension periodDim, boolean needCalcBeginEndPeriod) {
        List<Long> periodIdList = queryDTO.getPredictPeriodScope();
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setModelDTO(predictionModelDTO);
        reportCalculateDTO.setReport(analyseReportDTO);
        reportCalculateDTO.setSystem(system);
        reportCalculateDTO.setPeriodScope(periodIdList);
        reportCalculateDTO.setNeedCalcBeginEndPeriod(needCalcBeginEndPeriod);
        // 处理当前日期
        Long pointPeriodId = getPointPeriodId(queryDTO, periodDim);
        // getPointPeriodId returns 0 when no period in scope has started by the current date; the
        // full scope is then kept.
        if(pointPeriodId != 0) {
            int index = periodIdList.indexOf(pointPeriodId);
            // For example, scope [p1,p2,p3,p4] with the current date in p2 gives [p2,p3,p4].
            // subList is a view backed by the query's period list, not a copy.
            if(index != -1) {
                // 往后截取
                reportCalculateDTO.setPeriodScope(periodIdList.subList(index, periodIdList.size()));
            }
        }

        return reportCalculateDTO;
    }

    /**
     * Builds the exchange-rate map toward the report currency for the query's currencies, or, when
     * none are given, for every member in the template's currency dimensions.
     */
    private Map<Object, BigDecimal> initRateMap(AnalyseReportQueryDTO queryDTO,
                                                FundPlanSystem system,
                                                AnalyseTplTemplateDTO template) {
        // The localized message with three placeholders is passed to the rate helper together with
        // the system, report currency, rate table and rate date.
        String errorMsg = ResManager.loadKDString("报表查询错误：%1$s找不到“%2$s”兑“%3$s”汇率。", "AnalyseReportQueryServiceImpl_3", "tmc-cff-business", new Object[0]);
        List<Long> currencyIds = new ArrayList<>();
        if(EmptyUtil.isNoEmpty(queryDTO.getPredictCurrencyId())) {
            currencyIds.addAll(queryDTO.getPredictCurrencyId());
        } else {
            List<Long> defaultCurrencyIds = template.getAllTemplateDim().stream()
                    .filter(i -> i.getDimType() == CffDimensionEnum.CURRENCY)
                    .map(AnalyseTplTemplateDimDTO::getMemberScope)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            currencyIds.addAll(defaultCurrencyIds);
        }
        // The map is keyed by source currency id; reportCurrencyConvert reads it with a default
        // rate of 1 when an id is missing.
        return ExchangeRateHelper.buildExchangeRateMap(system.getId(), queryDTO.getReportCurrencyId(), currencyIds, queryDTO.getExrateTable(), queryDTO.getExchangeRateDate(), errorMsg);
    }

    /**
     * 将各组织下的数据汇总到其所有上级组织
     * @param analyseReportDTO 报表信息
     */
    private void sumDataByOrgDim(AnalyseReportDTO analyseReportDTO, FundPlanSystem system) {
        // Adds every row's value into the rows for each of its organisation's parents, keeping all
        // other members the same. The template must hold an organisation dimension, because
        // Optional.get throws otherwise.
        AnalyseTplTemplateDTO template = analyseReportDTO.getAnalyseTplTemplateDTO();
        AnalyseTplTemplateDimDTO orgTemplateDim = template.getAllTemplateDim().stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.ORG)
                .findFirst().get();
        DimLocationEnum location = orgTemplateDim.getLocation();

        location.inPage();

        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);

        // Maps each organisation id to the ids from getAllParentMember. Members with no parents
        // are absent, so their rows are not pushed upward.
        Map<Long, Set<Long>> parentOrgIdMap = buildParentMap(orgDim.getAllDimMemberList());

        List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
        // Rows are looked up by their dimension combination; when duplicate combinations appear,
        // the first row wins.
        Map<DimensionInfoBean, ReportDataDTO> reportDataMap = reportDataList.stream()
                .collect(Collectors.toMap(ReportDataDTO::getDimensionInfoBean, Function.identity(), (a, b) -> a));

        // The loop walks the original list while the map gains new parent rows, so rows created
        // here are never pushed further up. Parent rows that already existed are the same objects
        // as list entries and are updated in place.
        for(ReportDataDTO reportDataDTO : reportDataList) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            // The organisation member is cast to Long, which relies on every row's member ids
            // being Long.
            Long orgId = (Long) dimensionInfoBean.getMemberByDimensionId(orgDim.getId());

            // Rows whose organisation has no parent entry, including top-level organisations, add
            // nothing further.
            Set<Long> parentIdSet = parentOrgIdMap.get(orgId);
            if(EmptyUtil.isEmpty(parentIdSet)) {
                continue;
            }

            for(Long parentOrgId : parentIdSet) {
                DimensionInfoBean copy = dimensionInfoBean.copy();
                // The copy differs only in its organisation member, which now names the parent.
                // For example, a row for org 5 worth 30, with parents {2,1}, adds 30 to the org-2
                // and org-1 rows that share its other members.
                copy.replaceValueIfContains(orgDim.getId(), parentOrgId);

                ReportDataDTO mapData = reportDataMap.get(copy);
                // A missing parent row is created holding the child's value, with null treated
                // through getValueIfNull.
                if(EmptyUtil.isEmpty(mapData)) {
                    ReportDataDTO dataDTO = new ReportDataDTO();
                    dataDTO.setSystemId(system.getId());
                    dataDTO.setDimensionInfoBean(copy);
                    dataDTO.setAmountUnit(AmountUnitEnum.ONE);
                    dataDTO.setValue(CommonUtils.getValueIfNull(reportDataDTO.getValue()));
                    reportDataMap.put(copy, dataDTO);
                    continue;
                }

                mapData.setSystemId(system.getId());
                // The existing row is given the equal copy bean and base unit, then the child's
                // value is added to it.
                mapData.setDimensionInfoBean(copy);
                mapData.setAmountUnit(AmountUnitEnum.ONE);
                BigDecimal value = CommonUtils.getValueIfNull(reportDataDTO.getValue());
                BigDecimal add = CommonUtils.getValueIfNull(mapData.getValue()).add(value);
                mapData.setValue(add);
            }
        }

        // The report's rows are replaced by the map's values, so row order follows the map rather
        // than the original list.
        analyseReportDTO.setReportDataList(new ArrayList<>(reportDataMap.values()));
    }

    /**
     * Builds a map from each member id to the set of ids returned by its getAllParentMember. For
     * example, if member 5 yields members 2 and 1, the entry is 5 → {1, 2}. Members yielding
     * nothing get no entry.
     */
    public Map<Long, Set<Long>> buildParentMap(List<DimMember> allDimMemberList) {
        Map<Long, Set<Long>> parentMap = new HashMap<>(allDimMemberList.size());
        for(DimMember member : allDimMemberList) {
            List<DimMember> parentMembers = member.getAllParentMember();
            if(EmptyUtil.isEmpty(parentMembers)) {
                continue;
            }
            Set<Long> parentIds = parentMembers.stream().map(DimMember::getId).collect(Collectors.toSet());
            parentMap.put(member.getId(), parentIds);
        }
        return parentMap;
    }

    /**
     * Converts each row whose currency differs from the report currency and adds the result into
     * the matching report-currency row. This happens only when a report currency is set and the
     * template's currency dimension is placed in the page area. The template must have a currency
     * dimension.
     */
    private void reportCurrencyConvert(AnalyseReportDTO analyseReportDTO, FundPlanSystem system, AnalyseReportQueryDTO queryDTO) {
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        if(EmptyUtil.isEmpty(reportCurrencyId)) {
            return;
        }

        AnalyseTplTemplateDTO template = analyseReportDTO.getAnalyseTplTemplateDTO();
        AnalyseTplTemplateDimDTO currencyTplDim = template.getAllTemplateDim().stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CURRENCY)
                .findFirst().get();

        if(!currencyTplDim.getLocation().inPage()) {
            return;
        }

        Map<Object, BigDecimal> exchangeRateMap = analyseReportDTO.getExchangeRateMap();
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);

        List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
        Map<DimensionInfoBean, ReportDataDTO> reportDataMap = reportDataList.stream()
                .collect(Collectors.toMap(ReportDataDTO::getDimensionInfoBean, Function.identity(), (a, b) -> a));

        // Rows already in the report currency are skipped; they keep their value and receive the
        // converted amounts from the other currencies.
        for(ReportDataDTO reportDataDTO : reportDataList) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            Long currencyId = (Long) dimensionInfoBean.getMemberByDimensionId(currencyDim.getId());

            if(Objects.equals(reportCurrencyId, currencyId)) {
                continue;
            }

            DimensionInfoBean copy = dimensionInfoBean.copy();
            // The target combination is the same row with its currency member replaced by the
            // report currency.
            copy.replaceValueIfContains(currencyDim.getId(), reportCurrencyId);
            ReportDataDTO mapData = reportDataMap.get(copy);
            if(EmptyUtil.isEmpty(mapData)) {
                ReportDataDTO dataDTO = new ReportDataDTO();
                dataDTO.setSystemId(system.getId());
                dataDTO.setDimensionInfoBean(copy);
                dataDTO.setAmountUnit(AmountUnitEnum.ONE);
                // A missing rate falls back to 1. Dividing by ONE only sets the scale to 20 places
                // with HALF_UP rounding. For example, 100 at rate 7.1 becomes
                // 710.00000000000000000000.
                BigDecimal rate = exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
                BigDecimal value = CommonUtils.getValueIfNull(reportDataDTO.getValue());
                BigDecimal result = value.multiply(rate).divide(BigDecimal.ONE, 20, RoundingMode.HALF_UP);
                dataDTO.setValue(result);
                reportDataMap.put(copy, dataDTO);
                continue;
            }

            mapData.setSystemId(system.getId());
            mapData.setDimensionInfoBean(copy);
            mapData.setAmountUnit(AmountUnitEnum.ONE);

            // The same conversion as the creation branch, added to the existing report-currency
            // row. The original foreign-currency rows stay in the map and so in the result list.
            BigDecimal rate = exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
            BigDecimal value = CommonUtils.getValueIfNull(reportDataDTO.getValue());
            BigDecimal result = value.multiply(rate).divide(BigDecimal.ONE, 20, RoundingMode.HALF_UP);
            BigDecimal add = CommonUtils.getValueIfNull(mapData.getValue()).add(result);
            mapData.setValue(add);
        }

        analyseReportDTO.setReportDataList(new ArrayList<>(reportDataMap.values()));
        // 单币种查询，将币种维度修改为单列模式
        currencyTplDim.setMemberScope(Collections.singletonList(reportCurrencyId));
    }

    /**
     * Returns the id of the in-scope period that contains the query's current date or ended before
     * it and has the latest start date; 0 when none qualifies. For example, with Jan, Feb and Mar
     * and a current date in mid-Feb, Jan is past, Feb is in range and Mar is skipped, so the
     * result is Feb.
     */
    private Long getPointPeriodId(AnalyseReportQueryDTO queryDTO, Dimension periodDim) {
        Long pointPeriodId = 0L;
        Date maxStartDate = null;
        Date currentDate = queryDTO.getCurrentDate();
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        for(Long periodId : predictPeriodScope) {
            PeriodMember periodMember = periodDim.getDimMemberById(periodId, PeriodMember.class);
            // Period ids that are not members of the period dimension are ignored.
            if(EmptyUtil.isEmpty(periodMember)) {
                continue;
            }
            boolean inRange = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
            boolean isHistory = periodMember.getEndDate().before(currentDate);
            // Periods that are still in the future are not candidates.
            if(!inRange && !isHistory) {
                continue;
            }
            Date startDate = periodMember.getStartDate();
            // The first candidate found sets the starting maximum.
            if(EmptyUtil.isEmpty(maxStartDate)) {
                maxStartDate = startDate;
                pointPeriodId = periodId;
                continue;
            }
            // Only a strictly later start date replaces the current pick, so with equal start
            // dates the period listed first in the scope is kept.
            if(maxStartDate != null && maxStartDate.before(startDate)) {
                maxStartDate = startDate;
                pointPeriodId = periodId;
            }
        }
        return pointPeriodId;
    }

    @Override
    public AnalyseReportQueryResultDTO loadAnalyseReportWithBuildModelByParam(AnalyseReportQueryDTO queryDTO) {
        // Wraps the loaded report and its calculation model into one result, adding a warning when
        // opening balances were looked for but none came back.
        AnalyseReportQueryResultDTO resultDTO = new AnalyseReportQueryResultDTO();
        AnalyseReportDTO analyseReportDTO = loadAnalyseReportByParam(queryDTO);
        if(analyseReportDTO == null) {
            return resultDTO;
        }
        resultDTO.setAnalyseReportDTO(analyseReportDTO);

        // The flag is set only when the opening-balance step reached its query, so a null flag
        // gives no warning; only an explicit false does.
        Boolean hasBeginPeriodData = analyseReportDTO.getHasBeginPeriodData();
        if(Objects.nonNull(hasBeginPeriodData) && !hasBeginPeriodData) {
            resultDTO.setWarnMsg(ResManager.loadKDString("对应期间下的期初维度组合数据获取失败，请检查本级及下级预测组织的“期初取值规则”设置或期初数据同步情况。",
                            "AnalyseReportQueryServiceImpl_0", "tmc-cff-business", new Object[0]));
        }

        // 转变模型数据
        AnalyseTplReportCalcModelDTO modelDTO = reportModelService.buildModelByReport(analyseReportDTO);
        // The calculation model is built from the finished report, after currency conversion and
        // unit scaling.
        resultDTO.setCalcModelDTO(modelDTO);

        return resultDTO;
    }

    /**
     * 构建不含数据的分析报表模型
     */
    @Override
    public AnalyseReportQueryResultDTO loadAnalyseReportEmptyDataModelByParam(AnalyseReportQueryDTO queryDTO) {
        // Runs the same checks and template resolution as loadAnalyseReportByParam but loads no
        // data. The report holds only the system and the unmodified template, so empty-scope
        // dimensions and the user's subject scope are not touched.
        CffAssertUtil.isNotNull(queryDTO.getSystemId(), "system is null");
        CffAssertUtil.isNotNull(queryDTO.getPredictModelId(), "predict id is null");
        CffAssertUtil.isNotNull(queryDTO.getPredictOrgId(), "predict org id is null");
        CffAssertUtil.isNotNull(queryDTO.getAnalyseSchemeId(), "scheme id is null");
        CffAssertUtil.isNotEmpty(queryDTO.getPredictPeriodScope(), "predictPeriodScope is null");
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        CffAssertUtil.isNotNull(system, "system is null");
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(queryDTO.getPredictModelId());
        if(predictionModelDTO == null) {
            return null;
        }
        AnalyseTplSettingDTO settingDTO = buildSettingDTO(queryDTO, system, predictionModelDTO);
        AnalyseTplTemplateDTO template = schemeService.getAnalyseTemplateByParam(settingDTO);
        if(template == null) {
            return null;
        }
        AnalyseReportQueryResultDTO resultDTO = new AnalyseReportQueryResultDTO();
        AnalyseReportDTO analyseReportDTO = new AnalyseReportDTO();
        analyseReportDTO.setSystem(system);
        analyseReportDTO.setAnalyseTplTemplateDTO(template);
        resultDTO.setAnalyseReportDTO(analyseReportDTO);

        // 转变模型数据
        AnalyseTplReportCalcModelDTO modelDTO = reportModelService.buildEmptyDataModelByParam(analyseReportDTO);
        // The model is built through the empty-data variant of the model service.
        resultDTO.setCalcModelDTO(modelDTO);

        return resultDTO;
    }

    @Override
    public boolean beforeLoadAnalyseReport(AnalyseReportQueryDTO queryDTO) {
        // Pre-check before loading. Unlike the loading methods, it throws a localized message for
        // a missing or disabled system, model or scheme and for an unreleased template; otherwise
        // it always returns true.
        CffAssertUtil.isNotNull(queryDTO.getSystemId(), "system is null");
        CffAssertUtil.isNotNull(queryDTO.getPredictModelId(), "predict id is null");
        CffAssertUtil.isNotNull(queryDTO.getPredictOrgId(), "predict org id is null");
        CffAssertUtil.isNotNull(queryDTO.getAnalyseSchemeId(), "scheme id is null");
        CffAssertUtil.isNotEmpty(queryDTO.getPredictPeriodScope(), "predictPeriodScope is null");
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        CffAssertUtil.isNotNull(system, ResManager.loadKDString("请先选择预测分析体系。", "AnalyseReportQueryServiceImpl_4", "tmc-cff-business", new Object[0]));
        CffAssertUtil.isTrue(system.isEnable(), ResManager.loadKDString("请先选择预测分析体系。", "AnalyseReportQueryServiceImpl_4", "tmc-cff-business", new Object[0]));

        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(queryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "AnalyseReportQueryServiceImpl_5", "tmc-cff-business", new Object[0]));
        CffAssertUtil.isTrue(predictionModelDTO.isEnable(), ResManager.loadKDString("请先配置体系下的预测模型。", "AnalyseReportQueryServiceImpl_5", "tmc-cff-business", new Object[0]));

        AnalyseTplSettingDTO settingDTO = buildSettingDTO(queryDTO, system, predictionModelDTO);
        AnalyseTplTemplateDTO template = schemeService.getAnalyseTemplateByParam(settingDTO);
        CffAssertUtil.isNotNull(template, ResManager.loadKDString("请先配置体系下的分析方案。", "AnalyseReportQueryServiceImpl_5", "tmc-cff-business", new Object[0]));
        CffAssertUtil.isTrue(template.isEnable(), ResManager.loadKDString("请先配置体系下的分析方案。", "AnalyseReportQueryServiceImpl_5", "tmc-cff-business", new Object[0]));
        CffAssertUtil.isTrue(template.isReleaseStatus(), ResManager.loadKDString("当前所选择的分析方案未发布，请重新选择。", "AnalyseReportQueryServiceImpl_6", "tmc-cff-business", new Object[0]));
        // The rate map is built only so that missing exchange rates show up now; the map itself is
        // thrown away.
        initRateMap(queryDTO, system, template);

        return true;
    }

    /**
     * 期初数据
     * 在期初日前的所有分析期间的期初数据
     * @param queryDTO 参数信息
     * @param analyseReportDTO 报表数据
     * @return 期初相关的数据
     */
    private List<ReportDataDTO> getReportDataByOpeningAmountData(AnalyseReportQueryDTO queryDTO, AnalyseReportDTO analyseReportDTO, PredictionModelDTO modelDTO) {
        // Loads opening balances for opening-position subjects and maps them to forecast periods:
        // either today's balance for the first period when the begin period lies in the future, or
        // one balance per period from the scope start through the current period. It sets the
        // report's hasBeginPeriodData flag when it reaches the opening query.
        FundPlanSystem system = analyseReportDTO.getSystem();
        AnalyseTplTemplateDTO template = analyseReportDTO.getAnalyseTplTemplateDTO();
        // The template's subject scope at this point is every model subject, because
        // generateReport widened it before calling here.
        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();

        // 主关键数据
        Map<String, List<Long>> tplMainDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), AnalyseTplTemplateDimDTO::getMemberScope));

        // 自定义维度
        Map<Long, List<Long>> tplCustomDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, AnalyseTplTemplateDimDTO::getMemberScope));

        // Only leaf or parent items typed PERIOD_BEGIN_POSITION count as opening subjects; their
        // subject ids form the filter set.
        List<PredictionModelDTO.PredictionItem> predictionItemList = modelDTO.getPredictionItemList();

        // 期初
        Set<Long> beginPeriodSubjectSet = predictionItemList.stream().filter(i -> PredictionInputTypeEnum.PERIOD_BEGIN_POSITION == i.getPredictionInputType())
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toSet());


        // Main dimensions are keyed by dimension-type number. Two template dimensions of the same
        // non-custom, non-metric type would make the toMap above throw.
        List<Long> subjectIds = tplMainDimMap.get(CffDimensionEnum.SUBJECT.getNumber());
        // Keeps the template subjects that are opening subjects. When none are left, the method
        // returns before the flag is set, so no warning is raised.
        List<Long> filterSubjectId = subjectIds.stream().filter(beginPeriodSubjectSet::contains).collect(Collectors.toList());

        // 只查询期初科目
        if(EmptyUtil.isEmpty(filterSubjectId)) {
            return new ArrayList<>(0);
        }
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), filterSubjectId);

        // 结算方式、公司转移到自定义维度
        Dimension settle = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
        // Settlement-type and company scopes are moved from the main map into the custom map under
        // their system dimension ids. This happens only for dimensions the system defines.
        if(EmptyUtil.isNoEmpty(settle)) {
            tplCustomDimMap.put(settle.getId(), tplMainDimMap.get(CffDimensionEnum.SETLTMENT.getNumber()));
        }
        Dimension company = system.getMainDimensionByDimType(DimensionType.COMPANY);
        if(EmptyUtil.isNoEmpty(company)) {
            tplCustomDimMap.put(company.getId(), tplMainDimMap.get(CffDimensionEnum.COMPANY.getNumber()));
        }
        // Both entries are removed from the main map whether or not the system defines those
        // dimensions.
        tplMainDimMap.remove(CffDimensionEnum.SETLTMENT.getNumber());
        tplMainDimMap.remove(CffDimensionEnum.COMPANY.getNumber());

        Map<Long, List<OpeningAmountDTO>> openingAmountMap = new HashMap<>(16);

        // Opening rows are keyed by the period they open; keys must be ids from the query's period
        // scope.
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();

        Date currentDate = queryDTO.getCurrentDate();

        Long beginPeriodId = queryDTO.getBeginPeriodId();

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The query's begin period must be a member of the period dimension, because its dates are
        // read directly.
        PeriodMember beginPeriodMem = periodDim.getDimMemberById(beginPeriodId, PeriodMember.class);

        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);

        boolean inRange = DateRangeUtils.inRange(beginPeriodMem.getStartDate(), beginPeriodMem.getEndDate(), currentDate);
        boolean isHistory = beginPeriodMem.getEndDate().before(currentDate);

        // When the begin period has neither started nor ended by the current date, it is in the
        // future.
        if(!inRange && !isHistory) {
            // 以当前日期的期初数据作为第一个预测期间的期初数据
            List<OpeningAmountDTO> futureData = getOpeningAmountDTOS(queryDTO, null, tplCustomDimMap, tplMainDimMap, DateUtils.getCurrentDate());
            // Balances effective on the system's current date become the opening of the first
            // period in the query's scope.
            if(EmptyUtil.isNoEmpty(futureData)) {
                Long periodId = predictPeriodScope.get(0);
                // Together with computeIfPresent, this appends the data to the period's list,
                // creating the list on first use.
                openingAmountMap.computeIfAbsent(periodId, k -> new ArrayList<>(8));
                openingAmountMap.computeIfPresent(periodId, (k, v) -> {
                    v.addAll(futureData);
                    return v;
                });
            }
        } else {
            List<PeriodMember> subScopeMember = null;

            // 处理当前日期
            Long pointPeriodId = getPointPeriodId(queryDTO, periodDim);
            // With no qualifying current period, or one outside the scope, subScopeMember stays
            // null and no opening data is collected.
            if(pointPeriodId != 0) {
                int index = predictPeriodScope.indexOf(pointPeriodId);
                if(index != -1) {
                    // 从开始期间截取到当前日期所在期间
                    List<Long> subScope = predictPeriodScope.subList(0, index + 1);
                    // Periods from the first in scope through the current one; the loop follows
                    // the period dimension's member order.
                    subScopeMember = allDimMemberList.stream().filter(i -> subScope.contains(i.getId())).collect(Collectors.toList());
                }
            }

            // 查询对应区间的期初数据
            if(EmptyUtil.isNoEmpty(subScopeMember)) {
                for(PeriodMember periodMember : subScopeMember) {
                    // Each period's opening is queried with the effective date that
                    // DateUtils.getLastDay derives from the period's start date with offset 1.
                    List<OpeningAmountDTO> historyData = getOpeningAmountDTOS(queryDTO, null, tplCustomDimMap, tplMainDimMap, DateUtils.getLastDay(periodMember.getStartDate(), 1));
                    // Periods with no opening data get no map entry.
                    if(EmptyUtil.isEmpty(historyData)) {
                        continue;
                    }

                    openingAmountMap.computeIfAbsent(periodMember.getId(), k -> new ArrayList<>(8));
                    openingAmountMap.computeIfPresent(periodMember.getId(), (k, v) -> {
                        v.addAll(historyData);
                        return v;
                    });
                }
            }
        }

        Collection<List<OpeningAmountDTO>> allOpeningDTOs = openingAmountMap.values();
        // True exactly when at least one period received opening data.
        analyseReportDTO.setHasBeginPeriodData(EmptyUtil.isNoEmpty(allOpeningDTOs));

        if(EmptyUtil.isEmpty(allOpeningDTOs)) {
            return new ArrayList<>(0);
        }

        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);

        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        // Opening rows are tagged with the first forecast-amount metric. metricIds.get(0) throws
        // if the metric dimension has no forecast-amount member.
        List<Long> metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT).map(DimMember::getId).collect(Collectors.toList());

        // The converter turns the period-keyed opening map into report rows for the system.
        List<ReportDataDTO> reportDataDTOS = AnalyseReportDataConvert.convertByOpeningAmount(system, openingAmountMap);
        reportDataDTOS.forEach(reportDataDTO -> {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            // 预测金额
            dimensionInfoBean.addDimensionInfo(metricDim.getId(), metricIds.get(0));
        });

        return reportDataDTOS;
    }

    /**
     * Builds an opening-amount query for the system, model, dimension maps and effective date.
     * Every caller in this class passes null rule ids.
     */
    private List<OpeningAmountDTO> getOpeningAmountDTOS(AnalyseReportQueryDTO queryDTO, List<Long> ruleIds, Map<Long, List<Long>> tplCustomDimMap, Map<String, List<Long>> tplMainDimMap, Date effectDate) {
        OpeningAmountQueryDTO amountQueryDTO = new OpeningAmountQueryDTO();
        amountQueryDTO.setSystemId(queryDTO.getSystemId());
        amountQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        amountQueryDTO.setRuleIds(ruleIds);
        amountQueryDTO.setMainDimMap(tplMainDimMap);
        amountQueryDTO.setCustomDimMap(tplCustomDimMap);
        amountQueryDTO.setEffectDate(effectDate);
        return queryService.loadOpeningAmountDataByParam(amountQueryDTO);
    }

    /**
     * 预测金额
     */
    private List<ReportDataDTO> getReportDataStockBalance(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, AnalyseTplTemplateDTO template) {
        // Loads forecast detail rows period by period and tags each with the forecast-amount
        // metric and the period's member id.
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);

        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        List<Long> metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT).map(DimMember::getId).collect(Collectors.toList());

        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();

        // 主关键数据
        Map<String, List<Long>> tplMainDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), AnalyseTplTemplateDimDTO::getMemberScope));

        // 自定义维度数据
        Map<Long, List<Long>> tplCustomDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, AnalyseTplTemplateDimDTO::getMemberScope));

        // 期间拆分
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        // The period scope comes from the template, not directly from the query, and the loop
        // follows the period dimension's member order.
        List<Long> predictPeriodScope = tplMainDimMap.get(CffDimensionEnum.PERIOD.getNumber());
        List<PeriodMember> predictPeriodScopeMember = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(i -> predictPeriodScope.contains(i.getId())).collect(Collectors.toList());

        // The selected prediction result ids; null is treated as an empty set.
        Set<Long> predictDataIdSet = new HashSet<>(CommonUtils.getOrDefault(queryDTO.getPredictDataIds(), Collections.emptyList()));

        // One query object is reused for all periods; only the start and end dates change each
        // time.
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(tplMainDimMap);
        predictDataQueryDTO.setCustomDimMap(tplCustomDimMap);

        List<ReportDataDTO> reportDataList = new ArrayList<>(16);
        for(PeriodMember periodMember : predictPeriodScopeMember) {
            Long dimensionId = periodMember.getDimensionId();
            predictDataQueryDTO.setStartDate(periodMember.getStartDate());
            predictDataQueryDTO.setEndDate(periodMember.getEndDate());

            // 查询预测明细数据
            List<PredictData> predictData = ForecastDetailRepository.loadPredictDataByParam(predictDataQueryDTO);
            if(EmptyUtil.isEmpty(predictData)) {
                continue;
            }
            // Rows from the fbd_predict_biz_data source are dropped for periods that ended before
            // the current date. They are also dropped when they name source ids and none of those
            // were selected, so with an empty selection every such sourced row is dropped. Rows
            // with no source ids are kept, and rows from other sources always pass.
            predictData = predictData.stream().filter(i -> {
                // 预测业务数据：忽略已结束的期间，且只保留来源于指定预测结果的数据
                if(EmptyUtil.equals(i.getSourceBill(), "fbd_predict_biz_data")) {
                    if(periodMember.getEndDate().before(queryDTO.getCurrentDate())) {
                        return false;
                    }
                    List<Long> sourceIdList = i.getSourceIdList();
                    if(EmptyUtil.isNoEmpty(sourceIdList)) {
                        boolean noneMatch = sourceIdList.stream().noneMatch(predictDataIdSet::contains);
                        if(noneMatch) {
                            return false;
                        }
                    }
                }

                return true;
            }).collect(Collectors.toList());

            List<ReportDataDTO> reportDataDTOS = AnalyseReportDataConvert.convert(predictData);

            reportDataDTOS.forEach(reportDataDTO -> {
                DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
                // 预测金额
                dimensionInfoBean.addDimensionInfo(metricDim.getId(), metricIds.get(0));
                // The period position is set to the period member id, and only if the bean already
                // has the period dimension.
                dimensionInfoBean.replaceValueIfContains(dimensionId, periodMember.getId());
            });

            reportDataList.addAll(reportDataDTOS);
        }

        return reportDataList;
    }

    /**
     * 真实金额
     */
    private List<ReportDataDTO> getReportDataHistoryData(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, AnalyseTplTemplateDTO template, PredictionModelDTO modelDTO) {
        // Loads actual in/out detail rows for periods from the scope start through the current
        // period. It returns an empty list when the system has no actual-amount metric or the
        // template's metric scope lacks the first one.
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);

        List<Long> metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT).map(DimMember::getId).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(metricIds)) {
            return new ArrayList<>();
        }

        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();
        // 判断模板是否勾选了真实金额
        boolean hasPracticalMetric = allTemplateDim.stream().filter(i -> i.getDimType() == CffDimensionEnum.METRIC).anyMatch(v -> v.getMemberScope().contains(metricIds.get(0)));
        // Checks only the first actual-amount metric id against the template's metric dimension
        // scope.
        if(!hasPracticalMetric) {
            return new ArrayList<>(0);
        }

        // 主关键数据
        Map<String, List<Long>> tplMainDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), AnalyseTplTemplateDimDTO::getMemberScope));

        // 末级收支科目，剔除公式计算的余额科目
        List<Long> lastLevelSubjectIds = modelDTO.getPredictionItemList().stream()
                .filter(v -> EmptyUtil.isEmpty(v.getChildrenItem()))
                .filter(v -> v.getPredictionInputType() == PredictionInputTypeEnum.STOCK_IN_OUT || v.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM)
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
        // Leaf subjects that are balance flow type and formula input are removed from the leaf
        // STOCK_IN_OUT or FORMULA_TERM item subjects. This runs before generateReport re-types the
        // in/out items, so only items already typed that way are queried.
        List<Long> balanceSubject = system.getMainDimensionByDimType(DimensionType.SUBJECTS).getAllDimMemberList(AccountMember.class).stream()
                .filter(v -> EmptyUtil.isEmpty(v.getChildren()))
                .filter(v -> v.getFlowType() == FlowType.BALANCE && v.getInputType() == ReportInputType.FORMULA)
                .map(DimMember::getId).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(balanceSubject)) {
            lastLevelSubjectIds.removeAll(balanceSubject);
        }
        // The subject scope for history rows is replaced entirely by this list, ignoring the
        // template's subject scope.
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), lastLevelSubjectIds);

        // 自定义维度数据
        Map<Long, List<Long>> tplCustomDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, AnalyseTplTemplateDimDTO::getMemberScope));

        // 期间拆分
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        List<Long> predictPeriodScope = tplMainDimMap.get(CffDimensionEnum.PERIOD.getNumber());

        // 处理当前日期
        Long pointPeriodId = getPointPeriodId(queryDTO, periodDim);

        // 历史查询期间，从开始期间到当前日期所在期间
        Set<Long> subPeriodIds = new HashSet<>(12);
        // When the current period is not in the scope, the id set stays empty and the method
        // returns no rows.
        if(EmptyUtil.isNoEmpty(pointPeriodId)) {
            int index = predictPeriodScope.indexOf(pointPeriodId);
            if(index != -1) {
                List<Long> ids = predictPeriodScope.subList(0, index + 1);
                subPeriodIds.addAll(ids);
            }
        }
        if(EmptyUtil.isEmpty(subPeriodIds)) {
            return new ArrayList<>(0);
        }

        // Period members are taken in dimension member order, limited to the selected ids.
        List<PeriodMember> predictPeriodScopeMember = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(i -> subPeriodIds.contains(i.getId())).collect(Collectors.toList());

        List<ReportDataDTO> reportDataList = new ArrayList<>(16);

        // One parameter object is reused; only its dates change per period.
        HistoryInOutDetailRepository.HistoryQueryParam historyQueryParam = HistoryInOutDetailRepository.HistoryQueryParam
                .newInstance()
                .setSystemId(queryDTO.getSystemId())
                .setPredictModelId(queryDTO.getPredictModelId())
                .setMainDimMap(tplMainDimMap)
                .setCustomDimMap(tplCustomDimMap);

        for(PeriodMember periodMember : predictPeriodScopeMember) {
            historyQueryParam
                    .setBeginDate(periodMember.getStartDate())
                    .setEndDate(periodMember.getEndDate());

            // 查询历史明细数据
            List<HistoryDetailData> historyDetailDataList = HistoryInOutDetailRepository.loadHistoryDataByParam(historyQueryParam);

            Long dimensionId = periodMember.getDimensionId();
            // Converted rows are tagged with the first actual-amount metric, and the period
            // position is set to the period id.
            List<ReportDataDTO> reportDataDTOS = HistoryDetailData.convertReportData(historyDetailDataList);
            reportDataDTOS.forEach(reportDataDTO -> {
                DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
                // 真实金额
                dimensionInfoBean.addDimensionInfo(metricDim.getId(), metricIds.get(0));
                dimensionInfoBean.replaceValueIfContains(dimensionId, periodMember.getId());
            });

            reportDataList.addAll(reportDataDTOS);
        }

        return reportDataList;
    }

    /**
     * 历史期间的期初、期末余额数据
     * 期末余额按期初、期末科目映射转换为期末科目
     * @param queryDTO 参数信息
     * @param analyseReportDTO 报表数据
     * @return 期初相关的数据
     */
    private List<ReportDataDTO> getReportDataHistoryByOpeningAmountData(AnalyseReportQueryDTO queryDTO, AnalyseReportDTO analyseReportDTO, PredictionModelDTO modelDTO) {
        // Loads, for each period from the scope start through the current period, the opening
        // balance before the period and the balance at its end. End balances are relabelled to
        // their mapped end-period subjects, and everything is tagged with the first actual-amount
        // metric.
        FundPlanSystem system = analyseReportDTO.getSystem();
        AnalyseTplTemplateDTO template = analyseReportDTO.getAnalyseTplTemplateDTO();
        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();

        // 主关键数据
        Map<String, List<Long>> tplMainDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), AnalyseTplTemplateDimDTO::getMemberScope));

        // 自定义维度数据
        Map<Long, List<Long>> tplCustomDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, AnalyseTplTemplateDimDTO::getMemberScope));

        // Subject filtering and the settlement/company move are the same as in the forecast
        // opening step, applied to separate map copies.
        List<PredictionModelDTO.PredictionItem> predictionItemList = modelDTO.getPredictionItemList();

        // 期初
        Set<Long> beginPeriodSubjectSet = predictionItemList.stream().filter(i -> PredictionInputTypeEnum.PERIOD_BEGIN_POSITION == i.getPredictionInputType())
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toSet());


        List<Long> subjectIds = tplMainDimMap.get(CffDimensionEnum.SUBJECT.getNumber());
        List<Long> filterSubjectId = subjectIds.stream().filter(beginPeriodSubjectSet::contains).collect(Collectors.toList());

        // 只查询期初科目
        if(EmptyUtil.isEmpty(filterSubjectId)) {
            return new ArrayList<>(0);
        }
        tplMainDimMap.put(CffDimensionEnum.SUBJECT.getNumber(), filterSubjectId);

        // 结算方式、公司转移到自定义维度
        Dimension settle = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
        if(EmptyUtil.isNoEmpty(settle)) {
            tplCustomDimMap.put(settle.getId(), tplMainDimMap.get(CffDimensionEnum.SETLTMENT.getNumber()));
        }
        Dimension company = system.getMainDimensionByDimType(DimensionType.COMPANY);
        if(EmptyUtil.isNoEmpty(company)) {
            tplCustomDimMap.put(company.getId(), tplMainDimMap.get(CffDimensionEnum.COMPANY.getNumber()));
        }
        tplMainDimMap.remove(CffDimensionEnum.SETLTMENT.getNumber());
        tplMainDimMap.remove(CffDimensionEnum.COMPANY.getNumber());


        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        // Period members by id; every id in the current sub-scope is expected to be present,
        // because its dates are read without a check.
        Map<Long, PeriodMember> periodMemberMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));


        // 处理期初、期末映射
        Map<Long, Long> relateSubjectMap = ReportCalculateServiceImpl.getBeginEndSubjectMap(system);


        // 查询对应区间的期末期初数据
        Map<Long, List<OpeningAmountDTO>> openingAmountMap = new HashMap<>(16);

        // 处理当前日期
        Long pointPeriodId = getPointPeriodId(queryDTO, periodDim);

        // For example, scope [p1,p2,p3] with the current period p2 gives [p1,p2]; a current period
        // outside the scope gives no rows.
        List<Long> subPeriodIds = new ArrayList<>(12);
        if(EmptyUtil.isNoEmpty(pointPeriodId)) {
            int index = predictPeriodScope.indexOf(pointPeriodId);
            if(index != -1) {
                // 从开始期间截取到当前日期所在期间
                List<Long> ids = predictPeriodScope.subList(0, index + 1);
                subPeriodIds.addAll(ids);
            }
        }
        if(EmptyUtil.isEmpty(subPeriodIds)) {
            return new ArrayList<>(0);
        }

        for(Long periodId : subPeriodIds) {
            PeriodMember periodMember = periodMemberMap.get(periodId);
            // The opening balance uses the date from getLastDay on the period start, as in the
            // forecast opening step.
            List<OpeningAmountDTO> beginPeriodBalance = getOpeningAmountDTOS(queryDTO, null, tplCustomDimMap, tplMainDimMap, DateUtils.getLastDay(periodMember.getStartDate(), 1));
            List<OpeningAmountDTO> relateEndPeriodBalance = getOpeningAmountDTOS(queryDTO, null, tplCustomDimMap, tplMainDimMap, periodMember.getEndDate());
            // End-of-period balances keep only subjects with an end-subject mapping, relabelled to
            // that end subject, and are then added to the opening list.
            List<OpeningAmountDTO> endPeriodBalance = transSubjectBalance(relateEndPeriodBalance, relateSubjectMap);
            beginPeriodBalance.addAll(endPeriodBalance);
            // Each period's list holds both its opening rows and its relabelled closing rows.
            openingAmountMap.put(periodId, beginPeriodBalance);
        }

        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);

        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        // The first actual-amount id is used below; get(0) throws if there is none.
        List<Long> metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT).map(DimMember::getId).collect(Collectors.toList());

        List<ReportDataDTO> historyStockBalance = AnalyseReportDataConvert.convertByOpeningAmount(system, openingAmountMap);
        historyStockBalance.forEach(reportDataDTO -> {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            // 真实金额
            dimensionInfoBean.addDimensionInfo(metricDim.getId(), metricIds.get(0));
        });

        return historyStockBalance;
    }

    /**
     * Returns the balances whose subject has a mapping, with their subject changed to the mapped
     * one. For example, with 40→41, a subject-40 balance comes back as subject 41, and an unmapped
     * subject-42 balance is dropped. The input DTOs themselves are changed.
     */
    private List<OpeningAmountDTO> transSubjectBalance(List<OpeningAmountDTO> relateEndPeriodBalance,
                                                       Map<Long, Long> relateSubjectMap) {
        List<OpeningAmountDTO> endPeriodBalance = new ArrayList<>(relateEndPeriodBalance.size());
        for(OpeningAmountDTO openingAmountDTO : relateEndPeriodBalance) {
            Long beginPeriodSubjectId = openingAmountDTO.getSubjectId();
            Long endPeriodSubjectId = relateSubjectMap.get(beginPeriodSubjectId);
            if(EmptyUtil.isEmpty(endPeriodSubjectId)) {
                continue;
            }
            openingAmountDTO.setSubjectId(endPeriodSubjectId);
            endPeriodBalance.add(openingAmountDTO);
        }
        return endPeriodBalance;
    }

    private void amountUnitConvert(AnalyseReportDTO reportDTO) {
        // Scales every value from base units to the report's unit; an empty list is left as it is.
        AmountUnitEnum amountUnitEnum = reportDTO.getAmountUnitEnum();
        List<ReportDataDTO> reportDataList = reportDTO.getReportDataList();
        if(EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        for(ReportDataDTO reportDataDTO : reportDataList) {
            // Every value is assumed to be in base units at this point, since all earlier steps
            // set AmountUnit ONE.
            BigDecimal convert = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, reportDataDTO.getValue());
            reportDataDTO.setValue(convert);
        }
    }

    /**
     * 构建预测分析
     * @param queryDTO 查询参数
     * @param modelDTO 模型结构
     * @param system 体系
     * @param template 报表方案
     * @return 计算后的报表数据
     */
    private List<ReportDataDTO> getPredictRecordReportDataList(AnalyseReportQueryDTO queryDTO, PredictionModelDTO modelDTO, FundPlanSystem system, AnalyseTplTemplateDTO template) {
        // Loads prediction-record data through the record query service and runs it through
        // doCalculateReport. When records are enabled, it first rewrites the template's metric
        // columns and the output filter to use the stock-forecast and smart-actual metrics.
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);


        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        List<Long> metricIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT).map(DimMember::getId).collect(Collectors.toList());
        List<Long> forecastAmtIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.STOCK_FORECAST_AMT).map(DimMember::getId).collect(Collectors.toList());
        List<Long> practicalAmtIds = metricMembers.stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.SMART_PRACTICAL_AMT).map(DimMember::getId).collect(Collectors.toList());
        List<Long> analyseIds = metricMembers.stream().filter(i -> i.getMetricType() == MetricMemberTypeEnum.ANALYSE).map(DimMember::getId).collect(Collectors.toList());
        // When records are enabled, every metric column loses the forecast and analyse metrics and
        // instead lists stock-forecast ids, then smart-actual ids, then its remaining members. For
        // example, [forecast, other, analyse] becomes [stockForecast..., smartActual..., other].
        if (queryDTO.isPredictionRecordEnable()) {
            List<AnalyseTplTemplateDimDTO> colDimList = template.getColDimList();
            List<Long> memberScopesNew = new ArrayList<>(colDimList.size());
            List<Long> finalMetricIds = metricIds;
            // Metric columns are matched by comparing the dimension-type number with the METRIC
            // number.
            colDimList.stream().filter(o -> DimensionType.METRIC.getNumber().equals(o.getDimType().getNumber())).forEach(i -> {
                List<Long> memberScopes = i.getMemberScope();
                // 原本度量应该去除
                memberScopes.removeAll(finalMetricIds);
                // removeAll changes the template's own scope list before it is swapped for the new
                // list.
                memberScopes.removeAll(analyseIds);
                // 替换为滚动预测
                memberScopesNew.addAll(forecastAmtIds);
                memberScopesNew.addAll(practicalAmtIds);
                memberScopesNew.addAll(memberScopes);
                // One replacement list is shared by all matching metric columns.
                i.setMemberScope(memberScopesNew);
            });
        }

        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();

        // 主关键数据
        Map<String, List<Long>> tplMainDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), AnalyseTplTemplateDimDTO::getMemberScope));

        // 自定义维度数据
        Map<Long, List<Long>> tplCustomDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, AnalyseTplTemplateDimDTO::getMemberScope));

        // Record data comes from a new record query service instance, given the main and custom
        // scope maps built above.
        List<ReportDataDTO> reportDataDTList = new AnalyRecordReportQueryServiceImpl().getPredictRecordReportDataStockBalance(queryDTO, system, tplMainDimMap, tplCustomDimMap);

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        if (queryDTO.isPredictionRecordEnable()) {
            // 结果按滚动预测与实际度量过滤
            forecastAmtIds.addAll(practicalAmtIds);
            // The forecast id list itself is extended with the smart-actual ids and becomes the
            // output filter, so both metric kinds survive doCalculateReport.
            metricIds = forecastAmtIds;
        }

        // Runs the record subject update for the query, model and system before the calculation,
        // so the calculation sees whatever it changes.
        PredictionRecordHelper.doCalculateSubjectUpdate(queryDTO, modelDTO, system);

        // Calculated with begin/end period calculation turned on, the same as the normal forecast
        // path.
        return doCalculateReport(periodDim, modelDTO, reportDataDTList, system, queryDTO, template, metricIds, true);
    }

}
