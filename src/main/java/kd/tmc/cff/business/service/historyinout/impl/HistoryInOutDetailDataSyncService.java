/*
 * Builds cff_history_inout_dtl records for one fund plan system from business bills chosen by its
 * enabled fetch schemes. sync checks the request and stores the system, the schemes and the
 * permitted org ids in fields. For each scheme it queries bill values, turns each bill row into
 * dimension values plus an amount, and merges rows that share a source bill and dimension key.
 * Each bill group then becomes one record. Existing smart-collect records are loaded first and
 * keyed by source bill id; unchanged ones are kept, the rest are deleted and rewritten in one new
 * transaction, and the outcome goes to the fetch log. amtField and periodField are set while each
 * scheme's query is built and read while its rows are converted.
 */
package kd.tmc.cff.business.service.historyinout.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.historyinout.HistoryDetailData;
import kd.tmc.cff.business.dto.match.BillBizInfo;
import kd.tmc.cff.business.dto.match.BillMatchRule;
import kd.tmc.cff.business.dto.match.BizProps;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchRuleBizBillQParam;
import kd.tmc.cff.business.dto.match.MatchRuleDTO;
import kd.tmc.cff.business.dto.match.SubjectMatchRuleInfo;
import kd.tmc.cff.business.dto.match.SubjectMatchRuleMapping;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.helper.DimMemberMappingHelper;
import kd.tmc.cff.business.helper.HistoryInOutDetailHelper;
import kd.tmc.cff.business.provider.BaseDataByNameProvider;
import kd.tmc.cff.business.provider.DimMappingBaseDataProvider;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.HistoryInOutDetailRepository;
import kd.tmc.cff.business.repository.MatchRuleBizBillRepository;
import kd.tmc.cff.business.repository.MatchRuleRepository;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.service.forecast.IForecastDataService;
import kd.tmc.cff.common.enums.BillStatusEnum;
import kd.tmc.cff.common.enums.DetailDimType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.cff.common.enums.MemberType;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.cff.common.utils.DateTimeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Every sync call overwrites the instance fields, so concurrent calls on one instance would see
 * each other's state.
 */
public class HistoryInOutDetailDataSyncService implements IForecastDataService {

    private static final Log logger = LogFactory.getLog(HistoryInOutDetailDataSyncService.class);

    /**
     * Loaded in validateAndLoadParam from the system id. It supplies the dimensions, members,
     * exchange rate table and name used by every later step.
     */
    private FundPlanSystem fundPlanSystem;
    /**
     * Enabled fetch schemes of the system for the requested source bill types. Each one is queried
     * and converted separately in executeSync, and their entity types limit which existing records
     * are loaded for comparison.
     */
    private List<MatchRuleDTO> matchRules;
    /**
     * 可用的资金组织ID
     */
    private List<Long> orgIds;

    /**
     * 金额对应的业务对象属性
     */
    private String amtField;

    /**
     * 期间对应的业务对象属性
     */
    private String periodField;

    /**
     * Any exception from validation or sync ends here, including the KDBizException rethrown after
     * a rolled-back transaction. The fetch log is then failed with the system name and the
     * message, or with a contact-the-administrator text when the message is empty. Validation
     * failures write their own log and return without an exception.
     */
    @Override
    public void sync(SyncForecastDataParam param) {
        try {
            // 参数校验，并且加载一些信息
            boolean paramValidateResult = this.validateAndLoadParam(param);
            // 不满足条件，则记录失败日志结束执行
            if (!paramValidateResult) {
                return;
            }
            this.executeSync(param);
        } catch (Exception e) {
            // 直接拼接异常信息覆盖原有的执行失败的日志信息
            String errorMsg;
            if (EmptyUtil.isNoEmpty(e.getMessage())) {
                // 未知异常，拼接异常信息
                errorMsg = String.format(ResManager.loadKDString("执行体系：%1$s。执行失败，%2$s。", "ForecastDataServiceImpl_6", "tmc-cff-business"),
                        fundPlanSystem.getName(), e.getMessage());
            } else {
                // 未知异常，联系管理员
                errorMsg = String.format(ResManager.loadKDString("执行体系：%1$s。执行失败，请联系系统管理员。",
                        "ForecastDataServiceImpl_4", "tmc-cff-business"), fundPlanSystem.getName());
            }
            FetchDataLogBean.fastFailSaveLog(param.getFetchDataLog(), errorMsg);
            logger.error(e);
        }
    }

