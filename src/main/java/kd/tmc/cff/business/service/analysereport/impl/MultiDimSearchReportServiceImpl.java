/*
 * Builds a unified analysis report sliced by one chosen dimension, for display or Excel export,
 * and lists the candidate members of that dimension. Both report paths run
 * generateReportByDimSearchType. It loads the body system and prediction model and turns the
 * query's dimension-info beans into a map from dimension to member set. It then rewrites the
 * member scope, location and level of every dimension in the caller's template and hands that
 * template to the report query service. The template from the query is changed in place and keeps
 * those changes after the call. After generation, subject and period scopes are reset; when
 * currency is the searched dimension, a synthetic report-currency member holding converted totals
 * is added.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportExportResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryResultDTO;
import kd.tmc.cff.business.dto.analysereport.MultiDimSearchReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.AnalyseReportExportService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportModelService;
import kd.tmc.cff.business.service.analysereport.AnalyseReportQueryService;
import kd.tmc.cff.business.service.analysereport.MultiDimSearchReportService;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MemberType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 统一分析报表多维度查询
 */
public class MultiDimSearchReportServiceImpl implements MultiDimSearchReportService {

    /**
     * Each collaborating service is created directly from its implementation class when this
     * service is constructed; nothing is injected.
     */
    private final AnalyseReportQueryService reportQueryService = new AnalyseReportQueryServiceImpl();
    private final AnalyseReportModelService reportModelService = new AnalyseReportModelServiceImpl();
    private final AnalyseReportExportService exportService = new AnalyseReportExportServiceImpl();

    /**
     * Returns null when the query beans hold no subject member, otherwise builds the calculation
     * model from the generated report.
     */
    @Override
    public AnalyseTplReportCalcModelDTO loadMultiDimAnalyseReportWithBuildModelByParam(MultiDimSearchReportQueryDTO queryDTO) {
        AnalyseReportDTO analyseReportDTO = generateReportByDimSearchType(queryDTO);
        if (analyseReportDTO == null) {
            return null;
        }
        return reportModelService.buildModelByReport(analyseReportDTO);
    }

