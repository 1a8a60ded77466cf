/*
 * Resolves a drill-down from one or more cells of a cash-flow analysis report into the record ids
 * behind them: forecast detail ids, or stock balance ids reached through opening-balance records.
 * Both public methods follow the same path. They load the planning system and prediction model,
 * reject cells the rules forbid, and drop cells whose metric is an actual amount. They then turn
 * the remaining cells into a dimension-to-members map, widening summary subjects to their
 * children. That map, together with the organisation and currency scopes, is sent to the analysis
 * scheme service to get a template. From the template come the per-dimension value ranges that
 * drive the repository queries. The two service fields are created once per instance and shared by
 * every call.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO.PredictionItem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportLinkQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountQueryDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.dto.predict.PredictDataQueryDTO;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.repository.PredictRecordDetailRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.repository.StockBalanceRepository;
import kd.tmc.cff.business.service.analysereport.AnalyseReportLinkQueryService;
import kd.tmc.cff.business.service.analysetpl.AnalyseSchemeService;
import kd.tmc.cff.business.service.analysetpl.impl.AnalyseSchemeServiceImpl;
import kd.tmc.cff.business.service.opening.OpeningAmountDataQueryService;
import kd.tmc.cff.business.service.opening.impl.OpeningAmountDataQueryServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金分析报告-联查
 */
public class AnalyseReportLinkQueryServiceImpl implements AnalyseReportLinkQueryService {

    /**
     * Builds the analysis template from which each query takes its dimension ranges; it is used by
     * both link-query methods through getAnalyseTplTemplateDTO.
     */
    private final AnalyseSchemeService schemeService = new AnalyseSchemeServiceImpl();

    /**
     * Finds opening-balance records and their source bill numbers; it is used only by
     * linkSearchStockBalanceIds.
     */
    private final OpeningAmountDataQueryService amountDataQueryService = new OpeningAmountDataQueryServiceImpl();

