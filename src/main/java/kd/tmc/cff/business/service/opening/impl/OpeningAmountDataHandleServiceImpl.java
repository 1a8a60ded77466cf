/*
 * Turns stock balance records into opening amount rows for a fund plan system and saves them.
 * generateData loads the system, its period, org and model setup, and the opening value rules
 * linked from prediction items. It then reads balance records on the day before each lowest-level
 * period starts. Each rule maps every balance record onto system dimension members, groups the
 * mapped amounts, and evaluates the rule's formula once per group. The resulting rows are chained
 * by end date and upserted into cff_openingamount in one transaction. generateDataByTask repeats
 * this for every enabled system of the matching app types.
 */
package kd.tmc.cff.business.service.opening.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.converter.opening.OpeningAmountConvert;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.OrgMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.match.BillBizInfo;
import kd.tmc.cff.business.dto.match.BillMatchRule;
import kd.tmc.cff.business.dto.match.BizProps;
import kd.tmc.cff.business.dto.match.DimensionMemberMappingParam;
import kd.tmc.cff.business.dto.match.MatchInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchValue;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountGenerateDataDTO;
import kd.tmc.cff.business.dto.opening.OpeningAmountMergeDTO;
import kd.tmc.cff.business.dto.opening.OpeningDimCombinaDTO;
import kd.tmc.cff.business.dto.opening.OpeningExpressDTO;
import kd.tmc.cff.business.dto.opening.OpeningMatchRuleDTO;
import kd.tmc.cff.business.dto.opening.OpeningValueRuleDTO;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.DimensionMemberMappingRepository;
import kd.tmc.cff.business.repository.OpeningValueRuleRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.repository.StockBalanceRepository;
import kd.tmc.cff.business.service.dimmapping.impl.DimensionMemberMappingManager;
import kd.tmc.cff.business.service.opening.OpeningAmountDataHandleService;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.BillStatusEnum;
import kd.tmc.cff.common.enums.CalcFormulaEnum;
import kd.tmc.cff.common.enums.ControlMatchType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.cff.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.cff.common.enums.MatchRuleMatchPropEnum;
import kd.tmc.cff.common.enums.OpeningRuleDataSourceEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no state between calls apart from the logger. Every helper works on values passed in from
 * generateData, so the helpers are only meaningful in the order generateData calls them.
 */
public class OpeningAmountDataHandleServiceImpl implements OpeningAmountDataHandleService {


    /**
     * Shared by all methods for skip notices, range warnings and save failures. None of these
     * logged cases throws except the save failure in generateData.
     */
    private Log logger = LogFactory.getLog(OpeningAmountDataHandleServiceImpl.class);

    /**
     * Sentinel end date for the newest row of each dimension combination, so its validity window
     * stays open until a later balance date arrives.
     */
    private static final Date MAX_BIZDATE = DateUtils.getAppointDay(9999, 12, 31);