    /**
     * Shared by the display and export paths. Order matters: scopes and row placement are set
     * before generateReport, while the subject and period scopes and the currency member are
     * changed after it.
     */
    private AnalyseReportDTO generateReportByDimSearchType(MultiDimSearchReportQueryDTO queryDTO) {
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId().longValue());
        CffAssertUtil.isNotNull(system, "system is null");
        PredictionModelDTO modelDTO = PredictionModelRepository.loadModel(queryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(modelDTO, "predictionModelDTO is null");
        List<DimensionInfoBean> dimensionInfoBeans = queryDTO.getDimensionInfoBeans();

        // Maps each prediction item's subject id to the subject ids of the items from its
        // getAllChildItem, e.g. item 10 with children 11 and 12 gives 10 -> [11, 12].
        // When two items share a subject id, the first one's children are kept.
        Map<Long, List<Long>> modelSubjectIds = modelDTO.getPredictionItemList().stream().collect(Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, v -> v.getAllChildItem().stream().map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList()), (a, b) -> a));

        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, Set<Long>> queryDimInfoMap = getQueryDimInfoMap(dimensionInfoBeans);
        // The subject filter is required: with no subject member in the query beans there is
        // nothing to report, and the null result makes callers return null or an export error.
        Set<Long> subjectIdScope = queryDimInfoMap.get(subjectDim.getId());
        if (EmptyUtil.isEmpty(subjectIdScope)) {
            return null;
        }
        Dimension searchDim = system.getMainDimensionByDimensionId(queryDTO.getDimensionId());

        AnalyseTplTemplateDTO template = queryDTO.getTemplateDTO();
        CffAssertUtil.isNotNull(template, "analyseTemplateByParam is null");
        // A null or empty member-scope list means the searched dimension gets no extra filter (see
        // the filter inside the loop).
        Set<Long> memberScopeIdSet = new HashSet<>(CommonUtils.getOrDefault(queryDTO.getMemberScopeIds(), new ArrayList<>(0)));

        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();
        // Highest template level per location, floored at 0 by the reducing identity; e.g. row
        // dimensions at levels 1 and 2 give ROW -> 2. It is computed once before the loop, so a
        // moved dimension gets the original row maximum plus one.
        Map<DimLocationEnum, Integer> dimLocationMaxLevelMap = allTemplateDim.stream()
                .collect(Collectors.groupingBy(AnalyseTplTemplateDimDTO::getLocation,
                        Collectors.mapping(AnalyseTplTemplateDimDTO::getLevel,
                                Collectors.reducing(0, (a, b) -> a.compareTo(b) > 0 ? a : b))));

        // 计算当前的条件
        for (AnalyseTplTemplateDimDTO templateDimDTO : allTemplateDim) {
            // Turns off sum rows or columns for every template dimension.
            templateDimDTO.setIncludeSum(false);
            // Read before moveDimToRowLocation runs, so the CUSTOM branch below tests the
            // dimension's original location, not ROW.
            DimLocationEnum location = templateDimDTO.getLocation();
            CffDimensionEnum dimType = templateDimDTO.getDimType();
            boolean isSearchType = Objects.equals(templateDimDTO.getDimensionId(), queryDTO.getDimensionId());
            moveDimToRowLocation(templateDimDTO, isSearchType, dimLocationMaxLevelMap, template);

            switch (dimType) {
                case ORG:
                    templateDimDTO.setMemberScope(getOrgIds(system, queryDTO, modelDTO));
                    break;
                case SUBJECT:
                    // Starts with the queried subject ids and appends each one's model children;
                    // e.g. query {10} with model 10 -> [11, 12] yields [10, 11, 12]. Subjects
                    // missing from the model add nothing, and an id can repeat if a child is also
                    // queried.
                    List<Long> allSubjectId = new ArrayList<>(subjectIdScope);
                    for (Long memberId : subjectIdScope) {
                        List<Long> subjectIds = modelSubjectIds.get(memberId);
                        if (EmptyUtil.isEmpty(subjectIds)) {
                            continue;
                        }
                        allSubjectId.addAll(subjectIds);
                    }
                    templateDimDTO.setMemberScope(allSubjectId);
                    break;
                case CURRENCY:
                    templateDimDTO.setMemberScope(getCurrencyIds(system, queryDTO, modelDTO));
                    break;
                case METRIC:
                    // Metric members come only from the query beans; with no metric filter the
                    // scope is empty, which removes the dimension below if it sits on a row or
                    // column.
                    Set<Long> idScope = Optional.ofNullable(queryDimInfoMap.get(templateDimDTO.getDimensionId())).orElseGet(HashSet::new);
                    templateDimDTO.setMemberScope(new ArrayList<>(idScope));
                    break;
                case COMPANY:
                case SETLTMENT:
                case CUSTOM:
                    // A dimension originally on a row or column takes the query's own member ids.
                    // One elsewhere gets the model or enabled members only when it is the searched
                    // dimension, and otherwise keeps its template scope.
                    if (location.inCol() || location.inRow()) {
                        Set<Long> customIds = Optional.ofNullable(queryDimInfoMap.get(templateDimDTO.getDimensionId())).orElseGet(HashSet::new);
                        templateDimDTO.setMemberScope(new ArrayList<>(customIds));
                        break;
                    }
                    if (isSearchType) {
                        templateDimDTO.setMemberScope(getCustomIds(system,modelDTO,templateDimDTO.getDimensionId()));
                    }
                    break;
                default:
                    break;
            }

            // Narrows only the searched dimension to the caller's chosen member ids, keeping the
            // scope's order; a null scope becomes an empty list.
            if (isSearchType) {
                List<Long> memberScope = CommonUtils.getOrDefault(templateDimDTO.getMemberScope(), new ArrayList<>(0));
                templateDimDTO.setMemberScope(memberScope.stream().filter(i -> EmptyUtil.isEmpty(memberScopeIdSet) || memberScopeIdSet.contains(i)).collect(Collectors.toList()));
            }
        }

        // 移除数据范围为空的行、列维度
        template.getRowDimList().removeIf(i -> EmptyUtil.isEmpty(i.getMemberScope()));
        // Page dimensions stay even with an empty scope; only row and column dimensions without
        // members are removed before generating.
        template.getColDimList().removeIf(i -> EmptyUtil.isEmpty(i.getMemberScope()));

        AnalyseReportQueryDTO analyseReportQueryDTO = convertReportQueryDTO(queryDTO);
        // Data is fetched with the scopes built above, including the subject list expanded with
        // model children.
        AnalyseReportDTO analyseReportDTO = reportQueryService.generateReport(analyseReportQueryDTO, system, modelDTO, template);

        // 如果选中的维度不为科目则固定科目为选中的科目
        if (searchDim.getDimType() != DimensionType.SUBJECTS) {
            // Runs after generateReport, so the data already covers model child subjects while the
            // template's subject scope is narrowed back to just the queried ids. Throws
            // KDBizException when the template has no SUBJECT dimension.
            AnalyseTplTemplateDimDTO subjectTplDim = allTemplateDim.stream().filter(i -> i.getDimType() == CffDimensionEnum.SUBJECT).findFirst().orElseThrow(() -> new KDBizException("Subject template dim not found"));
            subjectTplDim.setMemberScope(new ArrayList<>(subjectIdScope));
        }

        // 如果选择币种则特殊处理
        if (searchDim.getDimType() == DimensionType.CURRENCY) {
            // Rates are looked up by each data row's currency member id; a missing rate counts as
            // 1.
            Map<Object, BigDecimal> exchangeRateMap = analyseReportDTO.getExchangeRateMap();
            Long reportCurrencyId = queryDTO.getReportCurrencyId();
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            // The report currency must be a member of the currency dimension; its number, long
            // number, name and source id are copied into the synthetic member.
            DimMember reportCurrencyMem = currencyDim.getDimMemberById(reportCurrencyId);

            // The synthetic member gets a freshly generated global id, and its name is the report
            // currency name with a localized "(report currency)" suffix.
            long memberId = DB.genGlobalLongId();
            DimMember inDimMember = new DimMember();
            inDimMember.setId(memberId);
            inDimMember.setNumber(reportCurrencyMem.getNumber());
            inDimMember.setLongNumber(reportCurrencyMem.getLongNumber());
            inDimMember.setSortCode("ZZZZZZZZ");
            inDimMember.setName(String.format(ResManager.loadKDString("%1$s（报告币）",
                            "AbstractAnalysisReportDataBuildService_2", "tmc-fpm-business"),
                    reportCurrencyMem.getName()));
            inDimMember.setMemberType(MemberType.DIM_MEMBER);
            inDimMember.setSourceId(reportCurrencyMem.getSourceId());

            List<DimMember> tMemberList = currencyDim.getMemberList();
            inDimMember.setDimensionId(currencyDim.getId());
            inDimMember.setEnable(true);
            // Appends the member to the loaded system's currency dimension so it can be resolved
            // by id later; the system object is changed.
            tMemberList.add(inDimMember);
            currencyDim.setMemberList(tMemberList);


            AnalyseTplTemplateDimDTO currencyTplDim = template.getAllTemplateDim().stream().filter(i -> i.getDimType() == CffDimensionEnum.CURRENCY).findFirst().orElseThrow(() -> new KDBizException("Currency template dim not found"));
            // Adds the synthetic id to the currency template dimension's scope, next to the real
            // currencies.
            currencyTplDim.getMemberScope().add(memberId);

            List<ReportDataDTO> reportDataList = analyseReportDTO.getReportDataList();
            // Index of report rows by dimension key; on duplicate keys the first row is kept. New
            // synthetic rows go into this map, not into the list being iterated.
            Map<DimensionInfoBean, ReportDataDTO> reportDataMap = reportDataList.stream()
                    .collect(Collectors.toMap(ReportDataDTO::getDimensionInfoBean, Function.identity(), (a, b) -> a));

            // Each real row's key is copied with its currency replaced by the synthetic id, and
            // its converted value goes into that synthetic row. Example: a USD row of 100 at rate
            // 7.1234 gives 712.34 and a CNY row of 50 with no rate gives 50.00, so the synthetic
            // row with the same other members holds 762.34.
            for (ReportDataDTO reportDataDTO : reportDataList) {
                DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
                Long currencyId = (Long) dimensionInfoBean.getMemberByDimensionId(currencyDim.getId());
                // Skips rows already keyed to the synthetic member so they are not converted into
                // themselves.
                if (Objects.equals(memberId, currencyId)) {
                    continue;
                }
                DimensionInfoBean copy = dimensionInfoBean.copy();
                copy.replaceValueIfContains(currencyDim.getId(), memberId);
                ReportDataDTO mapData = reportDataMap.get(copy);
                if (EmptyUtil.isEmpty(mapData)) {
                    ReportDataDTO dataDTO = new ReportDataDTO();
                    dataDTO.setSystemId(system.getId());
                    dataDTO.setDimensionInfoBean(copy);
                    // Synthetic rows are set to unit ONE here.
                    dataDTO.setAmountUnit(AmountUnitEnum.ONE);
                    BigDecimal rate = exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
                    BigDecimal value = CommonUtils.getValueIfNull(reportDataDTO.getValue());
                    // Dividing by one at scale 2 with HALF_UP rounds each converted amount to two
                    // decimals before it is summed.
                    BigDecimal result = value.multiply(rate).divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP);
                    dataDTO.setValue(result);
                    reportDataMap.put(copy, dataDTO);
                } else {
                    // An existing synthetic row accumulates: the converted amount is added to the
                    // value it already holds, with null read through getValueIfNull.
                    mapData.setSystemId(system.getId());
                    mapData.setDimensionInfoBean(copy);
                    mapData.setAmountUnit(AmountUnitEnum.ONE);
                    BigDecimal rate = exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
                    BigDecimal value = CommonUtils.getValueIfNull(reportDataDTO.getValue());
                    BigDecimal result = value.multiply(rate).divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP);

                    mapData.setValue(CommonUtils.getValueIfNull(mapData.getValue()).add(result));
                }
            }

            // The data list becomes the map's values, so it includes the synthetic rows and
            // follows map order rather than the original list order.
            analyseReportDTO.setReportDataList(new ArrayList<>(reportDataMap.values()));
            analyseReportDTO.setSystem(system);
        }

        // 期间维度的范围取查询条件中的期间
        Optional<AnalyseTplTemplateDimDTO> periodTplDimOp = allTemplateDim.stream().filter(i -> i.getDimType() == CffDimensionEnum.PERIOD).findFirst();
        if (periodTplDimOp.isPresent()) {
            AnalyseTplTemplateDimDTO templateDimDTO = periodTplDimOp.get();
            Set<Long> idScope = Optional.ofNullable(queryDimInfoMap.get(templateDimDTO.getDimensionId())).orElseGet(HashSet::new);
            templateDimDTO.setMemberScope(new ArrayList<>(idScope));
        }
        return analyseReportDTO;
    }

    /**
     * Lists candidate members for the searched dimension from the same sources as the report path,
     * but without the caller's member-scope filter. Subject candidates are the queried subjects
     * plus their model children; METRIC, PERIOD and other types fall to default and return an
     * empty list.
     */
    @Override
    public List<Long> loadMemberScopeIdsByParam(MultiDimSearchReportQueryDTO queryDTO) {
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId().longValue());
        CffAssertUtil.isNotNull(system, "system is null");
        PredictionModelDTO modelDTO = PredictionModelRepository.loadModel(queryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(modelDTO, "predictionModelDTO is null");
        List<DimensionInfoBean> dimensionInfoBeans = queryDTO.getDimensionInfoBeans();

        Map<Long, List<Long>> modelSubjectIds = modelDTO.getPredictionItemList().stream().collect(Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, v -> v.getAllChildItem().stream().map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList()), (a, b) -> a));

        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, Set<Long>> queryDimInfoMap = getQueryDimInfoMap(dimensionInfoBeans);
        Set<Long> subjectIdScope = queryDimInfoMap.get(subjectDim.getId());
        Dimension searchDim = system.getMainDimensionByDimensionId(queryDTO.getDimensionId());
        DimensionType dimType = searchDim.getDimType();
        List<Long> memberScope = new ArrayList<>(16);
        switch (dimType) {
            case ORG:
                memberScope.addAll(getOrgIds(system, queryDTO, modelDTO));
                break;
            case SUBJECTS:
                if (EmptyUtil.isEmpty(subjectIdScope)) {
                    break;
                }
                List<Long> allSubjectId = new ArrayList<>(subjectIdScope);
                for (Long memberId : subjectIdScope) {
                    List<Long> subjectIds = modelSubjectIds.get(memberId);
                    if (EmptyUtil.isEmpty(subjectIds)) {
                        continue;
                    }
                    allSubjectId.addAll(subjectIds);
                }
                memberScope.addAll(allSubjectId);
                break;
            case CURRENCY:
                memberScope.addAll(getCurrencyIds(system, queryDTO, modelDTO));
                break;
            case COMPANY:
            case SETTLEMENT_TYPE:
            case CUSTOM:
                memberScope.addAll(getCustomIds(system, modelDTO, searchDim.getId()));
                break;
            default:
                break;
        }
        return memberScope;
    }

    /**
     * Generates the report as the display path does, builds its model, and passes both, with a
     * freshly converted query DTO, to the export service. A null report or empty model returns an
     * error result with the localized no-content message instead of exporting.
     */
    @Override
    public AnalyseReportExportResultDTO exportExcel(MultiDimSearchReportQueryDTO queryDTO) {
        AnalyseReportDTO analyseReportDTO = generateReportByDimSearchType(queryDTO);
        if (analyseReportDTO == null) {
            return AnalyseReportExportResultDTO.error(String.format(
                    ResManager.loadKDString("当前没有任何内容导出。", "AnalyseReportExportService_3", "tmc-cff-business")));
        }
        AnalyseTplReportCalcModelDTO modelDTO = reportModelService.buildModelByReport(analyseReportDTO);
        if (EmptyUtil.isEmpty(modelDTO)) {
            return AnalyseReportExportResultDTO.error(String.format(
                    ResManager.loadKDString("当前没有任何内容导出。", "AnalyseReportExportService_3", "tmc-cff-business")));
        }
        AnalyseReportQueryResultDTO queryResultDTO = new AnalyseReportQueryResultDTO();
        queryResultDTO.setAnalyseReportDTO(analyseReportDTO);
        queryResultDTO.setCalcModelDTO(modelDTO);
        AnalyseReportQueryDTO reportQueryDTO = convertReportQueryDTO(queryDTO);
        return exportService.exportExcelByReportQueryResult(reportQueryDTO, queryResultDTO);
    }

    /**
     * 将用户选择的维度如果不为科目放到行上最后一个
     */
    private void moveDimToRowLocation(AnalyseTplTemplateDimDTO templateDimDTO, boolean isSearchType, Map<DimLocationEnum, Integer> dimLocationMaxLevelMap, AnalyseTplTemplateDTO template) {
        // Only a searched non-subject dimension moves. Its level becomes the original row maximum
        // plus one, e.g. 3 when rows held levels 1 and 2. It is removed from the page, row and column lists by
        // dimension id and appended to the row list. maxLevel is unboxed, so the template needs at
        // least one row dimension.
        boolean notSubject = templateDimDTO.getDimType() != CffDimensionEnum.SUBJECT;

        if (isSearchType && notSubject) {
            Integer maxLevel = dimLocationMaxLevelMap.get(DimLocationEnum.ROW);
            templateDimDTO.setLocation(DimLocationEnum.ROW);
            templateDimDTO.setLevel(maxLevel + 1);
            template.getPageDimList().removeIf(i -> Objects.equals(i.getDimensionId(), templateDimDTO.getDimensionId()));
            template.getRowDimList().removeIf(i -> Objects.equals(i.getDimensionId(), templateDimDTO.getDimensionId()));
            template.getColDimList().removeIf(i -> Objects.equals(i.getDimensionId(), templateDimDTO.getDimensionId()));
            template.getRowDimList().add(templateDimDTO);
        }
    }


    /**
     * Takes the enabled members from the predict org's getAllChildMember, then the org itself if
     * enabled, appended last. When the model defines an ORG scope, the list is intersected with
     * it; e.g. org 1 with enabled child 2 and disabled child 3, under model scope {1, 2, 5}, gives
     * [2, 1].
     */
    private List<Long> getOrgIds(FundPlanSystem system, MultiDimSearchReportQueryDTO queryDTO, PredictionModelDTO modelDTO) {
        Long predictOrgId = queryDTO.getPredictOrgId();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        DimMember dimMemberById = orgDim.getDimMemberById(predictOrgId);
        List<Long> orgIds = dimMemberById.getAllChildMember().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
        if (dimMemberById.isEnable()) {
            orgIds.add(predictOrgId);
        }

        Set<Long> orgScope = modelDTO.getMemberScopeByDimNumber(CffDimensionEnum.ORG.getNumber());
        if (EmptyUtil.isNoEmpty(orgScope)) {
            orgIds = orgIds.stream().filter(orgScope::contains).collect(Collectors.toList());
        }
        return orgIds;
    }

    /**
     * Uses the first non-empty source: the query's predict currencies, then the model's scope for
     * the currency dimension, then every enabled currency member. The query's own list is returned
     * as is.
     */
    private List<Long> getCurrencyIds(FundPlanSystem system, MultiDimSearchReportQueryDTO queryDTO, PredictionModelDTO modelDTO) {
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        List<Long> predictCurrencyId = queryDTO.getPredictCurrencyId();
        if (EmptyUtil.isEmpty(predictCurrencyId)) {
            Map<Long, List<Long>> memberScopeMapByDimId = modelDTO.collectMemberScopeMapByDimId();
            predictCurrencyId = memberScopeMapByDimId.get(currencyDim.getId());
            if (EmptyUtil.isEmpty(predictCurrencyId)) {
                predictCurrencyId = currencyDim.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
            }
        }
        return predictCurrencyId;
    }

    /**
     * Returns an empty list for an unknown dimension id. Otherwise it returns the model's scope
     * for that dimension, or every enabled member when the model sets none.
     */
    private List<Long> getCustomIds(FundPlanSystem system, PredictionModelDTO modelDTO, Long dimId) {
        Dimension customDim = system.getMainDimensionByDimensionId(dimId);
        if (EmptyUtil.isEmpty(customDim)) {
            return new ArrayList<>(0);
        }
        Map<Long, List<Long>> memberScopeMapByDimId = modelDTO.collectMemberScopeMapByDimId();
        List<Long> predictModelScope = memberScopeMapByDimId.get(customDim.getId());
        if (EmptyUtil.isEmpty(predictModelScope)) {
            predictModelScope = customDim.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
        }
        return predictModelScope;
    }


    /**
     * Flattens the query beans into dimension id -> set of member ids, skipping beans without
     * dimension ids and empty member values; the set drops repeats. Example: beans {subject 10,
     * org 1} and {subject 11, org 1} give subject -> {10, 11} and org -> {1}. Member values are
     * cast to Long.
     */
    private Map<Long, Set<Long>> getQueryDimInfoMap(List<DimensionInfoBean> dimensionInfoBeans) {
        Map<Long, Set<Long>> dimMap = new HashMap<>();
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeans) {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            if (EmptyUtil.isEmpty(dimensionIdList)) {
                continue;
            }
            for (Long dimId : dimensionIdList) {
                Long memberId = (Long) dimensionInfoBean.getMemberByDimensionId(dimId);
                if (EmptyUtil.isEmpty(memberId)) {
                    continue;
                }
                Set<Long> ids = dimMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
                ids.add(memberId);
            }
        }
        return dimMap;
    }

    /**
     * Copies the shared query fields one to one. The search dimension, member scope ids, dimension
     * beans and template are not carried over; they reach generateReport only through the template
     * changes made earlier.
     */
    private AnalyseReportQueryDTO convertReportQueryDTO(MultiDimSearchReportQueryDTO queryDTO) {
        AnalyseReportQueryDTO analyseReportQueryDTO = new AnalyseReportQueryDTO();
        analyseReportQueryDTO.setSystemId(queryDTO.getSystemId());
        analyseReportQueryDTO.setPredictModelId(queryDTO.getPredictModelId());
        analyseReportQueryDTO.setAnalyseSchemeId(queryDTO.getAnalyseSchemeId());
        analyseReportQueryDTO.setPredictOrgId(queryDTO.getPredictOrgId());
        analyseReportQueryDTO.setPeriodTypeId(queryDTO.getPeriodTypeId());
        analyseReportQueryDTO.setBeginPeriodId(queryDTO.getBeginPeriodId());
        analyseReportQueryDTO.setPredictNum(queryDTO.getPredictNum());
        analyseReportQueryDTO.setPredictCurrencyId(queryDTO.getPredictCurrencyId());
        analyseReportQueryDTO.setReportCurrencyId(queryDTO.getReportCurrencyId());
        analyseReportQueryDTO.setAmountUnit(queryDTO.getAmountUnit());
        analyseReportQueryDTO.setExrateTable(queryDTO.getExrateTable());
        analyseReportQueryDTO.setExchangeRateDate(queryDTO.getExchangeRateDate());
        analyseReportQueryDTO.setPredictPeriodScope(queryDTO.getPredictPeriodScope());
        analyseReportQueryDTO.setCurrentDate(queryDTO.getCurrentDate());
        analyseReportQueryDTO.setPredictDataIds(queryDTO.getPredictDataIds());
        analyseReportQueryDTO.setPredictDataBillNos(queryDTO.getPredictDataBillNos());
        return analyseReportQueryDTO;
    }
}