    /**
     * Must run before executeSync because it fills fundPlanSystem, matchRules and orgIds. It
     * writes a failure log and returns false in three cases: the system no longer exists, it has
     * no enabled scheme for practical fetching, or no requested org is an enabled member of the
     * system's main org dimension.
     */
    private boolean validateAndLoadParam(SyncForecastDataParam param) {
        FetchDataLogBean fetchDataLog = param.getFetchDataLog();
        this.fundPlanSystem = BodySystemRepository.loadSystem(param.getSystemId());
        if (EmptyUtil.isEmpty(fundPlanSystem)) {
            FetchDataLogBean.fastFailSaveLog(fetchDataLog, String.format(ResManager.loadKDString("执行失败，体系ID=%1$s已被删除，请检查相关配置。",
                    "ForecastDataServiceImpl_5", "tmc-cff-business"), param.getSystemId()));
            return false;
        }

        List<String> sourceBillIds = param.getSourceBillIds();
        // Only schemes of this system with the PRACTICAL fetch purpose and one of the given source
        // bill types are loaded.
        this.matchRules = MatchRuleRepository.loadMatchRules(sourceBillIds, Collections.singletonList(param.getSystemId()), MatchRuleFetchPurposeEnum.PRACTICAL.getCode());
        if (EmptyUtil.isEmpty(matchRules)) {
            FetchDataLogBean.fastFailSaveLog(fetchDataLog, String.format(ResManager.loadKDString("执行体系：%1$s。执行失败，" +
                            "体系下无可用状态的取数方案设置，请检查相关配置。", "ForecastDataServiceImpl_1", "tmc-cff-business"),
                    fundPlanSystem.getName()));
            return false;
        }

        this.orgIds = param.getOrgIds();
        Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        // Enabled org members are compared by source id, the underlying org id, because orgIds
        // holds org ids and not member ids.
        List<Long> predictOrgIdList = orgDimension.getAllDimMemberList().stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getSourceId)
                .collect(Collectors.toList());
        boolean hasPermissionOrg = true;
        if (EmptyUtil.isEmpty(orgIds) || EmptyUtil.isEmpty(predictOrgIdList)) {
            hasPermissionOrg = false;
        } else {
            // retainAll narrows the list in place. For example, requested ids {1,2,3} against
            // enabled members with source ids {2,3,4} leave {2,3}; an empty result means no usable
            // org.
            orgIds.retainAll(new HashSet<>(predictOrgIdList));
            if (EmptyUtil.isEmpty(orgIds)) {
                hasPermissionOrg = false;

            }
        }
        if (!hasPermissionOrg) {
            FetchDataLogBean.fastFailSaveLog(fetchDataLog,
                    String.format(ResManager.loadKDString("执行体系：%1$s。执行失败，无可用资金组织，" +
                            "请检查相关配置。", "ForecastDataServiceImpl_1", "tmc-cff-business"), fundPlanSystem.getName()));
            return false;
        }
        return true;
    }

    /**
     * Works in two phases. All schemes are first converted into records in memory; only then are
     * deletes and saves done in one new transaction, so a database failure rolls back the whole
     * batch. historyRecordMap starts with every existing record in range, and a key is removed
     * only when that bill's record stays as it is, so whatever remains is deleted.
     */
    private void executeSync(SyncForecastDataParam param) {
        FetchDataLogBean fetchDataLog = param.getFetchDataLog();
        //要插入的新记录数据
        List<DynamicObject> historyDetailList = new ArrayList<>();
        //查询存在的记录,剩下的就是要删除的单据
        Map<Long, List<DynamicObject>> historyRecordMap = loadHistoryRecord(param);

        //需要更新的记录
        List<DynamicObject> waiteUpdateList = new ArrayList<>();
        // When set, every bill that already has a record is rewritten, even a record edited by
        // hand.
        boolean coverUpdate = param.isCoverUpdate();

        //遍历取数方案
        for (MatchRuleDTO matchRule : this.matchRules) {
            //获取数据
            List<HistoryDetailData> historyDetailDataList = this.queryHistoryData(param, matchRule);
            // 获取到的原始数据为空，不处理
            if (EmptyUtil.isEmpty(historyDetailDataList)) {
                continue;
            }

            // 执行数据分组
            Map<Long, List<HistoryDetailData>> groupPredictData = this.combineAndGroupData(historyDetailDataList);
            // Groups are keyed by source bill id, so one bill becomes one record whose entries are
            // its merged dimension combinations.
            if (EmptyUtil.isEmpty(groupPredictData)) {
                logger.info("历史收支明细-数据同步-取数方案设置{}数量：0", matchRule.getNumber());
                continue;
            }
            logger.info("历史收支明细-数据同步-取数方案设置{}数量：{}", matchRule.getNumber(), groupPredictData.size());

            for (List<HistoryDetailData> groupData : groupPredictData.values()) {
                // The head fields and the existing-record lookup use the first element; all
                // elements share one source bill id because of the grouping.
                HistoryDetailData historyDetailData = groupData.get(0);
                DynamicObject historyInOutDetail = TmcDataServiceHelper.newDynamicObject("cff_history_inout_dtl");
                //判断是否存在记录
                List<DynamicObject> historyRecordList = historyRecordMap.get(historyDetailData.getSourceBillId());
                boolean hasHistoryRecord = EmptyUtil.isNoEmpty(historyRecordList);
                if (hasHistoryRecord) {
                    DynamicObject historyRecord = historyRecordList.get(0);
                    // For a bill that needs rewriting, the new object reuses billno, creator and
                    // createtime of the first old record. The old rows stay in historyRecordMap,
                    // so they are deleted in the transaction before this object is saved.
                    boolean isNeedCoverUpdate = isNeedCoverUpdate(coverUpdate, groupData, historyRecordList);
                    if (!isNeedCoverUpdate) {
                        //在历史记录中移除已经处理的单据
                        historyRecordMap.remove(historyDetailData.getSourceBillId());
                        continue;
                    }
                    //沿用原记录的单据编号、创建人、创建时间
                    historyInOutDetail.set("billno", historyRecord.getString("billno"));
                    historyInOutDetail.set("creator", historyRecord.get("creator"));
                    historyInOutDetail.set("createtime", historyRecord.get("createtime"));
                    //数据更新
                    waiteUpdateList.add(historyInOutDetail);
                }
                setHeadInfo(historyInOutDetail, matchRule, historyDetailData);
                // The entries must be filled here before setInnerInOutFlag, which runs on the
                // entry collection.
                setEntryInfo(historyInOutDetail, groupData);

                //处理收支属性
                HistoryInOutDetailHelper.setInnerInOutFlag(historyInOutDetail.getDynamicObjectCollection("entry"));

                if (!hasHistoryRecord) {
                    //数据新增
                    historyDetailList.add(historyInOutDetail);
                }
            }

        }
        // The success count covers new and rewritten records; bills skipped as unchanged are not
        // counted.
        fetchDataLog.setSuccessCount(historyDetailList.size()+ waiteUpdateList.size());
        try (TXHandle h = TX.requiresNew()) {
            // The delete must run before both saves. It filters by source bill id, so running it
            // later would also remove the records just written for rewritten bills.
            try {
                //删除查询到的历史收支明细
                deleteHistoryRecords(historyRecordMap);
                // 对数据进行更新
                if (EmptyUtil.isNoEmpty(waiteUpdateList)) {
                    // Rewritten records are written with SaveServiceHelper.save; new ones go
                    // through the form's save operation via TmcOperateServiceHelper.
                    SaveServiceHelper.save(waiteUpdateList.toArray(new DynamicObject[0]));
                }
                if (EmptyUtil.isNoEmpty(historyDetailList)) {
                    TmcOperateServiceHelper.execOperate("save", "cff_history_inout_dtl",
                            historyDetailList.toArray(new DynamicObject[0]), OperateOption.create());
                }
                // 记录成功日志
                FetchDataLogBean.saveLog(fundPlanSystem, fetchDataLog.setExecuteStatus(FetchLogExecStatusEnum.SUCCESS.getValue()));
            } catch (Exception e) {
                // Rolls back the deletes and saves together, then rethrows so sync writes the
                // failure log.
                h.markRollback();
                logger.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * 判断是否执行更新
     */
    private boolean isNeedCoverUpdate(boolean coverUpdate, List<HistoryDetailData> groupData, List<DynamicObject> historyRecordList) {
        // Decides whether a bill's existing record is rewritten. It is rewritten when cover update
        // is requested or when the first old record is not flagged datamodified. A hand-edited
        // record is rewritten only when its source entry ids differ from those of the new group.
        if (coverUpdate) {
            //执行更新标记
            return true;
        }
        //判断是否存在手工修改过
        boolean isUpdate = historyRecordList.get(0).getBoolean("datamodified");
        if (!isUpdate) {
            //不是手工修改的执行更新
            return true;
        }
        //源单单据分录
        Set<Long> recordEntryIdList = new HashSet<>();
        for (DynamicObject record : historyRecordList) {
            // Old entry ids are read from entry.billids of every old row. This is the
            // comma-separated text that setEntryInfo writes, and each part must parse as a long.
            String billStr = record.getString("entry.billids");
            if (EmptyUtil.isNoEmpty(billStr)) {
                String[] billArr = billStr.split(",");
                if (EmptyUtil.isNoEmpty(billArr)) {
                    recordEntryIdList.addAll(Arrays.stream(billArr).map(Long::valueOf).collect(Collectors.toList()));
                }
            }
        }
        Set<Long> oldSourceEntryIdList = groupData.stream().map(HistoryDetailData::getEntryIdList).flatMap(Collection::stream).collect(Collectors.toSet());
        // When both sides have no entry ids, as with head-level schemes, a hand-edited record is
        // kept unchanged.
        if (EmptyUtil.isEmpty(recordEntryIdList) && EmptyUtil.isEmpty(oldSourceEntryIdList)) {
            //都为空的不更新
            return false;
        }
        // Different sizes mean the entries changed; for equal sizes the removal below decides. For
        // example, old {11,12} against new {11,12} leaves nothing and returns false, while new
        // {11,13} leaves {12} and returns true.
        if (recordEntryIdList.size() != oldSourceEntryIdList.size()){
            return true;
        }
        recordEntryIdList.removeAll(oldSourceEntryIdList);
        return EmptyUtil.isNoEmpty(recordEntryIdList);
    }

    /**
     * Loads existing SMART_COLLECT records of this system that match the schemes' entity types,
     * the permitted org members and the requested date range. They are grouped by source bill id
     * so executeSync can look them up per bill.
     */
    private Map<Long, List<DynamicObject>> loadHistoryRecord(SyncForecastDataParam param) {
        List<String> sourceBills = this.matchRules.stream().map(MatchRuleDTO::getEntityType).collect(Collectors.toList());
        // The query filters by org dimension member ids, so the permitted org ids are mapped to
        // the ids of members whose source id is among them.
        List<Long> predictOrgIds = this.fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().filter(r -> this.orgIds.contains(r.getSourceId())).map(DimMember::getId).collect(Collectors.toList());
        HistoryInOutDetailRepository.HistoryQueryParam historyQueryParam = HistoryInOutDetailRepository.HistoryQueryParam.newInstance()
                .setDatasource("SMART_COLLECT")
                .setSourceBill(sourceBills)
                .setSystemId(fundPlanSystem.getId())
                .setBeginDate(param.getBeginDate())
                .setEndDate(param.getEndDate())
                .setPredictOrgIds(predictOrgIds);
        DynamicObjectCollection historyRecord = HistoryInOutDetailRepository.loadHistoryData(historyQueryParam);
        if (EmptyUtil.isNoEmpty(historyRecord)) {
            // One bill may own several rows, so each key maps to a list.
            return historyRecord.stream().collect(Collectors.groupingBy(r -> r.getLong("sourcebillid")));
        }
        return new HashMap<>();
    }

    /**
     * The order matters: building the query parameter sets amtField and periodField, which
     * convertDataList then reads.
     */
    private List<HistoryDetailData> queryHistoryData(SyncForecastDataParam param, MatchRuleDTO matchRule) {
        // 一、构建根据单据查询业务属性值参数
        MatchRuleBizBillQParam matchRuleBizBillQParam = this.buildMatchRuleBizBillQParam(matchRule, param);
        // 二、查询业务单据中业务属性的值
        List<BillBizInfo> billBizInfos = MatchRuleBizBillRepository.queryBillBizInfoS(matchRuleBizBillQParam);
        // 三、处理原始单据里需要的数据，并且返回处理后的数据
        return this.convertDataList(billBizInfos, matchRule);
    }

    /**
     * 构建根据单据查询参数
     */
    private MatchRuleBizBillQParam buildMatchRuleBizBillQParam(MatchRuleDTO matchRule, SyncForecastDataParam param) {
        // Builds one scheme's bill query. It creates the empty maps that dealMainDimension fills
        // and remembers which bill property holds the amount. It also collects every extra field
        // the conversion needs: the amount, detail dimension properties, subject rule condition
        // fields, the entry id field for entry-level schemes, and billno.
        Date beginDate = param.getBeginDate();
        Date endDate = DateTimeUtil.getDateLastTime(param.getEndDate());
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        // 1.1 取数方案
        matchRuleBizBillQParam.setMatchRule(matchRule);
        // 1.2 取数方案所属的执行体系
        matchRuleBizBillQParam.setFundPlanSystem(fundPlanSystem);
        // 1.3 当前业务对象标识
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        // 1.4 取数基础条件
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        // 1.5 业务对象中属性对应属性值
        matchRuleBizBillQParam.setBizPropNameAndVal(new HashMap<>(16));
        // 1.6 业务对象属性及其属性类型
        matchRuleBizBillQParam.setBizPropAndPropType(new HashMap<>(16));
        // 1.7 业务属性及维度成员映射的关联关系
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8, 1));
        // 1.8 业务属性及辅助属性的对应关系
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8, 1));
        // 1.9 业务属性及维度成员映射的可选值集合
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8, 1));
        // 1.10 其他需要查询的字段
        matchRuleBizBillQParam.setOtherQueryPropS(new ArrayList<>());

        // 根据取数方案匹配设置处理查询单据头或分录编码数据时所需的具体参数
        Map<Long, Dimension> dimMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 只处理已设置业务属性的映射
        List<MatchMapping> mappings = matchRule.getMappings().stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toList());
        for (MatchMapping mapping : mappings) {
            Dimension currDim = dimMap.get(mapping.getDimId());
            // Mappings whose dimension does not belong to the system are ignored, as are mappings
            // with no business property (filtered above).
            if (EmptyUtil.isEmpty(currDim)) {
                continue;
            }
            // 1、 计量单位（金额）的处理
            if (currDim.getDimType() == DimensionType.METRIC) {
                // The amount dimension is never filtered on. Its property is only fetched and
                // remembered in amtField for convertDataList.
                amtField = mapping.getBizProp();
                matchRuleBizBillQParam.getOtherQueryPropS().add(amtField);
                continue;
            }
            // 2、 非明细维度的处理
            if (currDim.getDimType() != DimensionType.DETAILDIM) {
                // Main dimensions other than the amount become filter values of the bill query
                // through dealMainDimension.
                this.dealMainDimension(currDim, beginDate, endDate, mapping, matchRuleBizBillQParam);
                continue;
            }
            // 3、 明细维度直接作为查询字段
            matchRuleBizBillQParam.getOtherQueryPropS().add(mapping.getBizProp());
        }
        SubjectMatchRuleInfo subjectMatchRuleInfo = matchRule.getSubjectMatchRuleInfo();
        // When the scheme uses enabled subject match rules, the fields named in each rule's
        // condition are added to the query so their values come back with the bill.
        if (matchRule.isMatchRule() && EmptyUtil.isNoEmpty(matchRule.getSubjectMatchRuleInfo()) && subjectMatchRuleInfo.isEnable()) {
            Set<String> needLoadFields = new HashSet<>();
            List<SubjectMatchRuleMapping> subjectMatchRuleMapping = subjectMatchRuleInfo.getSubjectMatchRuleMapping();
            for (SubjectMatchRuleMapping matchRuleMapping : subjectMatchRuleMapping) {
                BillMatchRule billMatchRule = new BillMatchRule();
                billMatchRule.setEntityType(subjectMatchRuleInfo.getEntityType());
                billMatchRule.setExtraCondition(matchRuleMapping.getCondition());
                HistoryInOutDetailHelper.collectExtraConditionFields(billMatchRule, needLoadFields);
            }
            matchRuleBizBillQParam.getOtherQueryPropS().addAll(needLoadFields);
        }
        // Entry-level schemes also fetch the entry id field named by getMappingEntryNumber;
        // convertDataList turns it into the source entry id list.
        if (!matchRule.isBillHead()) {
            matchRuleBizBillQParam.getOtherQueryPropS().add(matchRule.getMappingEntryNumber());
        }
        // billno is always fetched because convertDataList reads it for the source bill number.
        matchRuleBizBillQParam.getOtherQueryPropS().add("billno");
        return matchRuleBizBillQParam;
    }

    /**
     * 处理非明细维度的数据
     */
    private void dealMainDimension(Dimension currDim, Date beginDate, Date endDate,
                                   MatchMapping mapping, MatchRuleBizBillQParam matchRuleBizBillQParam) {
        // Fills the query maps for one main dimension. For the period dimension, the value list
        // holds the end date and then the begin date when present, and the property is stored in
        // periodField. For the org dimension, it holds the name or number of each permitted org.
        // For any other main dimension, the value list stays empty.
        String bizProp = mapping.getBizProp();
        List<Long> memberScope = new ArrayList<>();
        List<Object> memberObjScope = new ArrayList<>();
        // 1、 计划期间的处理
        if (currDim.getDimType() == DimensionType.PERIOD) {
            memberObjScope = new ArrayList<>(2);
            memberObjScope.add(endDate);
            if (beginDate != null) {
                memberObjScope.add(beginDate);
            }
            periodField = bizProp;
        } else if (currDim.getDimType() == DimensionType.ORG) {
            // 2、 资金组织的处理
            // 可用的预测组织
            Map<Object, DynamicObject> org = TmcDataServiceHelper.loadFromCache("bos_org", new QFilter[]{new QFilter("id", "in", orgIds)});
            // An org mapping matched by name compares org names; any other match type compares org
            // numbers.
            String field = (mapping.getMatchPropType() == MatchPropType.NAME ? "name" : "number");
            memberObjScope = org.values().stream().map(item -> item.get(field)).collect(Collectors.toList());
        }

        matchRuleBizBillQParam.getBizPropNameAndVal().put(bizProp, memberObjScope);
        matchRuleBizBillQParam.getBizPropAndPropType().put(bizProp, mapping.getMatchPropType());
        // The optional values paired with a dimension mapping are passed as memberScope, which
        // this method leaves empty.
        if (Objects.nonNull(mapping.getDimMapping())) {
            matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp, mapping.getDimMapping());
            matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp, memberScope);
        }
        if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
            matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp, mapping.getAssistBizProp());
        }
    }

    /**
     * 处理原始单据里需要的数据，并且返回处理后的数据
     *
     * @param billBizInfos 从业务单据里查到的数据
     */
    private List<HistoryDetailData> convertDataList(List<BillBizInfo> billBizInfos, MatchRuleDTO matchRule) {
        // Turns each bill row into a HistoryDetailData holding an ordered list of dimensions and a
        // parallel list of values; getGroupKey, setHeadInfo and setEntryInfo read both by index. A
        // row is dropped through the labelled continue in these cases: no amount, no period value,
        // no exchange rate, or an unmatched member of a dimension without a fallback.
        List<MatchMapping> mappings = matchRule.getMappings();
        // The maps below are built with Collectors.toMap, which throws on a duplicate key. Each
        // dimension may therefore map to only one business property in a scheme, and each property
        // to one dimension.
        List<Dimension> dimList = fundPlanSystem.getDimList();

        // 维度id和维度 的map
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 维度id和业务属性的map
        Map<Long, String> dimAndPropMap = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));
        // 按名称加载明细维度所需的基础资料
        BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfos, dimMap, mappings);
        // 获取映射主数据的处理器
        List<DimMemberMapping> dimMemberMappingList = mappings.stream()
                .filter(Objects::nonNull)
                .map(MatchMapping::getDimMapping)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The dimension mapping provider covers every mapping of the scheme that has a dimension
        // mapping and is shared by all rows below.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList, false);

        // 获取对手类型的维度并取出对手类型对应的业务属性
        Dimension opTypeDim = dimList.stream().filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst().orElse(null);
        // The counterparty type value is read per row because the base data type of a counterparty
        // name depends on it.
        String opTypeProp = (opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId()));

        // 四、汇率缓存
        Map<String, BigDecimal> exchangeRateMap = new HashMap<>(4);

        // 五、数据加载组装（组装返回结果数据）
        List<HistoryDetailData> historyInOutDetailDataList = new ArrayList<>(billBizInfos.size());
        // exchangeRateMap caches rates per source currency, target currency and date for this
        // scheme's rows, including lookups that found no rate.
        l1:
        for (BillBizInfo billBizInfo : billBizInfos) {
            // 业务属性名与属性值的映射
            List<BizProps> bizProps = billBizInfo.getBizProps();
            // If a property appears twice in a row, the later value replaces the earlier one.
            Map<String, BizProps> bizPropsMap = bizProps.stream().collect(HashMap::new, (m, v) -> {
                BizProps props = m.put(v.getBizProp(), v);
            }, HashMap::putAll);

            // 9.2 加载本方案的值
            // 9.2.3 对手类型（与明细维度有关联）
            Object opTypeVal = (opTypeProp == null || !bizPropsMap.containsKey(opTypeProp) ? null : bizPropsMap.get(opTypeProp).getValue());

            // 9.2.1 匹配计量单位属性（金额）
            Object amtValue = (!bizPropsMap.containsKey(amtField) ? null : bizPropsMap.get(amtField).getValue());
            // 9.2.1.1 防止空指针
            BigDecimal actualAmt = (amtValue != null ? new BigDecimal(amtValue.toString()) : BigDecimal.ZERO);
            // 9.2.1.2 表单中金额为空或者0时不再处理
            if (EmptyUtil.isEmpty(actualAmt)) {
                continue;
            }

            // 9.2.2 匹配计划日期属性（计划期间）
            Object periodValue = (!bizPropsMap.containsKey(periodField) ? null : bizPropsMap.get(periodField).getValue());
            // 9.2.2.1 防止空指针
            Date periodDate = (periodValue != null ? DateUtils.stringToDate(periodValue.toString(), "yyyy-MM-dd") : null);

            // 9.3 其他维度处理
            List<Dimension> dimensionList = new ArrayList<>();
            // periodDate, parsed above as yyyy-MM-dd text, is used only for exchange rates. The
            // period dimension value is read again from the bill inside the loop.
            List<Object> dimensionValList = new ArrayList<>();
            // Each mapping appends at most one dimension and one value, in mapping order. Rows of
            // the same scheme therefore list their values in the same order, which getGroupKey
            // relies on.
            for (MatchMapping matchMapping : mappings) {
                // 业务单据里维度Id对应的属性值
                Long dimDBId = matchMapping.getDimId();
                String bizProp = dimAndPropMap.get(dimDBId);
                Object bizVal = (!bizPropsMap.containsKey(bizProp) ? null : bizPropsMap.get(bizProp).getValue());
                Dimension currDim = dimMap.get(dimDBId);
                if (EmptyUtil.isEmpty(currDim)) {
                    continue;
                }
                // 9.3.1 处理非明细维度数据
                if (currDim.getDimType() != DimensionType.DETAILDIM) {
                    // 9.3.1.1 处理计量单位（已处理）
                    if (currDim.getDimType() == DimensionType.METRIC) {
                        continue;
                    }
                    // 9.3.1.2 处理其他普通维度
                    MatchPropType matchPropType = matchMapping.getMatchPropType();
                    List<DimMember> allDimMemberList = currDim.getAllDimMemberList();


                    // 1、期间维度，日期为空时跳过该单据
                    if (currDim.getDimType() == DimensionType.PERIOD) {
                        // A missing period value drops the whole bill row, because continue l1
                        // moves to the next row.
                        if (bizVal == null) {
                            continue l1;
                        }
                        // The period value is kept as a Date. getGroupKey formats it back to text,
                        // and setHeadInfo writes it as bizdate.
                        Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
                        dimensionValList.add(date);
                        dimensionList.add(currDim);
                        continue;
                    }

                    // 可用范围
                    Set<Long> currMemberScopeSet = allDimMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
                    //获取取数方案维度映射的处理信息
                    MappingInfo matchedMappingInfo = DimMemberMappingHelper.getMappingInfo(matchMapping, billBizInfo, true, currMemberScopeSet, dimMappingBaseDataProvider);

                    // Every member of the dimension counts as in scope, enabled or not. The
                    // mapping helper first maps the bill value to a member through the dimension
                    // mapping; without a match, the member is looked up by number or name below.
                    Optional<DimMember> dimMemberOpt = matchedMappingInfo != null ? allDimMemberList.stream()
                            .filter(member -> Objects.equals(matchedMappingInfo.getMemberId(), member.getId())).findAny()
                            : Optional.empty();

                    // Runs for every main dimension, but it changes the amount only when the
                    // matched member belongs to a currency dimension and differs from the currency
                    // the mapping found.
                    actualAmt = convertCurrencyAmtIfNeed(periodDate, dimMemberOpt.orElse(null), matchedMappingInfo, dimMap, exchangeRateMap, actualAmt);
                    // 取不到汇率时跳过该单据
                    if (actualAmt == null) {
                        continue l1;
                    }

                    // Fallback lookup: compares the raw bill value with member numbers when the
                    // mapping matches by number, otherwise with member names. equals only succeeds
                    // when the bill value has the same type as the number or name.
                    dimMemberOpt = dimMemberOpt.isPresent() ? dimMemberOpt : allDimMemberList.stream().filter(item -> {
                        if (!currMemberScopeSet.contains(item.getId())) {
                            return false;
                        }
                        if (matchPropType == MatchPropType.NUMBER) {
                            return item.getNumber().equals(bizVal);
                        } else {
                            return item.getName().equals(bizVal);
                        }
                    }).findFirst();

                    if (!dimMemberOpt.isPresent()) {
                        // An unmatched custom, company or settlement type dimension takes the
                        // scheme's default member, and subjects go through matchSubject. Any other
                        // unmatched dimension drops the row.
                        if (currDim.getDimType() == DimensionType.CUSTOM ||
                                currDim.getDimType() == DimensionType.COMPANY ||
                                currDim.getDimType() == DimensionType.SETTLEMENT_TYPE) {
                            dimensionValList.add(matchMapping.getDefMember());
                            dimensionList.add(currDim);
                        } else if (currDim.getDimType() == DimensionType.SUBJECTS) {
                            bizProp = null == bizProp ? "" : bizProp;
                            this.matchSubject(matchRule, currDim, bizProp, bizProps, dimensionList, dimensionValList);
                        } else {
                            // 其他维度匹配不到成员时跳过该单据
                            continue l1;
                        }
                    } else {
                        DimMember dimMember = dimMemberOpt.get();
                        if (EmptyUtil.isNoEmpty(dimMember) && EmptyUtil.isNoEmpty(dimMember.getId())) {
                            dimensionValList.add(dimMember.getId());
                            dimensionList.add(currDim);
                        }
                    }
                }
                // 9.3.2 处理明细维度数据
                else {
                    // Detail dimensions are not matched against members. Their raw value is
                    // converted by member type, and only a non-empty result is added.
                    BizProps curBizProps = bizPropsMap.get(bizProp);
                    // 这个地方需要过滤数据
                    Pair<Boolean, Object> transferResult = this.transferDetailDimVal4SmartGel(currDim, curBizProps, opTypeVal, baseDataByNameProvider);
                    if (!transferResult.getLeft()) {
                        continue;
                    }
                    Object finalBizVal = transferResult.getRight();
                    if (EmptyUtil.isNoEmpty(finalBizVal)) {
                        dimensionValList.add(finalBizVal);
                        dimensionList.add(currDim);
                    }
                }
            }
            // 9.4 封装返回数据
            HistoryDetailData HistoryInOutDetailData = new HistoryDetailData();
            // 单据体系
            HistoryInOutDetailData.setSystemId(fundPlanSystem.getId());
            // 10.1、设置维度
            HistoryInOutDetailData.setDimensionList(dimensionList);
            // 10.2、设置维度值
            HistoryInOutDetailData.setDimensionValueList(dimensionValList);
            // 10.3、设置实际金额
            HistoryInOutDetailData.setActualAmt(actualAmt);
            // 是否修改过
            HistoryInOutDetailData.setModified(Boolean.FALSE);

            // billno comes from the extra query field added in buildMatchRuleBizBillQParam.
            billBizInfo.getBizProps().stream().filter(v -> v.getBizProp().equals("billno"))
                    .findFirst().ifPresent(props -> HistoryInOutDetailData.setSourceBillNo((String) props.getValue()));
            HistoryInOutDetailData.setSourceBillId(billBizInfo.getBillId());

            if (!matchRule.isBillHead()) {
                //源单分录ID
                BizProps entryProps = bizPropsMap.get(matchRule.getMappingEntryNumber());
                if (EmptyUtil.isNoEmpty(entryProps) && EmptyUtil.isNoEmpty(entryProps.getValue())) {
                    // For entry-level schemes each row carries its one entry id;
                    // combineAndGroupData later gathers several ids into one list.
                    HistoryInOutDetailData.getEntryIdList().add(Long.parseLong(entryProps.getValue().toString()));
                }
            }
            historyInOutDetailDataList.add(HistoryInOutDetailData);

        }
        return historyInOutDetailDataList;
    }

    /**
     * Collects, per base data entity type, the names found in base-data detail properties across
     * all rows, so BaseDataByNameProvider can resolve them in bulk. Multi-select base data and
     * null values are skipped. Counterparty names are keyed by the counterparty type value of the
     * same row, and a row without that value adds none. Other names are keyed by the detail type's
     * extra value, or by the dimension's base data type when that value is null.
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, List<MatchMapping> mappings) {
        Map<String, Long> propAndDimMap = mappings.stream()
                .filter(v -> EmptyUtil.isNoEmpty(v.getBizProp()))
                .collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));

        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        Map<String, List<String>> entityAndNameListMap = new HashMap<>();
        for (List<BizProps> bizProps : bizPropsList) {
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if (currDim == null) {
                    return false;
                }
                if (currDim.getDimType() != DimensionType.DETAILDIM) {
                    // 非明细维度
                    return false;
                }
                return (MemberType.BASE_DATA == currDim.getMemberType() || MemberType.MUTI_BASE_DATA == currDim.getMemberType());
            }).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(needHandleList)) {
                continue;
            }
            // 单据里的对手类型属性值
            Optional<BizProps> first = needHandleList.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                return currDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
            }).findFirst();
            BizProps opTypeInfo = null;
            if (first.isPresent()) {
                opTypeInfo = first.get();
            }


            // 记录【baseData类型和baseData名称】
            for (BizProps props : needHandleList) {
                Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                if (MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null) {
                    continue;
                }
                DetailDimType detailDimType = currDim.getDetailDimType();
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    if (opTypeInfo != null) {
                        // Example: a row with counterparty type value T and counterparty name N
                        // adds N to the list under key T.
                        entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), o -> new ArrayList<>(16)).add(props.getValue().toString());
                    }
                    continue;
                }
                String entity = (Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType() : detailDimType.getExtVal().toString());
                entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16)).add(props.getValue().toString());
            }
        }
        // 移除空类型及其他类型
        entityAndNameListMap.remove("");
        // Names listed under the keys "" and "other" are removed here, so they are never loaded
        // and resolve to no base data.
        entityAndNameListMap.remove("other");
        return new BaseDataByNameProvider(entityAndNameListMap);
    }

    /**
     * Returns left false when the dimension must not produce a value, which is the plan amount
     * detail type. Otherwise it returns left true with a converted value: dates become Date,
     * amounts become BigDecimal (zero for null), text becomes a string (empty for null), and base
     * data becomes a resolved id. Other member types pass the raw value through.
     */
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(Dimension currDim, BizProps bizProps, Object counterpartyTypeVal, BaseDataByNameProvider baseDataByNameProvider) {
        MemberType memberType = currDim.getMemberType();
        // 计划金额维度不生成明细值
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            return Pair.of(Boolean.FALSE, null);
        }
        Object bizVal = null;
        Long baseDataId = null;
        if (Objects.nonNull(bizProps)) {
            bizVal = bizProps.getValue();
            baseDataId = bizProps.getBaseDataId();
        }
        Object finalBizVal = bizVal;
        if (memberType == MemberType.DATE) {
            finalBizVal = Objects.isNull(bizVal) ? null : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        }
        if (memberType == MemberType.AMOUNT) {
            finalBizVal = (bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO);
        }
        if (memberType == MemberType.TEXT) {
            finalBizVal = (bizVal != null ? bizVal.toString() : "");
        }
        if (memberType == MemberType.BASE_DATA) {

            DetailDimType detailDimType = currDim.getDetailDimType();

            List<DynamicObject> baseDataList;
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER:
                    // These detail types look up base data in the entity held by their extra
                    // value.
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(detailDimType.getExtVal().toString(), bizVal);
                    break;
                case COUNTERPARTY_NAME:
                    // Without a counterparty type value there is nothing to search, so the value
                    // becomes 0L below.
                    baseDataList = Objects.isNull(counterpartyTypeVal) ? Collections.emptyList() :
                            baseDataByNameProvider.getBaseDataListByName(counterpartyTypeVal.toString(), bizVal);
                    break;
                default:
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(currDim.getBaseDataType(), bizVal);
                    break;
            }
            // Example: one base data record with the name gives its id. Three records with that
            // name, where the bill's base data id equals the second one's id, give that id;
            // otherwise the first record's id is used. No record gives 0L.
            if (EmptyUtil.isEmpty(baseDataList)) {
                finalBizVal = 0L;
            } else if (baseDataList.size() == 1) {
                finalBizVal = baseDataList.get(0).getLong("id");
            } else {
                // 同名基础资料有多条时，优先匹配baseDataId，没有对应值则取第一条
                Long finalBaseDataId = baseDataId;
                boolean isSameBaseData = EmptyUtil.isNoEmpty(baseDataId) && baseDataList.stream().map(item -> item.getLong("id")).anyMatch(v -> Objects.equals(v, finalBaseDataId));
                if (isSameBaseData) {
                    finalBizVal = baseDataId;
                } else {
                    finalBizVal = (baseDataList.get(0).getLong("id"));
                }
            }
        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    /**
     * 如果需要，进行金额转换
     *
     * @param matchedDimMember  匹配到的维度（可能为空）
     * @param matchedMappingInfo 匹配到的维度映射信息（可能为空）
     * @return 转换后的金额，取不到汇率时返回null
     */
    private BigDecimal convertCurrencyAmtIfNeed(Date bizDate, DimMember matchedDimMember,
                                                MappingInfo matchedMappingInfo, Map<Long, Dimension> dimMap,
                                                Map<String, BigDecimal> exchangeRateMap, BigDecimal matchedPlanAmt) {
        // Returns the amount unchanged unless there is a date, a mapping info, and a matched
        // member of a known currency dimension. The target currency is the member's source id and
        // the source currency is the mapping's main id; equal currencies need no rate. Otherwise
        // the amount is multiplied by the rate from the system's exchange rate table on the bill
        // date; for example, 100 at rate 7 gives 700. A null result makes the caller drop the row.
        if (bizDate == null || matchedDimMember == null || matchedMappingInfo == null || !dimMap.containsKey(matchedDimMember.getDimensionId())) {
            return matchedPlanAmt;
        }
        if (!dimMap.get(matchedDimMember.getDimensionId()).getDimType().isCurrencyDim()) {
            return matchedPlanAmt;
        }
        Long targetCurrencyId = matchedDimMember.getSourceId();
        Long sourceCurrencyId = matchedMappingInfo.getMainId();
        if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            return matchedPlanAmt;
        }
        // The key joins source and target ids with '#' and appends the day text. For example,
        // source 5 and target 9 give "5#9" followed by the yyyy-MM-dd day.
        String rateKey = sourceCurrencyId + "#" + targetCurrencyId + DateUtils.formatString(bizDate, "yyyy-MM-dd");
        BigDecimal rate;
        if (exchangeRateMap.containsKey(rateKey)) {
            rate = exchangeRateMap.get(rateKey);
            if (rate == null) {
                return null;
            }
        } else {
            rate = BaseDataServiceHelper.getExchangeRate(fundPlanSystem.getExchangeRateId(), sourceCurrencyId, targetCurrencyId, bizDate);
            if (rate == null) {
                // A missing rate is cached as null, so later rows with the same key return null
                // without querying again.
                exchangeRateMap.put(rateKey, null);
                return null;
            }
            exchangeRateMap.put(rateKey, rate);
        }
        matchedPlanAmt = matchedPlanAmt.multiply(rate);
        return matchedPlanAmt;
    }

    /**
     * 匹配会计科目维度的值
     */
    private void matchSubject(MatchRuleDTO matchRule, Dimension currDim, String bizProp, List<BizProps> bizProps, List<Dimension> dimensionList, List<Object> targetDimValList) {
        // Adds the subject dimension and its value. For schemes using match rules, the value is
        // the bill property named bizProp plus "#matchValue". Otherwise, or when that property is
        // absent, it is the default member of this dimension's mapping. The dimension is always
        // added, even when the value stays null.
        Object memberId = null;
        boolean isMatchRule = matchRule.isMatchRule();
        if (isMatchRule) {
            // 获取配置的会计科目取数规则
            Optional<BizProps> bizPropOpt = bizProps.stream().filter(v -> v.getBizProp().equals(bizProp + "#matchValue")).findFirst();
            if (bizPropOpt.isPresent()) {
                memberId = bizPropOpt.get().getValue();
            }
        }
        if (null == memberId) {
            // 取映射中该维度的默认成员
            for (MatchMapping mapping : matchRule.getMappings()) {
                if (!mapping.getDimId().equals(currDim.getId())) {
                    continue;
                }
                memberId = mapping.getDefMember();
                break;
            }
        }
        dimensionList.add(currDim);
        targetDimValList.add(memberId);
    }

    /**
     * 设置单据头的值
     */
    private void setHeadInfo(DynamicObject historyInOutDetail, MatchRuleDTO matchRule, HistoryDetailData historyDetailData) {
        // Sets head fields from the first data of a bill group: system, source bill type, number,
        // id, datasource and audited status. The datasource value is the same one
        // loadHistoryRecord and deleteHistoryRecords filter on. Of the group's dimensions, org
        // sets the org member and, as relateorg, that member's source org id; period sets bizdate;
        // all other dimensions go to the entries.
        historyInOutDetail.set("bodysys", this.fundPlanSystem.getId());
        historyInOutDetail.set("sourcebill", matchRule.getEntityType());
        historyInOutDetail.set("sourcebillno", historyDetailData.getSourceBillNo());
        historyInOutDetail.set("sourcebillid", historyDetailData.getSourceBillId());
        // 是否修改过
        historyInOutDetail.set("datamodified", true);
        historyInOutDetail.set("datamodified", false);

        // 数据来源--智能归集
        historyInOutDetail.set("datasource", "SMART_COLLECT");
        // 状态
        historyInOutDetail.set("billstatus", BillStatusEnum.AUDITED.getCode());

        List<Dimension> dimensionList = historyDetailData.getDimensionList();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            Object memberId = historyDetailData.getDimensionValueList().get(i);
            if (dimension.getDimType() == DimensionType.ORG) {
                // 预测组织
                historyInOutDetail.set("org", memberId);
                // 根据维度成员拿到对应的组织ID
                Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
                // The map of org members by id is rebuilt for each org dimension found; a
                // duplicate id keeps the first member.
                Map<Long, DimMember> orgDimensionMap = orgDimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (o1, o2) -> o1, HashMap::new));
                // The cast needs a Long, which the member id added in convertDataList is.
                DimMember dimMember = orgDimensionMap.get((Long)memberId);
                if (EmptyUtil.isNoEmpty(dimMember)) {
                    historyInOutDetail.set("relateorg", dimMember.getSourceId());
                }
            } else if (dimension.getDimType() == DimensionType.PERIOD) {
                // 收支日期
                historyInOutDetail.set("bizdate", memberId);
            }
        }
    }

    /**
     * 设置单据分录的值
     */
    private void setEntryInfo(DynamicObject historyInOutDetail, List<HistoryDetailData> historyDetailDataList) {
        // Adds one entry per merged data. Each entry stores the amount, the source entry ids
        // joined with commas (which isNeedCoverUpdate later splits), and each dimension value in a
        // field chosen by dimension type. A dimension with no target field is logged and skipped.
        Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(fundPlanSystem.getId());
        DynamicObjectCollection detail = historyInOutDetail.getDynamicObjectCollection("entry");
        Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Map<Long, DimMember> currencyDimensionMap = currencyDimension.getAllDimMemberList()
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity(),
                        (o1, o2) -> o1, HashMap::new));
        for (HistoryDetailData historyDetailData : historyDetailDataList) {
            DynamicObject entryObj = detail.addNew();
            // 实际金额
            entryObj.set("actualamt", historyDetailData.getActualAmt());
            // 源单分录

            List<Long> sourceBillEntryIdList = historyDetailData.getEntryIdList();
            if (EmptyUtil.isNoEmpty(sourceBillEntryIdList)) {
                // Example: entry ids [11,12] are written as "11,12" to both billids and
                // billids_tag.
                String entryIds = sourceBillEntryIdList.stream().map(Object::toString).collect(Collectors.joining(","));
                entryObj.set("billids", entryIds);
                entryObj.set("billids_tag", entryIds);
            }
            for (int i = 0; i < historyDetailData.getDimensionList().size(); i++) {
                Dimension dimension = historyDetailData.getDimensionList().get(i);
                Object memberValue = historyDetailData.getDimensionValueList().get(i);
                if (dimension.getDimType() == DimensionType.CUSTOM) {
                    // 自定义预测维度
                    Integer seq = customDimIdSeqMap.get(dimension.getId());
                    // The dimension's sequence in this system picks the widget field. A custom
                    // dimension without a sequence or field is logged and not stored.
                    String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq);
                    if (EmptyUtil.isEmpty(widgetSign)) {
                        logger.info("历史收支明细-数据同步-同步维度为空，custom dim:{}, source bill:{}", dimension.getNumber(), historyDetailData.getSourceBillNo());
                        continue;
                    }
                    entryObj.set(widgetSign, memberValue);
                } else if (dimension.getDimType() == DimensionType.SUBJECTS) {
                    // 会计科目
                    entryObj.set("subject", memberValue);
                } else if (dimension.getDimType() == DimensionType.SETTLEMENT_TYPE) {
                    // 结算方式
                    entryObj.set("settlement", memberValue);
                } else if (dimension.getDimType() == DimensionType.COMPANY) {
                    // 经营公司
                    entryObj.set("company", memberValue);
                } else if (dimension.getDimType() == DimensionType.CURRENCY) {
                    // 币种维度
                    entryObj.set("currencymember", memberValue);
                    // 根据维度成员拿到对应的币种ID
                    DimMember dimMember = currencyDimensionMap.get((Long) memberValue);
                    // The currency entry keeps both the member id and, through the member's source
                    // id, the currency id; an unknown member leaves currency unset.
                    if (EmptyUtil.isNoEmpty(dimMember)) {
                        entryObj.set("currency", dimMember.getSourceId());
                    }
                } else {
                    // Remaining dimensions are matched to entry fields by dimension number.
                    String prop = ForecastDetailProp.ENTRY_MAPPING_MAP.get(dimension.getNumber());
                    if (EmptyUtil.isEmpty(prop)) {
                        logger.info("历史收支明细-数据同步-同步维度为空，dim:{}, source bill:{}", dimension.getNumber(), historyDetailData.getSourceBillNo());
                        continue;
                    }
                    entryObj.set(prop, memberValue);
                }
            }
        }
    }

    /**
     * 合并相同数据
     */
    private Map<Long, List<HistoryDetailData>> combineAndGroupData(List<HistoryDetailData> predictDataList) {
        // Groups data by source bill id and, within a bill, by the key from getGroupKey. Each key
        // group is reduced to its first element, which is changed in place. Its amount becomes the
        // sum of the group's non-empty amounts, and its entry ids become all ids of the group.
        // Example: two rows of bill 100 with the same key, amounts 30 and 20 and entry ids [1] and
        // [2], become one row with 50 and [1,2].
        Map<Long, Map<String, List<HistoryDetailData>>> combinedGrouping = predictDataList.stream()
                .filter(Objects::nonNull)
                // 根据单据Id分组、根据维度值合并分组
                .collect(Collectors.groupingBy(HistoryDetailData::getSourceBillId, Collectors.groupingBy(this::getGroupKey)));

        // 合并相同维度的数据为一条进行汇总
        Map<Long, List<HistoryDetailData>> groupData = new HashMap<>(combinedGrouping.size());
        for (Map.Entry<Long, Map<String, List<HistoryDetailData>>> entry : combinedGrouping.entrySet()) {
            List<HistoryDetailData> dataList = entry.getValue().values().stream().filter(Objects::nonNull)
                    .filter(listData -> !listData.isEmpty())
                    .map(v -> {
                        HistoryDetailData historyDetailData = v.get(0);
                        BigDecimal totalAmt = v.stream()
                                .map(HistoryDetailData::getActualAmt)
                                .filter(EmptyUtil::isNoEmpty)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        historyDetailData.setActualAmt(totalAmt);
                        List<Long> entryList = v.stream().map(HistoryDetailData::getEntryIdList).flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
                        historyDetailData.setEntryIdList(entryList);
                        return historyDetailData;
                    }).collect(Collectors.toList());
            groupData.put(entry.getKey(), dataList);
        }
        return groupData;
    }

    /**
     * 获取唯一组合键
     */
    private String getGroupKey(HistoryDetailData historyDetailData) {
        // Joins the values with "_" in dimension order. Empty values add an empty part, and period
        // dates are formatted as yyyy-MM-dd, so two dates on the same day give the same key.
        // Example: values 5, a date and 3 give "5_", the day text, "_3".
        List<Dimension> dimensionList = historyDetailData.getDimensionList();
        List<Object> dimensionValueList = historyDetailData.getDimensionValueList();
        StringJoiner sj = new StringJoiner("_");
        for (int i = 0, size = dimensionList.size(); i < size; i++) {
            Dimension dimension = dimensionList.get(i);
            Object value = dimensionValueList.get(i);
            if (EmptyUtil.isEmpty(value)) {
                sj.add("");
                continue;
            }
            if (dimension.getDimType() == DimensionType.PERIOD) {
                value = DateUtils.formatString((Date) value, "yyyy-MM-dd");
            }
            sj.add(value.toString());
        }
        return sj.toString();
    }

    /**
     * Deletes every smart-collect record whose source bill id is still a key: bills whose record
     * is being rewritten and bills that produced no data this time, within the system being
     * synced. Beyond system, the filter uses only source bill id and data source, so it reaches
     * all such rows of those bills, not only the ones loaded by date and org.
     */
    private void deleteHistoryRecords(Map<Long, List<DynamicObject>> historyRecordMap) {
        if (EmptyUtil.isNoEmpty(historyRecordMap)) {
            QFilter qFilter = new QFilter("sourcebillid", "in", historyRecordMap.keySet());
            qFilter.and("datasource", "=", "SMART_COLLECT");
            qFilter.and("bodysys", "=", fundPlanSystem.getId());
            DeleteServiceHelper.delete("cff_history_inout_dtl",qFilter.toArray());
        }
    }


}