    /**
     * Runs the whole pipeline for one system. Missing system, no period members, no models, no
     * linked rules, an empty org range or no balance data each end the call quietly with a log
     * line and no write. The checks run in that order because each later step needs the output of
     * the earlier ones. A null dataDTO or system id is rejected by CffAssertUtil before any query
     * runs.
     */
    @Override
    public void generateData(OpeningAmountGenerateDataDTO dataDTO) {

        // 校验参数非空
        CffAssertUtil.isNotNull(dataDTO, "param is null");
        CffAssertUtil.isNotNull(dataDTO.getSystemId(), "param system id is null");

        // A system id that no longer resolves is treated as nothing to do, not as an error.
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(dataDTO.getSystemId());
        if (fundPlanSystem == null) {
            logger.info("OpeningAmountDataHandleServiceImpl.generateData body system is null, system Id :{}", dataDTO.getSystemId());
            return;
        }

        // 拿到所有期间成员
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Only the period dimension's members decide which balance dates are read, so without them
        // there is nothing to sample.
        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        if (EmptyUtil.isEmpty(allDimMemberList)) {
            logger.info("OpeningAmountDataHandleServiceImpl.generateData period is not init, system Id :{}", dataDTO.getSystemId());
            return;
        }

        // 获取日期区间
        Set<Date> dateSet = getDateRange(dataDTO, allDimMemberList);

        // 查询框架所有预测模型
        List<PredictionModelDTO> predictionModelDTOS = PredictionModelRepository.loadModelBySystemId(dataDTO.getSystemId());
        if (EmptyUtil.isEmpty(predictionModelDTOS)) {
            logger.info("OpeningAmountDataHandleServiceImpl.generateData predictionModel is not init, system Id :{}", dataDTO.getSystemId());
            return;
        }

        // 获取预测明细中关联的期初取值规则ID
        List<Long> ruleIds = predictionModelDTOS.stream().map(PredictionModelDTO::getPredictionItemList)
                .flatMap(Collection::stream)
                .filter(item -> PredictionInputTypeEnum.PERIOD_BEGIN_POSITION == item.getPredictionInputType())
                .map(PredictionModelDTO.PredictionItem::getInputModel)
                .filter(EmptyUtil::isNoEmpty)
                .map(inputModel -> inputModel.split(","))
                .map(idArray -> Arrays.stream(idArray).map(Long::valueOf).collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // 获取所有期初取值规则，并转换为 OpeningValueRuleDTO 对象
        List<OpeningValueRuleDTO> openingValueRuleDTOS = OpeningValueRuleRepository.loadOpeningRuleByIds(ruleIds);
        // ruleIds comes from prediction items of type PERIOD_BEGIN_POSITION, whose input model
        // holds comma separated ids. For example "11,12" gives 11 and 12. Long.valueOf throws
        // NumberFormatException on any piece that is not a whole number, and that aborts the run
        // before any write. Duplicate ids across items are kept in the list passed to the
        // repository.
        if (EmptyUtil.isEmpty(openingValueRuleDTOS)) {
            logger.info("OpeningAmountDataHandleServiceImpl.generateData 期初取值规则未初始化或预测模型未关联期初取值规则，故跳过数据同步, system Id :{}", dataDTO.getSystemId());
            return;
        }
        // Only the first model returned supplies the org, currency and optional dimension scopes
        // used for every rule below.
        PredictionModelDTO predictionModelDTO = predictionModelDTOS.get(0);
        // 组织范围
        Map<Long, List<Long>> orgRange = getOrgRange(fundPlanSystem, openingValueRuleDTOS, predictionModelDTO);
        // The map is keyed by rule id. Each value holds org source ids, not dimension member ids,
        // so balance records can be filtered by their org field.
        if (orgRange.values().stream().allMatch(EmptyUtil::isEmpty)) {
            logger.info("OpeningAmountDataHandleServiceImpl.generateData 期初取值规则+预测模型适用组织范围交集为空，故跳过数据同步, system Id :{}", fundPlanSystem.getId());
            return;
        }

        // The union of every rule's orgs. Balance data is loaded once for all of them, and each
        // rule narrows it again in convertOpeningAmountMerge.
        List<Long> orgList = orgRange.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());

        // 按日期加载组织范围内的存量余额表数据
        Map<Date, List<DynamicObject>> balanceDataMap = loadBalanceDataByDateRange(dateSet, orgList);
        // Empty means no requested date had any balance record for these orgs, because
        // loadBalanceDataByDateRange omits dates with no rows.
        if (EmptyUtil.isEmpty(balanceDataMap)) {
            logger.warn("OpeningAmountDataHandleServiceImpl.generateData 存量余额表数据为空，故停止数据生成.");
            return;
        }
        // 1. 期初余额表记录生成
        List<OpeningAmountDTO> saveList = generateOpeningRecordData(fundPlanSystem, openingValueRuleDTOS, predictionModelDTO, balanceDataMap, orgRange);

        // 2. 根据维度关联组合，排序设置终止日期
        Map<String, List<OpeningAmountDTO>> groupByDimCombination = saveList.stream()
                .collect(Collectors.groupingBy(amount -> String.join("_",
                        CommonUtils.getStringValueOrDefault(amount.getOpeningValueRuleId(), "0"),
                        CommonUtils.getStringValueOrDefault(amount.getOrgId(), "0"),
                        CommonUtils.getStringValueOrDefault(amount.getCurrencyMemId(), "0"),
                        CommonUtils.getStringValueOrDefault(amount.getSubjectId(), "0"),
                        CommonUtils.getStringValueOrDefault(amount.getCustomMember1(), "0"),
                        CommonUtils.getStringValueOrDefault(amount.getCustomMember2(), "0"),
                        CommonUtils.getStringValueOrDefault(amount.getCustomMember3(), "0")
                )))
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey, // Key
                        entry -> entry.getValue().stream()
                                .sorted(Comparator.comparing(OpeningAmountDTO::getBalanceDate)) // 排序
                                .collect(Collectors.toList()) // Value
                ));
        // 3. 数据设置终止日期
        for (Map.Entry<String, List<OpeningAmountDTO>> amountEntry : groupByDimCombination.entrySet()) {
            // The grouping key leaves out the balance date, so each list holds one combination's
            // rows across dates, already sorted by date ascending.
            List<OpeningAmountDTO> value = amountEntry.getValue();
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            // Each row is valid until the next row's balance date. For example, dates D1 < D2 < D3
            // give D1 an end of D2 and D2 an end of D3. Two rows with the same date in a group
            // give the earlier one an end equal to its own start.
            for (int i = 1; i < value.size(); i++) {
                OpeningAmountDTO current = value.get(i);
                OpeningAmountDTO previous = value.get(i - 1);
                // 将当前元素的业务日期作为上一个元素的终止日期
                previous.setEndDate(current.getBalanceDate());
            }
            // 对于最后一个元素，其终止日期为 MAX_BIZDATE
            OpeningAmountDTO amountDTO = value.get(value.size() - 1);
            // The newest row in a group always gets MAX_BIZDATE. A single-row group gets only this
            // assignment.
            amountDTO.setEndDate(MAX_BIZDATE);
        }
        // TX.required joins a surrounding transaction if there is one, so a rollback here also
        // affects the caller's work.
        TXHandle tx = TX.required();
        try {
            // 批量保存
            batchSaveRecord(saveList);
        } catch (Throwable e) {
            // Any failure, including errors, marks the transaction for rollback. It is then
            // rethrown as KDBizException carrying only the message, and the original stack is kept
            // only in the log.
            tx.markRollback();
            logger.error("OpeningAmountDataHandleServiceImpl.generateData save data error, system Id :{}", fundPlanSystem.getId(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Closed in finally, so the transaction ends on success and on failure alike.
            tx.close();
        }
    }

    /**
     * Works out, per rule id, which org source ids the rule covers. It intersects the rule's org
     * members with the model's org scope and keeps only members that are enabled and have a
     * disable date still in the future. Members with no disable date are dropped by that filter.
     * Every rule gets an entry, possibly an empty list.
     */
    public Map<Long, List<Long>> getOrgRange(FundPlanSystem fundPlanSystem,
                                             List<OpeningValueRuleDTO> openingValueRules,
                                             PredictionModelDTO predictionModelDTO) {

        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        // Maps org dimension member id to its source id. Collectors.toMap throws
        // IllegalStateException if two members share an id, and throws a NullPointerException if a
        // kept member has a null source id.
        Map<Long, Long> orgSourceMap = orgDim.getAllDimMemberList().stream()
                .map(i -> (OrgMember) i)
                .filter(i -> i.isEnable() && EmptyUtil.isNoEmpty(i.getDisableDate()) && DateUtils.getCurrentDate().before(i.getDisableDate()))
                .collect(Collectors.toMap(DimMember::getId, DimMember::getSourceId));
        // Used when the model puts no limit on orgs. Membership tests run against source ids here,
        // because getOrgSourceIdList yields source ids.
        Set<Long> enableOrgSourceIdSet = new HashSet<>(orgSourceMap.values());

        // 查询框架组织范围
        Set<Long> orgSet = predictionModelDTO.getMemberScopeByDimNumber(DimensionType.ORG.getNumber());

        // Keyed by rule id. A rule id that repeats in openingValueRules keeps the range from its
        // last occurrence.
        Map<Long, List<Long>> ruleOrgRangeMap = new HashMap<>(8);
        for (OpeningValueRuleDTO openingValueRule : openingValueRules) {
            List<Long> orgMemberIdOpeningList = openingValueRule.getOrgMemberIdList();
            List<Long> orgRange = new ArrayList<>(orgSet.size());
            // With no model org scope the rule alone decides. An empty rule org list means every
            // enabled org. Otherwise it means the rule's source ids that are enabled.
            if (EmptyUtil.isEmpty(orgSet)) {
                if (EmptyUtil.isEmpty(openingValueRule.getOrgMemberIdList())) {
                    orgRange.addAll(enableOrgSourceIdSet);
                } else {
                    List<Long> orgIds = openingValueRule.getOrgSourceIdList().stream()
                            .filter(enableOrgSourceIdSet::contains)
                            .collect(Collectors.toList());
                    orgRange.addAll(orgIds);
                }
                ruleOrgRangeMap.put(openingValueRule.getId(), orgRange);
                continue;
            }
            // The model scope is present but the rule names no orgs, so every scoped member that
            // is enabled is translated to its source id. Scoped members absent from orgSourceMap
            // become null and are filtered out.
            if (EmptyUtil.isEmpty(orgMemberIdOpeningList)) {
                List<Long> orgSourceIds = orgSet.stream()
                        .map(orgSourceMap::get)
                        .filter(EmptyUtil::isNoEmpty)
                        .collect(Collectors.toList());
                orgRange.addAll(orgSourceIds);
                ruleOrgRangeMap.put(openingValueRule.getId(), orgRange);
                continue;
            }
            // Both lists are present, so only members in both and still enabled are kept. For
            // example, rule {A,B} with scope {B,C}, where all are enabled, gives B's source id
            // only.
            for (Long orgMemId : orgMemberIdOpeningList) {
                if (!orgSet.contains(orgMemId)) {
                    continue;
                }
                Long sourceId = orgSourceMap.get(orgMemId);
                if (EmptyUtil.isEmpty(sourceId)) {
                    continue;
                }
                orgRange.add(sourceId);
            }
            ruleOrgRangeMap.put(openingValueRule.getId(), orgRange);
        }
        return ruleOrgRangeMap;
    }


    /**
     * Scheduled entry that runs generateData for every enabled system of the CFF app type, or the
     * FPM and CFF combined type, over the same date window. Null start or end dates are rejected
     * before any query runs.
     */
    @Override
    public void generateDataByTask(Date startDate, Date endDate) {

        CffAssertUtil.isNotNull(startDate, "startDate is null");
        CffAssertUtil.isNotNull(endDate, "endDate id is null");

        Exception firstFailure = null;
        try {
            // The apptypevalue filter compares against the CFF value and the FPM and CFF values
            // joined into one string. A system stored under any other combination is not
            // processed.
            List<Object> bodySystemIds = QueryServiceHelper.queryPrimaryKeys("cff_bodysysmanage",
                    new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("apptypevalue", "in",
                            Arrays.asList(AppTypeEnum.CFF.getValue(), AppTypeEnum.FPM.getValue() + AppTypeEnum.CFF.getValue()))},
                    null, -1);
            if (EmptyUtil.isEmpty(bodySystemIds)) {
                return;
            }
            // Systems run one after another, each in its own generateData call and transaction
            // scope.
            for (Object systemId : bodySystemIds) {
                OpeningAmountGenerateDataDTO generateDataDTO = new OpeningAmountGenerateDataDTO();
                generateDataDTO.setSystemId(Long.valueOf(systemId.toString()));
                generateDataDTO.setStartDate(startDate);
                generateDataDTO.setEndDate(endDate);
                logger.info("execute opening amount record generate, curr:{}", generateDataDTO.toString());
                try {
                    generateData(generateDataDTO);
                } catch (Exception e) {
                    // A failing system is logged and the remaining systems still run. The first
                    // failure is reported to the caller once the loop ends.
                    logger.error("execute opening amount record generate fail, curr:{}", generateDataDTO.toString(), e);
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                }
            }
        } catch (Exception e) {
            // The outer try covers the system query. A failure there is logged and ends the run.
            logger.error("execute opening amount record generate fail", e);
        }
        if (firstFailure != null) {
            throw new KDBizException(firstFailure.getMessage());
        }
    }

    /**
     * 期初余额表初始化
     */
    public List<OpeningAmountDTO> generateOpeningRecordData(FundPlanSystem fundPlanSystem,
                                                            List<OpeningValueRuleDTO> openingValueRuleDTOS,
                                                            PredictionModelDTO predictionModelDTO,
                                                            Map<Date, List<DynamicObject>> balanceDataMap,
                                                            Map<Long, List<Long>> orgRange) {

        // Builds the unsaved opening rows for all rules. Each rule gets its own match rule,
        // dimension mapping pass, grouping and formula evaluation. Results are appended in rule
        // order. Rows from different rules never merge here, because the rule id is part of every
        // later key.
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // 币种维度
        Set<Long> currencyDimScope = predictionModelDTO.getMemberScopeByDimNumber(DimensionType.CURRENCY.getNumber());
        // 选配维度
        Set<Long> optionDimScope = new HashSet<>(16);
        // Scopes from all optional dimensions are pooled into one set of member ids. A match value
        // in any optional dimension's scope is then enough to pass filterMappingResult.
        List<Dimension> optionDimensions = fundPlanSystem.getOptionDimensionByDimType();
        for (Dimension optionDimension : optionDimensions) {
            Set<Long> memberScope = predictionModelDTO.getMemberScopeByDimNumber(optionDimension.getNumber());
            if (EmptyUtil.isNoEmpty(memberScope)) {
                optionDimScope.addAll(memberScope);
            }
        }
        // A single timestamp for the whole run, so every currency conversion in it uses rates for
        // the same moment.
        Date currentDate = new Date();
        List<OpeningAmountDTO> saveList = new ArrayList<>(balanceDataMap.size());
        // 条件转换
        List<Long> dimMappingIds = openingValueRuleDTOS.stream()
                .map(OpeningValueRuleDTO::getMatchRuleList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(OpeningMatchRuleDTO::getDimMemberMapId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Loaded once for all rules instead of once per rule. An id listed by several rules is
        // fetched through the same list.
        List<DimMemberMapping> memberMappings = DimensionMemberMappingRepository.loadDimMemberMapping(dimMappingIds);
        // Duplicate mapping ids keep the first object, so Collectors.toMap does not throw on a
        // repeated id.
        Map<Long, DimMemberMapping> dimMappingMap = memberMappings.stream()
                .collect(Collectors.toMap(DimMemberMapping::getId, Function.identity(), (a, b) -> a));
        // Flattened across dates. Every rule therefore maps every loaded balance record, and the
        // date is recovered later from balanceDataMap.
        List<DynamicObject> balanceDataList = balanceDataMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Each pass rebuilds the match rule, the bizProps and the MatchInfo objects, so one rule's
        // mapping results never leak into the next rule.
        for (OpeningValueRuleDTO openingValueRuleDTO : openingValueRuleDTOS) {
            OpeningRuleDataSourceEnum dataSourceEnum = openingValueRuleDTO.getDataSourceEnum();
            // CUSTOM_VAL rules and rules without expressions produce no rows from balance data, so
            // they are skipped before any mapping work.
            if (dataSourceEnum == OpeningRuleDataSourceEnum.CUSTOM_VAL || EmptyUtil.isEmpty(openingValueRuleDTO.getOpeningExpressList())) {
                continue;
            }
            // 期初取值规则转换为单据匹配规则
            BillMatchRule billMatchRule = convertBillRule(dimMappingMap, openingValueRuleDTO);
            // 业务关键字关键字类型映射关系
            Map<String, MatchPropType> bizPropMap = convertMatchPropTypeMap(billMatchRule);
            // 转换成维度映射对象
            List<DimensionMemberMappingParam> dimParam = convertMappingParams(fundPlanSystem, balanceDataList, openingValueRuleDTO, billMatchRule, bizPropMap);
            // 期初取值规则维度映射
            List<Long> dimIds = openingValueRuleDTO.getMatchRuleList().stream()
                    .filter(i -> EmptyUtil.isNoEmpty(i.getBusinessField()))
                    .map(OpeningMatchRuleDTO::getDimId)
                    .collect(Collectors.toList());
            // Only match rules with a business field take part. The MatchInfo objects placed in
            // dimParam are read back afterwards, so whatever process records on them is what
            // filterMappingResult sees.
            new DimensionMemberMappingManager().process(dimParam, dimIds);

            // 单据映射结果
            Map<Long, MatchInfo> matchResultMapByBillId = filterMappingResult(currencyDimScope, optionDimScope, dimParam);

            // 期初取值规则设置的组合维度的 体系维度ID 与体系维度成员id映射
            List<OpeningAmountMergeDTO> mergeDTOS = convertOpeningAmountMerge(balanceDataMap, subjectDim, currentDate,
                    openingValueRuleDTO, matchResultMapByBillId, orgRange);
            // 公式计算
            List<OpeningAmountDTO> currResList = calculateExpress(predictionModelDTO, openingValueRuleDTO, mergeDTOS);
            // An empty result for a rule adds nothing and is not reported.
            saveList.addAll(currResList);
        }
        return saveList;
    }

    /**
     * Evaluates the rule's formula once per group of merge rows and returns one row per group that
     * matched any condition. The DTOs returned are the same objects as the first matched merge
     * row's amount DTO, now carrying the computed total.
     */
    private List<OpeningAmountDTO> calculateExpress(PredictionModelDTO predictionModelDTO,
                                                    OpeningValueRuleDTO openingValueRuleDTO,
                                                    List<OpeningAmountMergeDTO> mergeDTOS) {

        List<OpeningAmountDTO> resultList = new ArrayList<>(mergeDTOS.size());
        // Define the maximum and minimum values for validation
        BigDecimal max = new BigDecimal("10000000000000");
        // These bounds only produce warnings below. The computed amount is stored unchanged even
        // when it falls outside them.
        BigDecimal min = new BigDecimal("-10000000000000");

        OpeningRuleDataSourceEnum dataSourceEnum = openingValueRuleDTO.getDataSourceEnum();
        List<OpeningExpressDTO> openingExpressList = openingValueRuleDTO.getOpeningExpressList();


        // 聚合参与计算的数据
        Map<Integer, List<OpeningAmountMergeDTO>> mergeAmountMap = mergeDTOS.stream()
                .collect(Collectors.groupingBy(OpeningAmountMergeDTO::hashCode));

        // Groups come from OpeningAmountMergeDTO.hashCode, so rows whose hashCode values agree are
        // summed into one result. Each group's balance list feeds the condition filter below.
        for (Map.Entry<Integer, List<OpeningAmountMergeDTO>> mergeEntry : mergeAmountMap.entrySet()) {
            List<DynamicObject> balanceData = mergeEntry.getValue().stream()
                    .map(OpeningAmountMergeDTO::getBalanceData)
                    .collect(Collectors.toList());
            List<OpeningAmountMergeDTO> filterMergeList = new ArrayList<>(balanceData.size());
            // 存储公式表达式
            StringBuilder expressFormula = new StringBuilder("X0");
            // 存储公式表达式中的变量值
            Map<String, Object> variableMap = new HashMap<>(16);
            // Set 'X0' to 0
            variableMap.put("X0", BigDecimal.ZERO);
            // X0 is fixed at zero and starts the expression, so expression n is bound to variable
            // Xn. For example, two expressions whose formulas give "+" and "-" build "X0+X1-X2".
            // With X1 = 100 and X2 = 30 that evaluates to 70.
            int index = 1;
            for (OpeningExpressDTO expressDTO : openingExpressList) {
                String condition = expressDTO.getConditionJson();
                // Each expression keeps its own condition JSON, deserialized per group. A null
                // condition makes that variable zero, because filterBalanceDataByCondition then
                // returns an empty set.
                CRCondition crCondition = SerializationUtils.fromJsonString(condition, CRCondition.class);
                CalcFormulaEnum calcFormulaEnum = CalcFormulaEnum.getByCode(expressDTO.getCalcFormula());
                String formula = calcFormulaEnum != null ? calcFormulaEnum.getFormula() : "";
                // build like this:
                // X0 + X1 - X2
                String express = "X" + index;
                expressFormula.append(formula).append(express);
                // 根据公式的条件筛选余额表数据
                Set<Long> balanceDataIdSet = filterBalanceDataByCondition(crCondition, balanceData, dataSourceEnum);
                // Rows whose balance record matched this expression's condition. A record that
                // matches several conditions is counted in each variable and added to
                // filterMergeList more than once.
                List<OpeningAmountMergeDTO> conditionFilterData = mergeEntry.getValue().stream()
                        .filter(i -> EmptyUtil.isNoEmpty(i.getBalanceData()) && balanceDataIdSet.contains(i.getBalanceData().getLong("id")))
                        .collect(Collectors.toList());
                // Sums the already currency-converted amounts. With no matching rows the variable
                // is zero rather than missing, so the formula still parses with every Xn defined.
                BigDecimal predictAmount = conditionFilterData.stream()
                        .map(OpeningAmountMergeDTO::getAmountDTO)
                        .map(OpeningAmountDTO::getPredictionAmount)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                variableMap.put(express, predictAmount);
                filterMergeList.addAll(conditionFilterData);
                index++;
            }
            // Groups where no row met any condition produce no output row at all, instead of a
            // zero-amount row.
            if (EmptyUtil.isEmpty(expressFormula) || EmptyUtil.isEmpty(filterMergeList)) {
                continue;
            }
            Expr expr = FormulaEngine.parseFormula(expressFormula.toString());
            Object result;
            try {
                // An arithmetic or formula error sets the result to zero and keeps the run going.
                // Any other failure aborts the whole generation with KDBizException.
                result = FormulaEngine.execExcelFormula(expr, variableMap);
            } catch (ArithmeticException | FormulaException ignored) {
                // For example, a division by zero inside the formula stores a zero amount rather
                // than skipping the group.
                result = BigDecimal.ZERO;
            } catch (Throwable e) {
                throw new KDBizException(e.getMessage());
            }

            // The first matched row supplies the dimension values for the result. Its source bill
            // list is widened to every matched record's bill number, duplicates included.
            OpeningAmountMergeDTO mergeDTO = filterMergeList.get(0);
            OpeningAmountDTO amountDTO = mergeDTO.getAmountDTO();
            List<String> billNos = filterMergeList.stream()
                    .filter(i -> EmptyUtil.isNoEmpty(i.getBalanceData()))
                    .map(i -> i.getBalanceData().getString("billno"))
                    .collect(Collectors.toList());
            amountDTO.setSourceBillNo(billNos);

            // Convert the result to BigDecimal, and use ZERO if result is null
            BigDecimal predictAmount = result == null ? BigDecimal.ZERO : new BigDecimal(result.toString());

            // Check if the result is out of range
            if (NumberUtils.greaterEqualsThan(predictAmount, max)) {
                logger.warn("OpeningAmountDataHandleServiceImpl.generateData 预测额度计算后超过最大值，组织：{}, 币种：{}，计算结果：{}", amountDTO.getOrgId(), amountDTO.getCurrencyMemId(), predictAmount);
            } else if (NumberUtils.lessEqualsThan(predictAmount, min)) {
                logger.warn("OpeningAmountDataHandleServiceImpl.generateData 预测额度计算后少于最小值，组织：{}, 币种：{}，计算结果：{}", amountDTO.getOrgId(), amountDTO.getCurrencyMemId(), predictAmount);
            }
            // Model id, amount and STAGE status are set last, overwriting the single-record amount
            // set in convertOpeningAmountMerge.
            amountDTO.setPredictModelId(Collections.singletonList(predictionModelDTO.getId()));
            amountDTO.setPredictionAmount(predictAmount);
            amountDTO.setBillStatus(BillStatusEnum.STAGE.getCode());
            resultList.add(amountDTO);
        }
        return resultList;
    }

    /**
     * Pairs each mapped balance record with a fresh OpeningAmountDTO that holds the rule's fixed
     * members, the mapped currency, org and custom members, and the converted balance. Records
     * lacking a mapping result, an allowed org, a currency, a report org or any optional match
     * value are dropped.
     */
    private List<OpeningAmountMergeDTO> convertOpeningAmountMerge(Map<Date, List<DynamicObject>> balanceDataMap,
                                                                  Dimension subjectDim,
                                                                  Date currentDate,
                                                                  OpeningValueRuleDTO openingValueRuleDTO,
                                                                  Map<Long, MatchInfo> matchResultMapByBillId,
                                                                  Map<Long, List<Long>> orgRange) {

        // Rate cache local to this rule's pass. Each currency pair is looked up at most once per
        // rule, missing rates included.
        Map<String, BigDecimal> exchangeRateMap = new HashMap<>(4);

        List<OpeningAmountMergeDTO> mergeDTOS = new ArrayList<>(balanceDataMap.size());
        List<OpeningDimCombinaDTO> dimCombinaList = openingValueRuleDTO.getDimCombinaList();
        // The rule's fixed dimension to member pairs. A dimension listed twice keeps its first
        // member.
        Map<Long, Long> openingDimCombinaMap = dimCombinaList.stream()
                .collect(Collectors.toMap(OpeningDimCombinaDTO::getDimensionId, OpeningDimCombinaDTO::getDimensionMemberId
                        , (a, b) -> a));
        // The subject member comes only from the rule's dimension combination. It is null when the
        // rule sets no member for the subject dimension.
        Long subjectMemberId = openingDimCombinaMap.get(subjectDim.getId());

        Set<Long> ruleOrgIdSet = new HashSet<>(16);
        // A rule without an org range entry, or with an empty one, takes no balance records.
        List<Long> orgList = orgRange.get(openingValueRuleDTO.getId());
        if (EmptyUtil.isNoEmpty(orgList)) {
            ruleOrgIdSet.addAll(orgList);
        }

        for (Map.Entry<Date, List<DynamicObject>> balanceDataEntry : balanceDataMap.entrySet()) {
            Date date = balanceDataEntry.getKey();
            List<DynamicObject> balanceDatas = balanceDataEntry.getValue();
            for (DynamicObject balanceData : balanceDatas) {
                // Looked up by balance record id, which filterMappingResult used as its key.
                // Records that failed mapping or scope checks are therefore skipped.
                MatchInfo matchInfo = matchResultMapByBillId.get(balanceData.getLong("id"));
                if (EmptyUtil.isEmpty(matchInfo)) {
                    // 无维度映射结果，跳过
                    continue;
                }
                Object orgObj = balanceData.get("org");
                // A record with no org is always dropped. Otherwise it is dropped when the org is a
                // DynamicObject whose id is outside the rule's org range, so an empty range drops it.
                if (EmptyUtil.isEmpty(orgObj) || (orgObj instanceof DynamicObject
                        && !ruleOrgIdSet.contains(((DynamicObject) orgObj).getLong("id")))) {
                    // 期初取值规则设置的组织范围剔除
                    continue;
                }
                // Both values are needed for the currency member lookup and the org dimension
                // below, so rows without them are not built.
                if (EmptyUtil.isEmpty(matchInfo.getCurrencyId()) || EmptyUtil.isEmpty(matchInfo.getReportOrgId())) {
                    continue;
                }
                OpeningAmountMergeDTO mergeDTO = new OpeningAmountMergeDTO();
                mergeDTO.setRuleId(openingValueRuleDTO.getId());
                mergeDTO.setOrgId(matchInfo.getReportOrgId());
                mergeDTO.setBalanceDate(date);
                mergeDTO.setBalanceData(balanceData);
                // The DimensionInfoBean comes from the merge DTO itself, so the dimension values
                // added below become part of that DTO.
                DimensionInfoBean dimensionInfoBean = mergeDTO.getDimensionInfoBean();
                FundPlanSystem system = matchInfo.getFundPlanSystem();
                Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
                dimensionInfoBean.addDimensionInfo(currencyDim.getId(), matchInfo.getCurrencyId());
                Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
                dimensionInfoBean.addDimensionInfo(orgDim.getId(), matchInfo.getReportOrgId());
                dimensionInfoBean.addDimensionInfo(subjectDim.getId(), subjectMemberId);

                OpeningAmountDTO amountDTO = new OpeningAmountDTO();
                // Fixed members from the rule, minus the subject, fill custom slots 1 to 3 in list
                // order. A fourth or later non-subject dimension is ignored.
                int dimCombinaCustomIndex = 0;
                for (OpeningDimCombinaDTO dimCombinaDTO : dimCombinaList) {
                    if (Objects.equals(subjectDim.getId(), dimCombinaDTO.getDimensionId())) {
                        continue;
                    }
                    if (dimCombinaCustomIndex == 0) {
                        amountDTO.setCustomMember1(dimCombinaDTO.getDimensionMemberId());
                        dimensionInfoBean.addDimensionInfo(dimCombinaDTO.getDimensionId(), dimCombinaDTO.getDimensionMemberId());
                    }
                    if (dimCombinaCustomIndex == 1) {
                        amountDTO.setCustomMember2(dimCombinaDTO.getDimensionMemberId());
                        dimensionInfoBean.addDimensionInfo(dimCombinaDTO.getDimensionId(), dimCombinaDTO.getDimensionMemberId());
                    }
                    if (dimCombinaCustomIndex == 2) {
                        amountDTO.setCustomMember3(dimCombinaDTO.getDimensionMemberId());
                        dimensionInfoBean.addDimensionInfo(dimCombinaDTO.getDimensionId(), dimCombinaDTO.getDimensionMemberId());
                    }
                    dimCombinaCustomIndex++;
                }
                // Any optional dimension with an empty match value drops the whole record. This
                // happens after the fixed members were set, so that work is discarded.
                boolean noneMatch = matchInfo.getOptionalDimMatchValues().stream().noneMatch(i -> EmptyUtil.isEmpty(i.getMatchValue()));
                if (!noneMatch) {
                    continue;
                }
                // Sorted by dimension rel, so a member's position in this list, not its dimension
                // id, picks its custom slot.
                List<MatchValue> sortMatchDim = matchInfo.getOptionalDimMatchValues().stream().filter(o -> EmptyUtil.isNoEmpty(o.getDimension()))
                        .sorted(Comparator.comparing(o -> o.getDimension().getDimensionRel()))
                        .collect(Collectors.toList());
                // A slot already filled by a fixed rule member keeps its value. For example, with
                // custom1 fixed and three sorted match values, the first is skipped, the second
                // fills custom2 and the third fills custom3.
                int customIndex = 0;
                for (MatchValue matchValue : sortMatchDim) {
                    if (EmptyUtil.isEmpty(matchValue.getMatchValue())) {
                        customIndex++;
                        continue;
                    }
                    // Long.valueOf on the match value's text throws NumberFormatException if it is
                    // not a whole number, and that ends the run.
                    if (EmptyUtil.isEmpty(amountDTO.getCustomMember1()) && customIndex == 0) {
                        Long customMemberId1 = Long.valueOf(matchValue.getMatchValue().toString());
                        amountDTO.setCustomMember1(customMemberId1);
                        dimensionInfoBean.addDimensionInfo(matchValue.getDimension().getId(), customMemberId1);
                    }
                    if (EmptyUtil.isEmpty(amountDTO.getCustomMember2()) && customIndex == 1) {
                        Long customMemberId2 = Long.valueOf(matchValue.getMatchValue().toString());
                        amountDTO.setCustomMember2(customMemberId2);
                        dimensionInfoBean.addDimensionInfo(matchValue.getDimension().getId(), customMemberId2);
                    }
                    if (EmptyUtil.isEmpty(amountDTO.getCustomMember3()) && customIndex == 2) {
                        Long customMemberId3 = Long.valueOf(matchValue.getMatchValue().toString());
                        amountDTO.setCustomMember3(customMemberId3);
                        dimensionInfoBean.addDimensionInfo(matchValue.getDimension().getId(), customMemberId3);
                    }
                    customIndex++;
                }

                amountDTO.setCurrencyMemId(matchInfo.getCurrencyId());

                // The currency member id is turned into its source currency id. That source id is
                // then both the stored currency and the target of the conversion below.
                DimMember currencyMem = currencyDim.getDimMemberById(matchInfo.getCurrencyId());
                amountDTO.setCurrencyId(currencyMem.getSourceId());

                amountDTO.setOrgId(matchInfo.getReportOrgId());
                amountDTO.setBalanceDate(date);
                amountDTO.setSubjectId(subjectMemberId);
                amountDTO.setOpeningValueRuleId(openingValueRuleDTO.getId());
                amountDTO.setSourceBillNo(Collections.singletonList(balanceData.getString("billno")));
                // Converts from the currency the mapping reported into the member's source
                // currency, at the run's timestamp. A missing rate gives null, and the result then
                // passes through CommonUtils.getValueIfNull before being stored.
                BigDecimal convertAmt = convertCurrencyAmtIfNeed(system, amountDTO.getCurrencyId(), matchInfo.getCurrencySourceId()
                        , exchangeRateMap, balanceData.getBigDecimal("balance"), currentDate);
                amountDTO.setPredictionAmount(CommonUtils.getValueIfNull(convertAmt));
                mergeDTO.setAmountDTO(amountDTO);
                mergeDTOS.add(mergeDTO);
            }
        }
        return mergeDTOS;
    }

    /**
     * Reduces mapping results to a map from balance record id to MatchInfo. Results without bill
     * info, with a currency outside the model's currency scope, or with no optional match value in
     * the pooled option scope are dropped. An empty scope set means no limit on that check. If two
     * results share a bill id, the first is kept.
     */
    private Map<Long, MatchInfo> filterMappingResult(Set<Long> currencyDimScope,
                                                     Set<Long> optionDimScope,
                                                     List<DimensionMemberMappingParam> dimParam) {

        return dimParam.stream().map(DimensionMemberMappingParam::getBusinessDTO)
                .filter(i -> EmptyUtil.isNoEmpty(i.getBillBizInfo()))
                .filter(i -> EmptyUtil.isEmpty(currencyDimScope) || currencyDimScope.contains(i.getCurrencyId()))
                .filter(i -> EmptyUtil.isEmpty(optionDimScope)
                        || i.getOptionalDimMatchValues().stream()
                        .filter(item -> EmptyUtil.isNoEmpty(item.getMatchValue()))
                        .anyMatch(item -> optionDimScope.contains(Long.valueOf(item.getMatchValue().toString()))))
                .collect(Collectors.toMap(k -> k.getBillBizInfo().getBillId(), Function.identity(), (a, b) -> a));
    }

    /**
     * Builds one mapping request per balance record. Each request carries the record's id, bill
     * number, the data source's entity type and one BizProps entry per business property. The
     * rule, the system and the BillBizInfo are shared by reference between the request and its
     * MatchInfo.
     */
    private List<DimensionMemberMappingParam> convertMappingParams(FundPlanSystem fundPlanSystem,
                                                                   List<DynamicObject> balanceDataList,
                                                                   OpeningValueRuleDTO openingValueRuleDTO,
                                                                   BillMatchRule billMatchRule,
                                                                   Map<String, MatchPropType> bizPropMap) {
        // 将 bizPropMap 中的信息拼装成 bizProps，用于后续维度成员映射规则匹配
        List<DimensionMemberMappingParam> dimParam = new ArrayList<>(balanceDataList.size());
        // Every record of every date gets a request, whether or not its org is in range; org
        // filtering happens only later.
        for (DynamicObject stockBalanceObj : balanceDataList) {
            BillBizInfo billBizInfo = new BillBizInfo();
            billBizInfo.setBillId(stockBalanceObj.getLong("id"));
            billBizInfo.setBillNo(stockBalanceObj.getString("billno"));
            billBizInfo.setEntityType(openingValueRuleDTO.getDataSourceEnum().getEntityType());
            List<BizProps> bizPropsList = new ArrayList<>(bizPropMap.size());
            // A property is read through its referenced object's name or number, for example
            // "org.name" for prop "org" with type NAME. A null type reads neither path.
            bizPropMap.forEach((bizProp, matchPropType) -> {
                BizProps bizProps = new BizProps();
                if (matchPropType == MatchPropType.NAME) {
                    Object o = stockBalanceObj.get(bizProp + ".name");
                    bizProps.setValue(o);
                }
                if (matchPropType == MatchPropType.NUMBER) {
                    Object o = stockBalanceObj.get(bizProp + ".number");
                    bizProps.setValue(o);
                }
                // Missing or empty values become "" so every property is always present in the
                // request.
                if (EmptyUtil.isEmpty(bizProps.getValue())) {
                    bizProps.setValue("");
                }
                bizProps.setBizProp(bizProp);
                bizPropsList.add(bizProps);
            });
            billBizInfo.setBizProps(bizPropsList);
            DimensionMemberMappingParam mappingParam = new DimensionMemberMappingParam();
            // The same BillMatchRule instance is shared by all requests of this rule.
            mappingParam.setBillMatchRule(billMatchRule);
            mappingParam.setBillBizInfo(billBizInfo);
            mappingParam.setFundPlanSystem(fundPlanSystem);
            // 维度映射结果结构体
            MatchInfo matchInfo = new MatchInfo();
            matchInfo.setMatchRule(billMatchRule);
            matchInfo.setFundPlanSystem(fundPlanSystem);
            matchInfo.setBillBizInfo(billBizInfo);
            mappingParam.setBusinessDTO(matchInfo);
            dimParam.add(mappingParam);
        }
        return dimParam;
    }

    /**
     * Collects the business properties the match rule reads, each with how it is compared. Main
     * and assist properties of a mapping share that mapping's type.
     */
    private Map<String, MatchPropType> convertMatchPropTypeMap(BillMatchRule billMatchRule) {
        // 获取有业务关键字的映射，并转成 Map<String, MatchPropType> 格式数据
        List<MatchMapping> mappings = billMatchRule.getMappings();
        // Mappings with no main business property are dropped here, so their assist property is
        // never read either.
        mappings = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toList());
        Map<String, MatchPropType> bizPropMap = new HashMap<>(mappings.size());
        for (MatchMapping mapping : mappings) {
            MatchPropType matchPropType = mapping.getMatchPropType();
            String bizProp = mapping.getBizProp();
            String assistBizProp = mapping.getAssistBizProp();
            if (EmptyUtil.isNoEmpty(bizProp)) {
                bizPropMap.put(bizProp, matchPropType);
            }
            // A property named by several mappings keeps the type of the last one processed.
            if (EmptyUtil.isNoEmpty(assistBizProp)) {
                bizPropMap.put(assistBizProp, matchPropType);
            }
        }
        return bizPropMap;
    }

    /**
     * Issues one repository query per date. Dates with no records get no entry, so the map's keys
     * are exactly the dates that have data.
     */
    private Map<Date, List<DynamicObject>> loadBalanceDataByDateRange(Set<Date> dateSet, List<Long> orgList) {
        Map<Date, List<DynamicObject>> balanceDataMap = new HashMap<>(16);

        for (Date date : dateSet) {
            // The same org list is used for every date. Filtering per rule happens later.
            DynamicObject[] stockBalanceColl = StockBalanceRepository.loadStockBalanceByOrgAndDate(orgList, date);
            if (EmptyUtil.isEmpty(stockBalanceColl)) {
                continue;
            }
            List<DynamicObject> currList = Arrays.stream(stockBalanceColl).collect(Collectors.toList());
            balanceDataMap.put(date, currList);
        }
        return balanceDataMap;
    }

    /**
     * Returns the balance dates to sample. Each is the day before the start of a lowest-level
     * period and falls within the requested window. A null start or end date in dataDTO reaches
     * inDateRange and throws.
     */
    public Set<Date> getDateRange(OpeningAmountGenerateDataDTO dataDTO,
                                  List<PeriodMember> allDimMemberList) {
        Date startDate = dataDTO.getStartDate();
        Date endDate = dataDTO.getEndDate();

        Set<Date> dateSet = new HashSet<>(allDimMemberList.size());
        // 多个期间时，只取最底层的期间数据
        Map<Long, List<PeriodMember>> periodByTypeId = allDimMemberList.stream()
                .collect(Collectors.groupingBy(PeriodMember::getPeriodTypeId));
        // Period types are handled separately, so each type contributes the start dates of its own
        // deepest level. For example, a type with year at level 1 and month at level 2 contributes
        // only the month starts.
        for (Map.Entry<Long, List<PeriodMember>> periodEntry : periodByTypeId.entrySet()) {
            List<PeriodMember> periodList = periodEntry.getValue();
            // 获取最大的 level值
            Integer maxLevel = periodList.stream().max(Comparator.comparing(DimMember::getLevel))
                    .map(DimMember::getLevel).orElse(0);
            // Dates shared by several period types appear once, because the result is a set.
            Set<Date> startDateSet = periodList.stream().filter(i -> i.getLevel() == maxLevel.intValue())
                    // 取期间开始日的前一天
                    .map(i -> DateUtils.getLastDay(i.getStartDate(), 1))
                    .filter(i -> inDateRange(i, startDate, endDate))
                    .collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(startDateSet)) {
                continue;
            }
            dateSet.addAll(startDateSet);
        }
        return dateSet;
    }

    /**
     * Upserts rows by the key of rule, org, currency member, subject, balance date and the three
     * custom members. Unmatched rows are created through the save operation. Matched rows
     * overwrite the first existing record with that key. Later rows that hit the same existing
     * record are logged and dropped.
     */
    @Override
    public void batchSaveRecord(List<OpeningAmountDTO> amountList) {

        List<Long> ruleIds = amountList.stream().map(OpeningAmountDTO::getOpeningValueRuleId)
                .distinct().collect(Collectors.toList());
        List<Date> balanceDate = amountList.stream().map(OpeningAmountDTO::getBalanceDate)
                .distinct().collect(Collectors.toList());
        List<Long> orgIds = amountList.stream().map(OpeningAmountDTO::getOrgId)
                .distinct().collect(Collectors.toList());
        List<Long> currencyMemIds = amountList.stream().map(OpeningAmountDTO::getCurrencyMemId)
                .distinct().collect(Collectors.toList());
        List<Long> subjectIds = amountList.stream().map(OpeningAmountDTO::getSubjectId)
                .distinct().collect(Collectors.toList());

        // These fields cover the key parts and every value the update conversion may write,
        // including the source bill entries.
        String prop = String.join(",",
                "id",
                "billno",
                "openingconfig.id",
                "balancedate",
                "predictionorg.id",
                "currencymem.id",
                "currency.id",
                "predictionsubject.id",
                "predictioncustom1.id",
                "predictioncustom2.id",
                "predictioncustom3.id",
                "amountfield",
                "billstatus",
                "createtime",
                "creator",
                "modifier",
                "modifytime",
                "predictionmodel",
                "periodscope",
                "enddate",
                "sourcebillentry",
                "sourcebillentry.sourcebillno"
        );
        // 期初余额表数据同步（规则ID + 业务日期 + 组织 + 币种 + 科目 + 自定义维度1 + 自定义维度2 + 自定义维度3）不应该有重复的数据
        DynamicObject[] dbDataColl = BusinessDataServiceHelper.load("cff_openingamount", prop,
                new QFilter[]{
                        new QFilter("openingconfig", "in", ruleIds),
                        new QFilter("balancedate", "in", balanceDate),
                        new QFilter("predictionorg", "in", orgIds),
                        new QFilter("currencymem", "in", currencyMemIds),
                        new QFilter("predictionsubject", "in", subjectIds)
                });
        // No data
        if (EmptyUtil.isEmpty(dbDataColl)) {
            // 全部保存
            List<DynamicObject> saveObjs = OpeningAmountConvert.convertDTO(amountList);
            TmcOperateServiceHelper.execOperate("save", "cff_openingamount", saveObjs.toArray(new DynamicObject[0]), OperateOption.create());
            return;
        }

        // The IN filters form a cross product of the batch's values, so extra records may be
        // loaded. Only those whose full key equals a DTO's key are used. Custom members are not
        // filtered in the query but are part of this key.
        Map<String, List<DynamicObject>> groupDataByKey = Arrays.stream(dbDataColl)
                .collect(Collectors.groupingBy(dbRow -> String.join("_",
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("openingconfig.id"), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("predictionorg.id"), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("currencymem.id"), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("predictionsubject.id"), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getDate("balancedate").getTime(), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("predictioncustom1.id"), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("predictioncustom2.id"), "0"),
                        CommonUtils.getStringValueOrDefault(dbRow.getLong("predictioncustom3.id"), "0")
                )));

        // 判断多条相同的数据是否包含同一个ID的数据
        Set<Long> repeatIdSet = new HashSet<>(10);

        // New rows and updated rows are written by different routes below.
        List<DynamicObject> saveList = new ArrayList<>(amountList.size());
        List<DynamicObject> updateList = new ArrayList<>(amountList.size());

        for (OpeningAmountDTO amountDTO : amountList) {
            String groupKey = String.join("_",
                    CommonUtils.getStringValueOrDefault(amountDTO.getOpeningValueRuleId(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getOrgId(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getCurrencyMemId(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getSubjectId(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getBalanceDate().getTime(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getCustomMember1(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getCustomMember2(), "0"),
                    CommonUtils.getStringValueOrDefault(amountDTO.getCustomMember3(), "0")
            );
            // A DTO with a null balance date throws here, because getTime runs before any null
            // default can apply.
            List<DynamicObject> dynamicObjects = groupDataByKey.get(groupKey);
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                logger.info("OpeningAmountDataHandleServiceImpl.generateData 期初余额表数据同步重复，groupKey:{},当前同步数据信息:{}", groupKey, amountDTO);
                saveList.addAll(OpeningAmountConvert.convertDTO(Collections.singletonList(amountDTO)));
                continue;
            }
            // 数据库存在记录，执行更新操作,如果查询出多条，则取第一条
            DynamicObject dbData = dynamicObjects.get(0);
            // When several DTOs share a key, only the first updates the record. For example, two
            // DTOs hitting record 5 give one update, and the second DTO is logged and not saved.
            if (repeatIdSet.add(dbData.getLong("id"))) {
                updateList.add(OpeningAmountConvert.convertDTO(dbData, amountDTO));
                continue;
            }
            logger.warn("OpeningAmountDataHandleServiceImpl.generateData 期初余额表数据同步重复，db已存在ID：{}，当前同步数据信息:{}", dbData.getLong("id"), amountDTO);
        }
        if (EmptyUtil.isNoEmpty(saveList)) {
            // New rows go through the save operation, so its operation handling applies.
            TmcOperateServiceHelper.execOperate("save", "cff_openingamount", saveList.toArray(new DynamicObject[0]), OperateOption.create());
        }
        if (EmptyUtil.isNoEmpty(updateList)) {
            // Updated rows are written directly with SaveServiceHelper, not through the save
            // operation used for new rows.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns the ids of the records that satisfy the condition, evaluated against the data
     * source's entity. Callers compare these ids with balanceData.getLong("id").
     */
    public Set<Long> filterBalanceDataByCondition(CRCondition condition, List<DynamicObject> dynamicObjectList,
                                                  OpeningRuleDataSourceEnum dataSourceEnum) {

        // An empty condition matches nothing, so an expression without a condition adds zero.
        if (EmptyUtil.isEmpty(condition)) {
            return new HashSet<>(0);
        }
        ConditionFactory conditionFactory = getConditionFactory(condition, dataSourceEnum);
        List<String> allFields = conditionFactory.getAllFields(condition);

        // Each record is flattened to just the fields the condition uses before it is tested.
        return dynamicObjectList.stream()
                .filter(i -> {
                    DynamicObject obj = conditionFactory.convertToPlainObject(i, allFields);
                    return conditionFactory.isMatchCondition(obj);
                })
                .map(i -> i.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Builds a condition evaluator for the data source's entity type.
     */
    public ConditionFactory getConditionFactory(CRCondition condition, OpeningRuleDataSourceEnum dataSourceEnum) {

        ConditionFactory conditionFactory = new ConditionFactory();
        // With either argument null the factory is returned uninitialized, without calling init.
        if (condition == null || dataSourceEnum == null) {
            return conditionFactory;
        }

        conditionFactory.init(condition, dataSourceEnum.getEntityType());
        return conditionFactory;
    }

    /**
     * Wraps the rule's match rows into a BillMatchRule for the mapping manager, using the rule's
     * system id and data source entity type.
     */
    private BillMatchRule convertBillRule(Map<Long, DimMemberMapping> dimMappingMap, OpeningValueRuleDTO openingValueRuleDTO) {

        Long systemId = openingValueRuleDTO.getSystemId();
        BillMatchRule billMatchRule = new BillMatchRule();
        billMatchRule.setSystemId(systemId);
        billMatchRule.setEntityType(openingValueRuleDTO.getDataSourceEnum().getEntityType());
        List<MatchMapping> matchMappings = convertMatchMapping(dimMappingMap, openingValueRuleDTO);
        billMatchRule.setMappings(matchMappings);
        // An empty mapping entry number and the enabled flag are fixed here, not taken from the
        // opening rule.
        billMatchRule.setMappingEntryNumber("");
        billMatchRule.setEnable(true);
        return billMatchRule;
    }

    /**
     * Translates each opening match row one to one into a MatchMapping, keeping the list order.
     */
    private List<MatchMapping> convertMatchMapping(Map<Long, DimMemberMapping> dimMappingMap, OpeningValueRuleDTO openingValueRuleDTO) {

        List<OpeningMatchRuleDTO> matchRuleList = openingValueRuleDTO.getMatchRuleList();
        List<MatchMapping> matchMappings = new ArrayList<>(matchRuleList.size());
        for (OpeningMatchRuleDTO matchRuleDTO : matchRuleList) {
            MatchMapping mapping = new MatchMapping();
            mapping.setDimId(matchRuleDTO.getDimId());
            mapping.setBizProp(matchRuleDTO.getBusinessField());
            mapping.setAssistBizProp(matchRuleDTO.getSecondBusinessField());
            // 匹配方式
            ControlMatchType matchType = null;
            // Only EQUALS and CONTAINS map to a match type. Any other code leaves the type null.
            MatchRuleMapRelationEnum relationEnum = MatchRuleMapRelationEnum.getEnumByCode(matchRuleDTO.getMapRelation());
            if (relationEnum == MatchRuleMapRelationEnum.EQUALS) {
                matchType = ControlMatchType.EQUALS;
            } else if (relationEnum == MatchRuleMapRelationEnum.CONTAINS) {
                matchType = ControlMatchType.CONTAIN;
            }
            mapping.setMatchType(matchType);
            // A mapping id with no loaded mapping, or a null id, leaves the dimension mapping
            // null.
            mapping.setDimMapping(dimMappingMap.get(matchRuleDTO.getDimMemberMapId()));
            mapping.setSkipNullVal(false);
            // 匹配属性
            MatchPropType matchPropType = null;
            // Only NAME and NUMBER map to a property type. Anything else stays null, and
            // convertMappingParams then reads "" for that property.
            MatchRuleMatchPropEnum matchPropEnum = MatchRuleMatchPropEnum.getEnumByCode(matchRuleDTO.getMatchProp());
            if (matchPropEnum == MatchRuleMatchPropEnum.NAME) {
                matchPropType = MatchPropType.NAME;
            } else if (matchPropEnum == MatchRuleMatchPropEnum.NUMBER) {
                matchPropType = MatchPropType.NUMBER;
            }
            mapping.setMatchPropType(matchPropType);
            matchMappings.add(mapping);
        }
        return matchMappings;
    }

    /**
     * Inclusive on both ends. A date equal to the end is accepted because it is not after it, and
     * a date equal to the start is accepted by the exact time check.
     */
    private boolean inDateRange(Date currDate, Date startDate, Date endDate) {
        if (currDate.after(endDate)) {
            return false;
        }
        // Equality is by millisecond time, so a date on the start day but with a different time of
        // day only passes if it is later.
        return currDate.getTime() == startDate.getTime() || currDate.after(startDate);
    }


    /**
     * Converts an amount from one currency into another with the system's exchange rate table. It
     * returns the amount unchanged when either id is null or both ids are the same, and returns
     * null when no rate exists.
     */
    private BigDecimal convertCurrencyAmtIfNeed(FundPlanSystem system, Long targetCurrencyId, Long sourceCurrencyId,
                                                Map<String, BigDecimal> exchangeRateMap, BigDecimal matchedPlanAmt, Date exchangeRateDate) {
        // 币种缺失或币种相同时，金额不变
        if (targetCurrencyId == null || sourceCurrencyId == null) {
            return matchedPlanAmt;

        } else if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            return matchedPlanAmt;
        }
        // Keys are directional, so converting from currency 1 to 2 and from 2 to 1 are cached
        // separately, as "1#2" and "2#1".
        String rateKey = sourceCurrencyId + "#" + targetCurrencyId;
        BigDecimal rate;
        // A cached null means the rate was already found missing, so this call returns null
        // without querying again.
        if (exchangeRateMap.containsKey(rateKey)) {
            rate = exchangeRateMap.get(rateKey);
            if (rate == null) {
                return null;
            }
        } else {
            // The rate table comes from the system, and the date is the run's timestamp, not the
            // balance date.
            Long exchangeRateId = system.getExchangeRateId();
            rate = BaseDataServiceHelper.getExchangeRate(exchangeRateId, sourceCurrencyId, targetCurrencyId, exchangeRateDate);
            if (rate == null) {
                // 标记,防止多次查询
                exchangeRateMap.put(rateKey, null);
                return null;
            } else {
                exchangeRateMap.put(rateKey, rate);
            }
        }
        // For example, a balance of 100 at a rate of 7.1 becomes 710.0. BigDecimal.multiply keeps
        // the combined scale, and no rounding is applied.
        matchedPlanAmt = matchedPlanAmt.multiply(rate);

        return matchedPlanAmt;
    }

}