    /**
     * Order of checks: emptiness, forbidden subjects, org and currency scope, removal of
     * actual-value cells, then one repository query per period. A warning is returned at the first
     * check that fails, so later queries never run.
     */
    @Override
    public CffOperateResultDTO<List<Long>> loadSearchForecastDetailIds(AnalyseReportLinkQueryDTO queryDTO) {
        // The system and model are loaded and asserted before the cell list is checked for
        // emptiness, so a bad system or model id fails even when no cells were sent.
        CffAssertUtil.isNotNull(queryDTO, "dto is null");
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        CffAssertUtil.isNotNull(system, "system is null");
        Long predictModelId = queryDTO.getPredictModelId();
        PredictionModelDTO modelDTO = PredictionModelRepository.loadModel(predictModelId);
        CffAssertUtil.isNotNull(modelDTO, "predictionModelDTO is null");
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Every account member of the subject dimension is read here, not just those used by the
        // model, so balance-flow subjects outside the model are also blocked.
        List<AccountMember> allDimMemberList = subjectDim.getAllDimMemberList(AccountMember.class);
        // 获取为余额的科目
        Set<Long> noAllowToLinkSearchSubjectIds = allDimMemberList.stream()
                .filter(accountMember -> accountMember.getFlowType() == FlowType.BALANCE)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // Subjects whose prediction method is a formula have no detail rows of their own, so they
        // are collected here to be refused below.
        List<PredictionItem> predictionItemList = modelDTO.getPredictionItemList();
        Set<Long> formulaSet = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.FORMULA_TERM == i.getPredictionInputType())
                .map(PredictionItem::getSubjectId).collect(Collectors.toSet());
        List<DimensionInfoBean> dimensionInfoBeans = queryDTO.getDimensionInfoBeans();
        if (EmptyUtil.isEmpty(dimensionInfoBeans)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。", "AnalyseReportController_0",
                    "tmc-cff-business", new Object[0]));
        }
        // A single forbidden cell among several selected cells is enough to refuse the whole
        // request. A cell with no subject value gives null, which matches neither set.
        boolean needNotify = dimensionInfoBeans.stream()
                .map(i -> i.getMemberByDimensionId(subjectDim.getId()))
                .anyMatch(i -> noAllowToLinkSearchSubjectIds.contains(i) || formulaSet.contains(i));
        // 余额科目或公式项，不可联查
        if (needNotify) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("请选择非小计/合计的“数值类型”单元格进行联查，且对应预测项目应满足：流向为“流入/流出”；预测方法非“公式项”。",
                    "AnalyseReportController_1", "tmc-cff-business", new Object[0]));
        }
        // 获取当前模型配置资金组织以及币种，联查条件
        List<Long> orgIds = getOrgIds(system, queryDTO, modelDTO);
        // Currencies and organisations are resolved before actual-value cells are removed, because
        // the template query below needs both lists whatever cells remain.
        List<Long> predictCurrencyId = getCurrencyIds(system, queryDTO, modelDTO);
        if (EmptyUtil.isEmpty(predictCurrencyId) || EmptyUtil.isEmpty(orgIds)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。",
                    "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        // 剔除指标为实际值的维度信息，实际值不可联查
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Only metric members of type PRACTICAL_AMT are treated as actual values; cells whose
        // metric is any other type, or that have no metric value, are kept.
        Set<Long> metricIdSet = metricDim.getAllDimMemberList(MetricMember.class).stream()
                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // This removes entries from the list held by the query DTO, so the caller's list is
        // changed too. The cast expects the metric value to be a Long.
        dimensionInfoBeans.removeIf(dimensionInfoBean -> {
            Object metricMemberObj = dimensionInfoBean.getMemberByDimensionId(metricDim.getId());
            return EmptyUtil.isNoEmpty(metricMemberObj) && metricIdSet.contains(((Long) metricMemberObj));
        });
        if (EmptyUtil.isEmpty(dimensionInfoBeans)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。",
                    "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        // 当前日期，不可联查以前时间的预测数据
        Date currentDate = DateUtils.getCurrentDate();
        // 所有预测模型下的，科目id构成的map，用于科目汇总处理，及用于取预测方案时，过滤科目范围。
        Map<Long, List<Long>> modelSubjectIds = modelDTO.getPredictionItemList().stream()
                .collect(Collectors.toMap(PredictionItem::getSubjectId,
                        v -> v.getAllChildItem()
                                .stream()
                                .map(PredictionItem::getSubjectId)
                                .collect(Collectors.toList()), (a, b) -> a));
        // 维度过滤范围内的，维度与值map, key=维度id,value=维度值id
        // 当前用于取预测方案数据范围
        Map<Long, Set<Long>> dimMap = getQueryDimInfoMap(dimensionInfoBeans, subjectDim, modelSubjectIds);
        // Organisation and currency lists are passed separately and replace whatever the cells
        // selected for those two dimensions.
        AnalyseTplTemplateDTO template = getAnalyseTplTemplateDTO(system, queryDTO, modelDTO, dimMap, orgIds, predictCurrencyId);
        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();
        // 取维度过取值范围
        Map<String, List<Long>> tplMainDimMap = getMainDimMap(allTemplateDim, dimMap);
        Map<Long, List<Long>> tplCustomDimMap = getTplCustomDimMap(allTemplateDim, dimMap);
        // 联查参数中的预测明细id
        Set<Long> predictDataIdSet = new HashSet<>(CommonUtils.getOrDefault(queryDTO.getPredictDataIds(), Collections.emptyList()));
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Keyed by the period dimension's number; the periods queried are those in the template
        // range, not only the periods of the clicked cells.
        List<Long> predictPeriodScope = tplMainDimMap.get(CffDimensionEnum.PERIOD.getNumber());
        // 期间取值范围内的期间成员
        List<PeriodMember> predictPeriodScopeMember = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream()
                .filter(i -> predictPeriodScope.contains(i.getId()))
                .collect(Collectors.toList());
        // A single query DTO is reused for every period; only the start and end dates change on
        // each pass of the loop.
        PredictDataQueryDTO predictDataQueryDTO = new PredictDataQueryDTO();
        predictDataQueryDTO.setSystemId(queryDTO.getSystemId());
        predictDataQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        predictDataQueryDTO.setMainDimMap(tplMainDimMap);
        predictDataQueryDTO.setCustomDimMap(tplCustomDimMap);
        List<Long> idList = new ArrayList<>(16);
        for (PeriodMember periodMember : predictPeriodScopeMember) {
            predictDataQueryDTO.setStartDate(periodMember.getStartDate());
            predictDataQueryDTO.setEndDate(periodMember.getEndDate());
            // One repository call per period in scope, so the number of queries grows with the
            // number of periods.
            List<PredictData> predictData = ForecastDetailRepository.loadPredictDataByParam(predictDataQueryDTO);
            if (EmptyUtil.isEmpty(predictData)) {
                continue;
            }
            // 历史期间预测数据，不可联查
            predictData = predictData.stream()
                    .filter(i -> {
                        // 来源于业务预测数据的明细，仅联查未结束期间且引用了联查明细的数据
                        if (EmptyUtil.equals(i.getSourceBill(), "fbd_predict_biz_data")) {
                            if (periodMember.getEndDate().before(currentDate)) {
                                return false;
                            }
                            List<Long> sourceIdList = i.getSourceIdList();
                            // A business row with no source ids is kept. One that lists source ids
                            // must share at least one of them with the requested detail ids; for
                            // example, sources [7, 9] with requested {9} pass, but with requested
                            // {4} they are dropped.
                            if (EmptyUtil.isNoEmpty(sourceIdList)) {
                                // 相同明细，只允许联查共同的维度数据
                                boolean noneMatch = sourceIdList.stream().noneMatch(predictDataIdSet::contains);
                                if (noneMatch) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());
            // 金额为0不可联查。
            predictData = predictData.stream()
                    .filter(i -> !NumberUtils.equalsZero(CommonUtils.getValueIfNull(i.getPredictAmt())))
                    .collect(Collectors.toList());
            List<Long> predictDataIds = predictData.stream().map(PredictData::getId).collect(Collectors.toList());
            idList.addAll(predictDataIds);
        }
        // Runs after all detail queries and uses the same cell list, which has already had its
        // actual-value cells removed.
        boolean hasGPTResult = checkCurrentDimensionScopeHasGPTResult(queryDTO);
        if (!hasGPTResult) {
            // 无大语言模型预测结果时，不可联查。
            queryDTO.setPredictionRecordId(null);
        }
        // The warning is returned only when both sources are empty, so success can carry an empty
        // id list when a large-model result exists.
        if (EmptyUtil.isEmpty(idList) && !hasGPTResult) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。", "AnalyseReportController_0",
                    "tmc-cff-business", new Object[0]));
        }
        return CffOperateResultDTO.success(idList);
    }

    /**
     * 判断当前维度范围内是否有大模型预测结果
     *
     * @param queryDTO / 预测参数
     * @return / 是否有大模型预测结果
     */
    private boolean checkCurrentDimensionScopeHasGPTResult(AnalyseReportLinkQueryDTO queryDTO) {
        // 样例：当前所选为“部门01”，则：当前范围为：“部门01”
        List<DimensionInfoBean> dimensionInfoBeans = queryDTO.getDimensionInfoBeans();
        // The repository is called before the emptiness check below, so the record lookup always
        // runs.
        List<ReportDataDTO> reportDataDTOList = PredictRecordDetailRepository.loadGPTPredictRecordDataByRecordId(queryDTO.getPredictionRecordId(), queryDTO.isPredictionRecordEnable());
        // 无维度信息或无预测结果时，直接返回无
        if (EmptyUtil.isEmpty(dimensionInfoBeans) || EmptyUtil.isEmpty(reportDataDTOList)) {
            return false;
        }
        // Merges all selected cells into one index of dimension id to allowed values. With cells
        // {dept: D1} and {dept: D2} the index is {dept: {D1, D2}}.
        Map<Long, Set<Object>> filterIndex = new HashMap<>();
        for (DimensionInfoBean bean : dimensionInfoBeans) {
            Map<Long, Object> beanDimMap = bean.getDimValueMap();
            for (Map.Entry<Long, Object> entry : beanDimMap.entrySet()) {
                filterIndex.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
            }
        }
        reportDataDTOList = reportDataDTOList.stream()
                .filter(reportData -> {
                    // 预测结果中的维度组合，此样例中为：部门 = {部门01、部门02、部门03}
                    DimensionInfoBean reportBean = reportData.getDimensionInfoBean();
                    Map<Long, Object> dataDimMap = reportBean.getDimValueMap();
                    // Starts at the number of filtered dimensions and counts down once for each
                    // dimension of the result row whose value is allowed. Each map key is unique,
                    // so no dimension can count twice.
                    int compareIndex = filterIndex.size();
                    for (Map.Entry<Long, Object> dataEntry : dataDimMap.entrySet()) {
                        Long dimKey = dataEntry.getKey();
                        Object dataValue = dataEntry.getValue();
                        Set<Object> filterValues = filterIndex.get(dimKey);
                        // 该维度值在下钻范围内
                        if (filterValues != null && filterValues.contains(dataValue)) {
                            // Example: index {dept: {D1}, subject: {S}} gives a start of 2. A row
                            // {dept: D1, subject: S, currency: C} reaches 0 and is kept. A row
                            // {dept: D1, subject: T} stays at 1 and is dropped, as is a row
                            // missing the dept dimension.
                            compareIndex--;
                        }
                    }
                    // 下钻的所有维度均匹配时，则代表该维度组合在结果中。
                    return compareIndex == 0;
                }).collect(Collectors.toList());
        // Only whether any row matched is used; the matched rows themselves are thrown away.
        return EmptyUtil.isNoEmpty(reportDataDTOList);
    }

    /**
     * Unlike the forecast query, this method checks for an empty cell list before loading the
     * system and model.
     */
    @Override
    public CffOperateResultDTO<List<Long>> linkSearchStockBalanceIds(AnalyseReportLinkQueryDTO queryDTO) {
        CffAssertUtil.isNotNull(queryDTO, "dto is null");
        List<DimensionInfoBean> dimensionInfoBeans = queryDTO.getDimensionInfoBeans();
        if (EmptyUtil.isEmpty(dimensionInfoBeans)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。", "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        CffAssertUtil.isNotNull(system, "system is null");
        Long predictModelId = queryDTO.getPredictModelId();
        PredictionModelDTO modelDTO = PredictionModelRepository.loadModel(predictModelId);
        CffAssertUtil.isNotNull(modelDTO, "predictionModelDTO is null");
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Subjects whose period direction is set and marked as beginning; members without a
        // direction are skipped before isBeginning is called on them.
        Set<Long> periodBeginSet = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getPeriodDirection()))
                .filter(i -> i.getPeriodDirection().isBeginning())
                .map(i -> i.getId())
                .collect(Collectors.toSet());
        List<PredictionItem> predictionItemList = modelDTO.getPredictionItemList();
        // 期初项目及期初方向的汇总项，视为期初项目
        Set<Long> beginPeriodSubjectSet = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.PERIOD_BEGIN_POSITION == i.getPredictionInputType() ||
                        PredictionInputTypeEnum.SUMMARY_ITEM == i.getPredictionInputType() && periodBeginSet.contains(i.getSubjectId()))
                .map(PredictionItem::getSubjectId)
                .collect(Collectors.toSet());
        // 汇总项单独处理。
        Set<Long> summarySet = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.SUMMARY_ITEM == i.getPredictionInputType())
                .map(PredictionItem::getSubjectId)
                .collect(Collectors.toSet());
        Set<Long> formulaSet = predictionItemList.stream()
                .filter(i -> PredictionInputTypeEnum.FORMULA_TERM == i.getPredictionInputType())
                .map(PredictionItem::getSubjectId)
                .collect(Collectors.toSet());
        boolean needNotify = false;
        // 联查条件：只有当前 或 之前的期间，可以联查期初。期间开始时间晚于当前时间则不可联查
        Date currentDate = DateUtils.getCurrentDate();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The merge function keeps the first member when an id repeats, so a repeated period id
        // does not throw here.
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1, v2) -> v1));
        // Cells whose period value is missing, not a Long, or not a known member are skipped
        // instead of refused. The loop stops at the first cell whose period starts after today or
        // whose subject is a formula item.
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeans) {
            Object periodMemberId = dimensionInfoBean.getMemberByDimensionId(periodDim.getId());
            if (EmptyUtil.isEmpty(periodMemberId) || !(periodMemberId instanceof Long)) {
                continue;
            }
            PeriodMember periodMember = periodMemberMap.get((Long) periodMemberId);
            if (EmptyUtil.isEmpty(periodMember)) {
                continue;
            }
            // A period that starts today or earlier is allowed, because only a start strictly
            // after the current date is refused.
            if (periodMember.getStartDate().after(currentDate)) {
                needNotify = true;
                break;
            }
            Object subjectMemberId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (!EmptyUtil.isEmpty(subjectMemberId) && subjectMemberId instanceof Long && formulaSet.contains(subjectMemberId)) {
                needNotify = true;
                break;
            }
        }
        if (needNotify) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("请选择当前或历史期间下的1个“期初额度”单元格进行联查，且应满足条件：非小计/合计单元格；预测项目的预测方法非“公式项”。",
                    "AnalyseReportController_3", "tmc-cff-business", new Object[0]));
        }
        // 所选预测项目均非期初项目时，不可联查
        needNotify = dimensionInfoBeans.stream()
                .map(i -> i.getMemberByDimensionId(subjectDim.getId()))
                .noneMatch(beginPeriodSubjectSet::contains);
        if (needNotify) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("当前所选预测项目非“期初”项目，不支持联查余额记录。",
                    "AnalyseReportController_4", "tmc-cff-business", new Object[0]));
        }
        // 所有预测模型下的，科目id构成的map，用于科目汇总处理，及用于取预测方案时，过滤科目范围。
        Map<Long, List<Long>> modelSubjectIds = modelDTO.getPredictionItemList().stream()
                .collect(Collectors.toMap(PredictionItem::getSubjectId,
                        v -> v.getAllChildItem()
                                .stream()
                                .map(PredictionItem::getSubjectId)
                                .filter(beginPeriodSubjectSet::contains)
                                .collect(Collectors.toList()), (a, b) -> a));
        List<Long> orgIds = getOrgIds(system, queryDTO, modelDTO);
        List<Long> predictCurrencyId = getCurrencyIds(system, queryDTO, modelDTO);
        if (EmptyUtil.isEmpty(predictCurrencyId) || EmptyUtil.isEmpty(orgIds)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。",
                    "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        // 剔除指标为实际值的维度信息，实际值不可联查
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> allDimMemberList = metricDim.getAllDimMemberList(MetricMember.class);
        Set<Long> metricIdSet = allDimMemberList.stream()
                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // As in the forecast query, this changes the DTO's own list and expects a Long metric
        // value.
        dimensionInfoBeans.removeIf(dimensionInfoBean -> {
            Object metricMemberObj = dimensionInfoBean.getMemberByDimensionId(metricDim.getId());
            return EmptyUtil.isNoEmpty(metricMemberObj) && metricIdSet.contains(((Long) metricMemberObj));
        });
        if (EmptyUtil.isEmpty(dimensionInfoBeans)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。",
                    "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        // 维度过滤范围内的，维度与值map, key=维度id,value=维度值id
        // 当前用于取预测方案数据范围
        Map<Long, Set<Long>> dimMap = getQueryDimInfoMap(dimensionInfoBeans, subjectDim, modelSubjectIds);
        // 所选科目为汇总项时，从科目范围中剔除汇总项本身
        Set<Long> subjectIdScope = dimMap.get(subjectDim.getId());
        if (EmptyUtil.isNoEmpty(subjectIdScope)) {
            List<Long> summaryId = dimensionInfoBeans.stream()
                    .map(i -> i.getMemberByDimensionId(subjectDim.getId()))
                    .filter(i -> i instanceof Long)
                    .map(i -> Long.valueOf(i.toString()))
                    .filter(summarySet::contains)
                    .collect(Collectors.toList());
            // Example: a selected summary S with opening children C1 and C2 gives the scope {S,
            // C1, C2}, which this reduces to {C1, C2}, so the query uses only the opening
            // children.
            summaryId.forEach(subjectIdScope::remove);
        }
        AnalyseTplTemplateDTO template = getAnalyseTplTemplateDTO(system, queryDTO, modelDTO, dimMap, orgIds, predictCurrencyId);
        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();
        // 取维度过取值范围
        Map<String, List<Long>> tplMainDimMap = getMainDimMap(allTemplateDim, dimMap);
        Map<Long, List<Long>> tplCustomDimMap = getTplCustomDimMap(allTemplateDim, dimMap);
        List<Long> openingAmountRecordIds = new ArrayList<>(16);
        // Iterates over the cells from the DTO, not over the template period range, so only the
        // selected periods are queried.
        for (DimensionInfoBean dimensionInfoBean : queryDTO.getDimensionInfoBeans()) {
            Object periodMemberId = dimensionInfoBean.getMemberByDimensionId(periodDim.getId());
            if (EmptyUtil.isEmpty(periodMemberId) || !(periodMemberId instanceof Long)) {
                continue;
            }
            PeriodMember periodMember = periodMemberMap.get((Long) periodMemberId);
            if (EmptyUtil.isEmpty(periodMember)) {
                continue;
            }
            OpeningAmountQueryDTO amountQueryDTO = new OpeningAmountQueryDTO();
            amountQueryDTO.setSystemId(queryDTO.getSystemId());
            amountQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
            amountQueryDTO.setMainDimMap(tplMainDimMap);
            amountQueryDTO.setCustomDimMap(tplCustomDimMap);
            // The effective date comes from the period's start date, not its end, so each selected
            // period reads the opening balances tied to the start of that period.
            amountQueryDTO.setEffectDate(DateUtils.getLastDay(periodMember.getStartDate(), 1));
            // 获取期初余额明细的匹配结果
            List<OpeningAmountDTO> openingAmountDTOList = amountDataQueryService.loadOpeningAmountDataByParam(amountQueryDTO);
            if (EmptyUtil.isEmpty(openingAmountDTOList)) {
                continue;
            }
            List<Long> ids = openingAmountDTOList.stream()
                    .map(OpeningAmountDTO::getId)
                    .collect(Collectors.toList());
            openingAmountRecordIds.addAll(ids);
        }
        if (EmptyUtil.isEmpty(openingAmountRecordIds)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。",
                    "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        // 取期初余额明细的来源单据编号，返回对应余额记录id
        List<String> billNos = amountDataQueryService.loadAllOpeningAmountDataSourceBillNoByIds(openingAmountRecordIds);
        if (EmptyUtil.isEmpty(billNos)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("无关联数据。",
                    "AnalyseReportController_0", "tmc-cff-business", new Object[0]));
        }
        // An empty id list from the repository is still returned as success; only empty record or
        // bill-number lists produce the warning.
        return CffOperateResultDTO.success(StockBalanceRepository.loadStockBalanceIdsByBillNos(billNos));
    }

    /**
     * 获取模板自定义维度取值范围: key=维度id, value=取值范围
     *
     * @param allTemplateDim 所有的模板维度值情况，用于判断取值
     * @param dimMap         下钻维度map
     * @return value = key=维度id, value=取值范围
     */
    private Map<Long, List<Long>> getTplCustomDimMap(List<AnalyseTplTemplateDimDTO> allTemplateDim,
                                                     Map<Long, Set<Long>> dimMap) {
        // Custom dimensions are keyed by dimension id because several may exist. A repeated
        // dimension id in the template makes toMap throw.
        return allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, v -> {
                    Long dimensionId = v.getDimensionId();
                    Set<Long> selectScope = dimMap.get(dimensionId);
                    // Cell selections take priority over the template scope. An empty or missing
                    // selection falls back to getMemberScope, so that dimension is not filtered by
                    // the cells.
                    if (EmptyUtil.isNoEmpty(selectScope)) {
                        return new ArrayList<>(selectScope);
                    }
                    return v.getMemberScope();
                }));
    }

    /**
     * 获取模板除自定义外的维度取值范围: key=维度编码, value=取值范围
     *
     * @param allTemplateDim 所有的模板维度值情况，用于判断取值
     * @param dimMap         下钻维度map
     * @return value = key=维度编码, value=取值范围
     */
    private Map<String, List<Long>> getMainDimMap(List<AnalyseTplTemplateDimDTO> allTemplateDim,
                                                  Map<Long, Set<Long>> dimMap) {
        // Metric is excluded because it is not a query filter here, and custom dimensions go to
        // getTplCustomDimMap. Keys are the dimension type numbers, so each type may appear only
        // once.
        return allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), v -> {
                    Long dimensionId = v.getDimensionId();
                    Set<Long> selectScope = dimMap.get(dimensionId);
                    // The same rule as for custom dimensions: a non-empty cell selection replaces
                    // the template's member scope.
                    if (EmptyUtil.isNoEmpty(selectScope)) {
                        return new ArrayList<>(selectScope);
                    }
                    return v.getMemberScope();
                }));
    }

    /**
     * 获取需要查询的维度值信息
     * <p>
     * 若当前预测项目是汇总项，则需要将当前预测项目下级的全部构成项目拿去查询；
     *
     * @param dimensionInfoBeans 维度明细信息
     * @param subjectDim         科目维度
     * @param modelSubjectIds    所有的预测模型下的，科目成员ID对应下级所有科目明细的map
     * @return 当前明细行所选维度成员构成的 query map = key=维度id,value=取值范围
     */
    private Map<Long, Set<Long>> getQueryDimInfoMap(List<DimensionInfoBean> dimensionInfoBeans, Dimension subjectDim,
                                                    Map<Long, List<Long>> modelSubjectIds) {
        // Collects member ids from all cells into one set per dimension, so two cells on
        // departments D1 and D2 give {dept: {D1, D2}} and the query covers both.
        Map<Long, Set<Long>> dimMap = new HashMap<>();
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeans) {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            if (EmptyUtil.isEmpty(dimensionIdList)) {
                continue;
            }
            // 维度id = 维度成员id
            for (Long dimId : dimensionIdList) {
                // Expects every member value to be a Long; empty members are skipped and do not
                // create an entry.
                Long memberId = ((Long) dimensionInfoBean.getMemberByDimensionId(dimId));
                if (EmptyUtil.isEmpty(memberId)) {
                    continue;
                }
                // The set is created before the subject check, so a summary subject keeps its own
                // id next to its expanded children.
                Set<Long> ids = dimMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
                ids.add(memberId);
                // 当前下钻维度，为科目维度时，存在汇总项，扩充维度信息内的科目维度
                if (Objects.equals(subjectDim.getId(), dimId)) {
                    // 科目，特殊处理，汇总项时，需要添加预测模型下级所有科目
                    List<Long> subjectIds = modelSubjectIds.get(memberId);
                    if (EmptyUtil.isEmpty(subjectIds)) {
                        continue;
                    }
                    ids.addAll(subjectIds);
                }

            }
        }
        return dimMap;
    }

    /**
     * 取预测币种范围
     *
     * @param system   fundPlanSystem
     * @param queryDTO 联查参数
     * @param modelDTO 预测模型
     * @return 预测币种范围
     */
    private List<Long> getCurrencyIds(FundPlanSystem system, AnalyseReportLinkQueryDTO queryDTO,
                                      PredictionModelDTO modelDTO) {
        // Falls back in three steps: currencies from the request, then the model's scope for the
        // currency dimension, then every enabled currency member.
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        List<Long> predictCurrencyId = queryDTO.getPredictCurrencyId();
        if (EmptyUtil.isEmpty(predictCurrencyId)) {
            // 如果没有选择币种，则默认取预测币种范围
            Map<Long, List<Long>> memberScopeMapByDimId = modelDTO.collectMemberScopeMapByDimId();
            predictCurrencyId = memberScopeMapByDimId.get(currencyDim.getId());
            if (EmptyUtil.isEmpty(predictCurrencyId)) {
                // 如果没有维度过滤值，默认取全部启用币种
                predictCurrencyId = currencyDim.getAllDimMemberList()
                        .stream()
                        .filter(DimMember::isEnable)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
            }
        }
        return predictCurrencyId;
    }

    /**
     * 获取资金组织id
     *
     * @param system   fundPlanSystem
     * @param queryDTO 联查参数
     * @param modelDTO 预测模型
     * @return 资金组织id
     */
    private List<Long> getOrgIds(FundPlanSystem system, AnalyseReportLinkQueryDTO queryDTO, PredictionModelDTO modelDTO) {
        // Members are read from the organisation dimension of the system, and the request's
        // organisation is the root of the hierarchy.
        Long predictOrgId = queryDTO.getPredictOrgId();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // 预测参数传递的组织及其启用的下级组织
        DimMember dimMemberById = orgDim.getDimMemberById(predictOrgId);
        // Example: organisation O is enabled and has children A (enabled) and B (disabled). The
        // list becomes [A], then O is added to give [A, O].
        List<Long> orgIds = dimMemberById.getAllChildMember()
                .stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        // The root is added only when it is enabled, so a disabled root still passes on its
        // enabled children.
        if (dimMemberById.isEnable()) {
            orgIds.add(predictOrgId);
        }

        // 看联查组织，是否在维度过滤范围内
        Set<Long> orgScope = modelDTO.getMemberScopeByDimNumber(CffDimensionEnum.ORG.getNumber());
        // When the model limits organisations, the list is intersected with that limit. Using the
        // example above with scope {O, B}, the result is [O]. An empty result makes both callers
        // return the no-data warning.
        if (EmptyUtil.isNoEmpty(orgScope)) {
            orgIds = orgIds.stream().filter(orgScope::contains).collect(Collectors.toList());
        }
        return orgIds;
    }


    /**
     * 取分析模板
     *
     * @param system      fundPlanSystem
     * @param queryDTO    查询参数
     * @param modelDTO    预测模型
     * @param dimMap      当前下钻的维度值map
     * @param orgIds      资金组织id
     * @param predictCurrencyId 预测币种id
     * @return 分析模板,当前方案下所有维度的取值范围
     */
    private AnalyseTplTemplateDTO getAnalyseTplTemplateDTO(FundPlanSystem system, AnalyseReportLinkQueryDTO queryDTO,
                                                           PredictionModelDTO modelDTO, Map<Long, Set<Long>> dimMap,
                                                           List<Long> orgIds, List<Long> predictCurrencyId) {
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // key=维度id, value=维度值id
        Map<Long, List<Long>> dimListMap = dimMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
        // Put after the copy, so any organisation or currency the cells selected is replaced by
        // the resolved scopes.
        dimListMap.put(orgDim.getId(), orgIds);
        dimListMap.put(currencyDim.getId(), predictCurrencyId);
        // 构建下钻-当前所选维度对应方案维度数据
        AnalyseTplSettingDTO settingDTO = new AnalyseTplSettingDTO();
        settingDTO.setSchemeId(queryDTO.getAnalyseSchemeId());
        settingDTO.setModelDTO(modelDTO);
        // Default filtering is always turned on for link queries; the scheme id from the request
        // chooses the scheme.
        settingDTO.setUseDefaultFilter(true);
        settingDTO.setDimMap(dimListMap);
        AnalyseTplTemplateDTO template = schemeService.getAnalyseTemplateByParam(settingDTO);
        // A missing template fails the whole query through the assertion instead of returning a
        // warning.
        CffAssertUtil.isNotNull(template, "template is null");
        return template;
    }

}
