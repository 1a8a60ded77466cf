/*
 * Loads historical cash inflow and outflow detail records for one prediction setting and returns
 * them as report rows in the report currency. The main method resolves the fund plan system and
 * then fixes a date window that runs from a number of periods before the begin period up to the
 * last period. It narrows the template's subject scope by the setting's cash flow attribute
 * entries and queries the repository. Each row's date is then mapped to a report period, and the
 * org and non-template dimensions are stripped. Finally, rows with equal dimension keys are merged
 * and other currencies are converted with exchange rates. Whenever a stage yields nothing usable,
 * a warn result is returned instead of data.
 */
package kd.tmc.cff.business.service.historyinout.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.historyinout.HistoryDetailData;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingParamEntryDTO;
import kd.tmc.cff.business.helper.ExchangeRateHelper;
import kd.tmc.cff.business.helper.PeriodHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.HistoryInOutDetailRepository;
import kd.tmc.cff.business.service.historyinout.HistoryInOutDetailQueryService;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no fields, so every call rebuilds its period maps, subject groups and rates from the
 * arguments and the loaded system.
 */
public class HistoryInOutDetailQueryServiceImpl implements HistoryInOutDetailQueryService {

    /**
     * The steps run in a fixed order: system and period window, then subject scope, then query,
     * then period mapping, and last the currency conversion. Each step uses what the previous one
     * produced.
     */
    @Override
    public CffOperateResultDTO<List<ReportDataDTO>> loadDetailDataByPredictSetting(AnalyseReportQueryDTO analyseReportQueryDTO, PredictSettingDTO predictSettingDTO, AnalyseTplTemplateDTO templateDTO) {
        // 体系基础信息检查
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        // Every later step reads dimensions from the system, so its absence is checked before
        // anything else.
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "HistoryInOutDetailQueryServiceImpl_0", "tmc-cff-business", new Object[0]));
        Long beginPeriodId = analyseReportQueryDTO.getBeginPeriodId();

        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);
        // The merge function keeps the first member when ids repeat, so toMap does not throw on
        // duplicate period ids.
        Map<Long, PeriodMember> periodMap = periodList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1, k2) -> k1));

        // 查询的结束期间
        Long currentLastPeriodId = PeriodHelper.getLastPeriodId(fundPlanSystem,beginPeriodId);
        // 按预测方案的数据期间数往前推，得到查询的起始期间
        Long lastPeriodId = PeriodHelper.getPointPeriodId(fundPlanSystem, beginPeriodId, Math.toIntExact(Math.negateExact(predictSettingDTO.getDataPeriod())));
        // The window start is found by stepping back the setting's data period count, for example
        // -6 for a data period of 6. Math.negateExact and Math.toIntExact throw
        // ArithmeticException if that count overflows an int. Either id may be missing from the
        // period map, and then get returns null.
        PeriodMember currentLastPeriod = periodMap.get(currentLastPeriodId);
        PeriodMember lastPeriod = periodMap.get(lastPeriodId);
        // Both ends of the window are needed: the query later runs from the start date of the
        // earlier period to the end date of the last period.
        if (EmptyUtil.isEmpty(currentLastPeriod) || EmptyUtil.isEmpty(lastPeriod)) {
            return CffOperateResultDTO.warn(ResManager.loadKDString("\u62b1\u6b49\uff0c\u65e0\u6cd5\u83b7\u53d6\u6709\u6548\u7684\u5386\u53f2\u8d44\u91d1\u6536\u652f\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u201c\u5386\u53f2\u6536\u652f\u660e\u7ec6\u201d\u4e2d\u7684\u6570\u636e\u8bb0\u5f55\u3002", "HistoryInOutDetailQueryServiceImpl_1", "tmc-cff-business", new Object[0]));
        }

        List<AnalyseTplTemplateDimDTO> allTemplateDim = templateDTO.getAllTemplateDim();
        // Keys are dimension type numbers. Two template dimensions of the same non-custom,
        // non-metric type would make toMap throw IllegalStateException, and a null member scope
        // would make it throw NullPointerException.
        Map<String, List<Long>> tplMainDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() != CffDimensionEnum.CUSTOM)
                .filter(i -> i.getDimType() != CffDimensionEnum.METRIC)
                .collect(Collectors.toMap(k -> k.getDimType().getNumber(), AnalyseTplTemplateDimDTO::getMemberScope));

        // The template must carry a subject dimension; otherwise get returns null and the HashSet
        // constructor throws NullPointerException.
        Set<Long> subjectSet = new HashSet<>(tplMainDimMap.get(CffDimensionEnum.SUBJECT.getNumber()));
        // 模板范围内的科目按现金流量属性分组
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Only subjects that have a cash flow attribute and lie in the template scope are kept,
        // grouped by attribute number. Example: subjects 1 and 2 with attribute A and subject 3
        // without one give {A=[1,2]}.
        Map<String, List<Long>> subjectCashFlowMap = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getCashFlowAttr()))
                .filter(i -> subjectSet.contains(i.getId()))
                .collect(Collectors.groupingBy(k -> k.getCashFlowAttr().getNumber(), Collectors.mapping(DimMember::getId, Collectors.toList())));

        // Collects the subjects to predict, across all parameter entries. A subject can appear
        // twice if two entries name the same attribute.
        List<Long> subjectIds = new ArrayList<>(16);
        List<PredictSettingParamEntryDTO> paramEntryList = predictSettingDTO.getParamEntryList();
        for (PredictSettingParamEntryDTO predictSettingParamEntryDTO : paramEntryList) {
            List<Long> predictItemScope = predictSettingParamEntryDTO.getPredictItemScope();
            List<Long> idScope = subjectCashFlowMap.get(predictSettingParamEntryDTO.getCashFlowAttr());
            // 处理预测项配置范围为空的情况
            if (EmptyUtil.isEmpty(predictItemScope)) {
                if (EmptyUtil.isNoEmpty(idScope)){
                    subjectIds.addAll(idScope);
                }
                continue;
            }
            // 预测项配置不为空，但是当前现金流量属性下的科目为空，则直接跳过
            if (EmptyUtil.isEmpty(idScope)) {
                continue;
            }
            // 预测项配置不为空，且现金流量属性下的科目不为空，则取交集
            Set<Long> predictItemScopeSet = new HashSet<>(predictItemScope);
            for (Long subjectId : idScope) {
                if (predictItemScopeSet.contains(subjectId)){
                    subjectIds.add(subjectId);
                }
            }
        }

        // When no entry yields a subject, the warning has the setting's name formatted into its
        // %1$s slot. Otherwise the subject list replaces the template's subject scope in the main
        // dimension map before the query.
        if (EmptyUtil.isEmpty(subjectIds)) {
            String errorMsg = String.format(ResManager.loadKDString("\u62b1\u6b49\uff0c\u6309\u9884\u6d4b\u65b9\u6848\u201c%1$s\u201d\u65e0\u6cd5\u83b7\u53d6\u5230\u5e94\u8fdb\u884c\u667a\u80fd\u9884\u6d4b\u7684\u6d41\u5165/\u6d41\u51fa\u9884\u6d4b\u9879\u76ee\uff0c\u8bf7\u68c0\u67e5\u667a\u80fd\u9884\u6d4b\u65b9\u6848\u8bbe\u7f6e\u3002", "HistoryInOutDetailQueryServiceImpl_2", "tmc-cff-business", new Object[0]), predictSettingDTO.getName());
            return CffOperateResultDTO.warn(errorMsg);
        }
        // 重新设置预测项所分析的科目
        tplMainDimMap.replace(CffDimensionEnum.SUBJECT.getNumber(), subjectIds);
        // 自定义维度查询
        Map<Long, List<Long>> tplCustomDimMap = allTemplateDim.stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.CUSTOM)
                .collect(Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, AnalyseTplTemplateDimDTO::getMemberScope));

        // 构建查询参数
        HistoryInOutDetailRepository.HistoryQueryParam historyQueryParam = HistoryInOutDetailRepository.HistoryQueryParam.newInstance()
                .setSystemId(analyseReportQueryDTO.getSystemId())
                .setPredictModelId(analyseReportQueryDTO.getPredictModelId())
                .setBeginDate(lastPeriod.getStartDate())
                .setEndDate(currentLastPeriod.getEndDate())
                .setMainDimMap(tplMainDimMap)
                .setCustomDimMap(tplCustomDimMap);

        // 核心查询逻辑
        List<HistoryDetailData> historyDetailDataList = HistoryInOutDetailRepository.loadHistoryDataByParam(historyQueryParam);
        // 无数据直接返回
        if (EmptyUtil.isEmpty(historyDetailDataList)) {
            // The repository found no rows for the window and scope, so conversion and rate
            // lookups are skipped.
            return CffOperateResultDTO.warn(ResManager.loadKDString("\u62b1\u6b49\uff0c\u65e0\u6cd5\u83b7\u53d6\u6709\u6548\u7684\u5386\u53f2\u8d44\u91d1\u6536\u652f\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u201c\u5386\u53f2\u6536\u652f\u660e\u7ec6\u201d\u4e2d\u7684\u6570\u636e\u8bb0\u5f55\u3002", "HistoryInOutDetailQueryServiceImpl_3", "tmc-cff-business", new Object[0]));
        }
        // Period mapping runs before the currency step, so rows are merged on their final
        // report-period keys rather than on raw dates.
        List<ReportDataDTO> reportDataList = convertToReportData(analyseReportQueryDTO, templateDTO, historyDetailDataList, fundPlanSystem);
        Map<Object, BigDecimal> exchangeRateMap = initRateMap(analyseReportQueryDTO, fundPlanSystem, templateDTO);
        List<ReportDataDTO> reportCurrencyConvertData = reportCurrencyConvert(fundPlanSystem, analyseReportQueryDTO, reportDataList, exchangeRateMap);
        return CffOperateResultDTO.success(reportCurrencyConvertData);
    }


    /**
     * 改造结果集期间
     * @param analyseReportQueryDTO 查询参数
     * @param templateDTO 分析模板
     * @param historyDetailDataList 历史数据结果集
     * @param fundPlanSystem 体系
     * @return 分析报表结果集
     */
    private List<ReportDataDTO> convertToReportData(AnalyseReportQueryDTO analyseReportQueryDTO, AnalyseTplTemplateDTO templateDTO, List<HistoryDetailData> historyDetailDataList, FundPlanSystem fundPlanSystem) {
        // 处理期间
        Long beginPeriodId = analyseReportQueryDTO.getBeginPeriodId();
        // The period map is rebuilt from the system here rather than passed in from the caller.
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getAllDimMemberList(PeriodMember.class);
        Map<Long, PeriodMember> periodMap = periodList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1, k2) -> k1));
        PeriodMember beginMember = periodMap.get(beginPeriodId);
        // Unlike the main method, which only checked the derived window periods, this step needs
        // the begin period itself, because it supplies the period type.
        CffAssertUtil.isNotNull(beginMember, "begin period is null");
        //期间类型
        PeriodType periodType = beginMember.getPeriodType();
        Long periodTypeId = beginMember.getPeriodTypeId();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>(16);
        // Gathers, from every period member, the children that match the begin period's type and
        // type id. For MONTH_WEEK it also adds the YEAR_WEEK children with the same type id. List
        // order decides which period wins when ranges overlap.
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, periodTypeId));
            if ((PeriodType.MONTH_WEEK == periodType)) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodTypeId));
            }
        }
        // 机构维度，用于从结果中去除机构维度信息
        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        // 模板中使用的维度ID
        Set<Long> dimIdSet = templateDTO.getAllTemplateDim().stream().map(AnalyseTplTemplateDimDTO::getDimensionId).collect(Collectors.toSet());

        // Only rows whose date maps to a period end up in this list.
        List<ReportDataDTO> reportDataList = new ArrayList<>(16);
        List<ReportDataDTO> reportDataDTOS = HistoryDetailData.convertReportData(historyDetailDataList);
        for (ReportDataDTO reportDataDTO : reportDataDTOS) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            // At this point the period dimension holds a raw Date, as the cast below shows. Rows
            // without one are dropped.
            Object date = dimensionInfoBean.getMemberByDimensionId(periodDim.getId());
            if (EmptyUtil.isEmpty(date)) {
                continue;
            }
            // This is a linear scan per row, and it takes the first candidate period whose start
            // and end dates contain the row's date.
            PeriodMember periodMember = reportPeriodMemList.stream()
                    .filter(i -> DateRangeUtils.inRange(i.getStartDate(), i.getEndDate(), (Date) date))
                    .findFirst().orElse(null);
            // A date outside every candidate period drops the row instead of failing.
            if (EmptyUtil.isEmpty(periodMember)) {
                continue;
            }
            // The date value is swapped for the matching period id, so rows in the same period get
            // the same period key.
            dimensionInfoBean.replaceValueIfContains(periodDim.getId(), periodMember.getId());
            //去除机构维度
            dimensionInfoBean.removeDimensionInfo(orgDim.getId());
            // The trimmed key is built on a copy and then set on the row, so only template
            // dimensions remain in the key.
            DimensionInfoBean copy = dimensionInfoBean.copy();
            //从复制的DimensionInfoBean中移除不需要的维度信息
            copy.getDimValueMap().forEach((dimId, memberId) ->{
                if (!dimIdSet.contains(dimId)) {
                    copy.removeDimensionInfo(dimId);
                }
            });
            reportDataDTO.setDimensionInfoBean(copy);
            reportDataList.add(reportDataDTO);
        }
        return reportDataList;
    }

    /**
     * Builds the rates used by reportCurrencyConvert, which looks them up by source currency id.
     */
    private Map<Object, BigDecimal> initRateMap(AnalyseReportQueryDTO queryDTO, FundPlanSystem system, AnalyseTplTemplateDTO template) {
        // The message is passed to ExchangeRateHelper together with the currency ids.
        String errorMsg = ResManager.loadKDString("\u6a21\u578b\u89e3\u6790\u9519\u8bef\uff1a%1$s\u627e\u4e0d\u5230\u201c%2$s\u201d\u5151\u201c%3$s\u201d\u6c47\u7387\u3002", "PredictDataQueryGPTAction_4", "tmc-cff-formplugin", new Object[0]);
        List<Long> currencyIds = new ArrayList<>();
        // Explicit prediction currencies from the query take precedence. Otherwise every member of
        // the template's CURRENCY dimensions is used, and an empty template scope gives an empty
        // list.
        if (EmptyUtil.isNoEmpty(queryDTO.getPredictCurrencyId())) {
            currencyIds.addAll(queryDTO.getPredictCurrencyId());
        } else {
            List<Long> defaultCurrencyIds = template.getAllTemplateDim().stream()
                    .filter(i -> i.getDimType() == CffDimensionEnum.CURRENCY)
                    .map(AnalyseTplTemplateDimDTO::getMemberScope)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            currencyIds.addAll(defaultCurrencyIds);
        }
        return ExchangeRateHelper.buildExchangeRateMap(system.getId(), queryDTO.getReportCurrencyId(), currencyIds, queryDTO.getExrateTable(), queryDTO.getExchangeRateDate(), errorMsg);
    }

    /**
     * 折算币种
     *
     * @param system    体系
     * @param queryDTO  查询的实际DTO(公用)
     * @param reportDataList 结果集
     * @param exchangeRateMap 币种汇率
     * @return 结果集
     */
    private List<ReportDataDTO> reportCurrencyConvert(FundPlanSystem system, AnalyseReportQueryDTO queryDTO,
                                                      List<ReportDataDTO> reportDataList, Map<Object, BigDecimal> exchangeRateMap) {
        // Rows are converted into this currency and then filtered on it.
        Long reportCurrencyId = queryDTO.getReportCurrencyId();
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // Rows with equal dimension keys are folded into the first one, and their values are
        // summed through CommonUtils.getValueIfNull. This relies on DimensionInfoBean equality and
        // mutates the kept row.
        Map<DimensionInfoBean, ReportDataDTO> reportDataMap = reportDataList.stream()
                .collect(Collectors.toMap(ReportDataDTO::getDimensionInfoBean,
                        Function.identity(), (existing, newOne) -> {
                            BigDecimal exist = CommonUtils.getValueIfNull(existing.getValue());
                            BigDecimal newValue = CommonUtils.getValueIfNull(newOne.getValue());
                            existing.setValue(exist.add(newValue));
                            return existing;
                        }));
        // The keys are snapshotted and new rows are held aside, so the map is not changed while it
        // is being iterated.
        List<DimensionInfoBean> keysToProcess = new ArrayList<>(reportDataMap.keySet());
        List<ReportDataDTO> newEntries = new ArrayList<>();
        for (DimensionInfoBean dimensionInfoBean : keysToProcess) {
            ReportDataDTO reportDataDTO = reportDataMap.get(dimensionInfoBean);
            Object memberIdObj = dimensionInfoBean.getMemberByDimensionId(currencyDim.getId());
            // Rows without a Long currency member are not converted. They survive only if the
            // final filter matches them.
            if (!(memberIdObj instanceof Long)) {
                continue;
            }
            Long currencyId = (Long) memberIdObj;
            // Rows already in the report currency stay as they are, with their own amount unit.
            if (Objects.equals(reportCurrencyId, currencyId)) {
                continue;
            }
            // The converted row takes a copy of the key with the currency swapped for the report
            // currency; all other dimensions are unchanged.
            DimensionInfoBean convertedDimBean = dimensionInfoBean.copy();
            convertedDimBean.replaceValueIfContains(currencyDim.getId(), reportCurrencyId);
            // A missing rate falls back to 1, so the amount passes through unchanged. With a rate
            // of 7.1, an amount of 100 becomes 710.
            BigDecimal rate = exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
            BigDecimal originalValue = CommonUtils.getValueIfNull(reportDataDTO.getValue());
            BigDecimal convertedValue = originalValue.multiply(rate);
            ReportDataDTO existingConvertedDto = reportDataMap.get(convertedDimBean);
            // When no report-currency row with this key exists, a new row is created. It is added
            // only after the loop.
            if (existingConvertedDto == null) {
                ReportDataDTO newDataDTO = new ReportDataDTO();
                newDataDTO.setSystemId(system.getId());
                newDataDTO.setDimensionInfoBean(convertedDimBean);
                newDataDTO.setAmountUnit(AmountUnitEnum.ONE);
                newDataDTO.setValue(convertedValue);
                newEntries.add(newDataDTO);
            } else {
                // An existing report-currency row with the same other dimensions absorbs the
                // converted amount, and its amount unit is reset to ONE.
                BigDecimal existingValue = CommonUtils.getValueIfNull(existingConvertedDto.getValue());
                BigDecimal newValue = existingValue.add(convertedValue);
                existingConvertedDto.setValue(newValue);
                existingConvertedDto.setSystemId(system.getId());
                existingConvertedDto.setDimensionInfoBean(convertedDimBean);
                existingConvertedDto.setAmountUnit(AmountUnitEnum.ONE);
            }
        }
        // Two source currencies can each create a new row for the same converted key during the
        // loop, because new rows are not put into the map there. The merge sums them here; for
        // example, 700 plus 80 gives one row of 780.
        for (ReportDataDTO newEntry : newEntries) {
            DimensionInfoBean newDimBean = newEntry.getDimensionInfoBean();
            reportDataMap.merge(newDimBean, newEntry, (existing, replacement) -> {
                BigDecimal existingValue = CommonUtils.getValueIfNull(existing.getValue());
                BigDecimal newValue = CommonUtils.getValueIfNull(replacement.getValue());
                existing.setValue(existingValue.add(newValue));
                return existing;
            });
        }
        // Only rows whose key holds the report currency id are returned, so the source-currency
        // rows are dropped from the result.
        return reportDataMap.values().stream()
                .filter(dto -> dto.getDimensionInfoBean().containsMemberId(reportCurrencyId))
                .collect(Collectors.toList());
    }
}
