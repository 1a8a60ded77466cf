/*
 * Rebuilds the stored forecast details of one fund plan system from business bills, one prediction
 * model at a time. sync checks that the system, its match rules, usable models and requested
 * subjects all exist, then runs fillPredictionData for every model inside one transaction and
 * records the result on the fetch log. For each model, old details are deleted first; then
 * queryPredictData, convertPredictDataList, buildPredictData and createPredictData turn each match
 * rule's bills into PredictData rows. Those rows are grouped by their head dimension values into
 * cff_forecast_detail objects and saved in batches. Existing database rows that survived the
 * deletion are reused or skipped by getReportDataByDimInfo, which removes each match from a shared
 * list.
 */
package kd.tmc.cff.business.service.forecast.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cff.business.dto.DimMemberMapping;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.match.BillBizInfo;
import kd.tmc.cff.business.dto.match.BizProps;
import kd.tmc.cff.business.dto.match.MappingInfo;
import kd.tmc.cff.business.dto.match.MatchMapping;
import kd.tmc.cff.business.dto.match.MatchRuleBizBillQParam;
import kd.tmc.cff.business.dto.match.MatchRuleDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.helper.DimMemberMappingHelper;
import kd.tmc.cff.business.provider.BaseDataByNameProvider;
import kd.tmc.cff.business.provider.DimMappingBaseDataProvider;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.business.repository.MatchRuleBizBillRepository;
import kd.tmc.cff.business.repository.MatchRuleRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.service.forecast.IForecastDataService;
import kd.tmc.cff.common.enums.DetailDimType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.MatchPropType;
import kd.tmc.cff.common.enums.MemberType;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.cff.common.utils.DateTimeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>预测明细-数据同步实现类
 */
public class ForecastDataServiceImpl implements IForecastDataService {

    private static final Log LOGGER = LogFactory.getLog(ForecastDataServiceImpl.class);
    /**
     * Dimension types whose values go on the header of a forecast detail and make up the grouping
     * key in getGroupKey; values of every other type go onto entry rows, and newForecastObject
     * skips these types when filling entries.
     */
    private static final Set<DimensionType> HEAD_DIMENSION_TYPE_LIST = new HashSet<>(
            Arrays.asList(DimensionType.CURRENCY, DimensionType.SUBJECTS, DimensionType.ORG, DimensionType.PERIOD));

    /**
     * Validation failures write a failure log and return before any transaction opens, so nothing
     * is deleted for a misconfigured system. Exceptions from the per-model work are caught, logged
     * and turned into a failure log rather than rethrown, so callers always see a normal return.
     */
    @Override
    public void sync(SyncForecastDataParam param) {
        LOGGER.info("预测明细-数据同步");
        // The same log bean is updated by fillPredictionData (success count) and by every exit
        // path here (status and message), so it always ends in either a failure entry or a success
        // entry.
        FetchDataLogBean fetchDataLog = param.getFetchDataLog();

        // 加载资金计划体系信息
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(param.getSystemId());
        // A missing system is reported with the requested system id, because there is no name to
        // show.
        if (EmptyUtil.isEmpty(fundPlanSystem)) {
            FetchDataLogBean.fastFailSaveLog(fetchDataLog,
                    String.format(ResManager.loadKDString("执行失败，体系ID=%1$s已被删除，请检查相关配置。",
                            "ForecastDataServiceImpl_5", "tmc-cff-business",
                            new Object[0]), param.getSystemId()));
            return;
        }

        // 加载所有取数方案
        List<MatchRuleDTO> matchRules = MatchRuleRepository
                .loadForecastMatchRules(Collections.singletonList(param.getSystemId()));
        // Only match rules loaded for this one system id are used; every rule is applied to every
        // model later, so an empty list means no bill could ever be fetched.
        if (EmptyUtil.isEmpty(matchRules)) {
            FetchDataLogBean.fastFailSaveLog(fetchDataLog,
                    String.format(ResManager.loadKDString(
                                    "执行体系：%1$s。执行失败，体系下无可用状态的取数方案设置，请检查相关配置。", "ForecastDataServiceImpl_1",
                                    "tmc-cff-business", new Object[0]),
                            fundPlanSystem.getName()));
            return;
        }

        // 加载所有参与引用的预测模型
        List<PredictionModelDTO> predictionModelDTOS = PredictionModelRepository.loadModels(param.getPredictionModels());
        // 预测模型按照预测项目进行过滤，去除未选预测项目的情况
        List<PredictionModelDTO> queryModels = predictionModelDTOS.stream()
                .filter(predictionModelDTO1 -> predictionModelDTO1.getPredictionItemList().size() > 0)
                .collect(Collectors.toList());
        // Models with no prediction items are dropped before this check. For example, two
        // requested models where one has zero items leave one model to process; if both have zero,
        // the run fails here.
        if (EmptyUtil.isEmpty(queryModels)) {
            FetchDataLogBean.fastFailSaveLog(fetchDataLog,
                    String.format(ResManager.loadKDString(
                                    "执行体系：%1$s。执行失败，体系下无可用状态的预测模型，请检查相关配置。", "ForecastDataServiceImpl_2",
                                    "tmc-cff-business", new Object[0]),
                            fundPlanSystem.getName()));
            return;
        }

        // 预测项目不可为空
        if (EmptyUtil.isEmpty(param.getSubjects())) {
            // The requested subjects bound every model's subject scope in fillPredictionData, so
            // an empty set would make every model a no-op; it is rejected instead.
            FetchDataLogBean.fastFailSaveLog(fetchDataLog,
                    String.format(ResManager.loadKDString(
                                    "执行体系：%1$s。执行失败，体系下无可用状态的预测项目，请检查相关配置。", "ForecastDataServiceImpl_3",
                                    "tmc-cff-business", new Object[0]),
                            fundPlanSystem.getName()));
            return;
        }

        // All models share this one transaction, so the deletions in deleteHistoryRecords and
        // every saved batch commit together, or are undone together when markRollback is called.
        try (TXHandle h = TX.required()) {
            try {
                // 处理每个模型
                for (PredictionModelDTO predictionModelDTO : queryModels) {
                    fillPredictionData(param, predictionModelDTO, fundPlanSystem, matchRules, fetchDataLog);
                }
                fetchDataLog.setExecuteStatus(FetchLogExecStatusEnum.SUCCESS.getValue());
                FetchDataLogBean.saveLog(fundPlanSystem, fetchDataLog);
            } catch (Exception e) {
                // Marking rollback undoes the history deletions as well as the batches already
                // saved by earlier models and rules.
                h.markRollback();
                // An exception without a message gets a generic text; otherwise its message is
                // embedded after the system name in the failure text. The log is written in its
                // own transaction, so the rollback above does not undo it.
                try (TXHandle logTx = TX.requiresNew()) {
                    if (EmptyUtil.isEmpty(e.getMessage())) {
                        FetchDataLogBean.fastFailSaveLog(fetchDataLog,
                                String.format(ResManager.loadKDString(
                                                "执行体系：%1$s。执行失败，请联系系统管理员。", "ForecastDataServiceImpl_4",
                                                "tmc-cff-business", new Object[0]),
                                        fundPlanSystem.getName()));
                    } else {
                        String errorMsg = String.format(ResManager.loadKDString("执行体系：%1$s。执行失败，%2$s。"
                                , "ForecastDataServiceImpl_6", "tmc-cff-business", new Object[0]),
                                fundPlanSystem.getName(),
                                e.getMessage());
                        FetchDataLogBean.fastFailSaveLog(fetchDataLog, errorMsg);
                    }
                }
                LOGGER.error(e);
            }
        }
    }

    /**
     * 填充预测数据
     *
     * @param param            接口参数
     * @param predictionModelDTO   预测模型
     * @param fundPlanSystem   预设体系
     * @param matchRuleDTOList 单据映射规则
     * @param fetchDataLog     取数日志
     */
    private void fillPredictionData(SyncForecastDataParam param, PredictionModelDTO predictionModelDTO,
                                    FundPlanSystem fundPlanSystem, List<MatchRuleDTO> matchRuleDTOList, FetchDataLogBean fetchDataLog) {
        // 本次模型所支持的预测项目范围
        Set<Long> subjectQueryScope = predictionModelDTO.getPredictionItemList().stream()
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toSet());

        // 匹配此次执行的预测项目
        subjectQueryScope.retainAll(param.getSubjects());
        // The model's subject ids are intersected with the requested subjects; with no overlap the
        // method returns before deleteHistoryRecords, so that model's stored details are left
        // untouched.
        if (EmptyUtil.isEmpty(subjectQueryScope)) {
            return;
        }

        // 清理已有的记录
        deleteHistoryRecords(param, predictionModelDTO, subjectQueryScope);

        // 通过取数方案对应的单据类型，提取所有包含预测项的单据数据
        int successCount = 0;
        // This buffer is shared by all match rules of the model; it is flushed whenever it reaches
        // the batch size and once more after the loop, so objects from different rules can be
        // saved in the same batch.
        List<DynamicObject> forecastList = new ArrayList<>();
        for (MatchRuleDTO matchRule : matchRuleDTOList) {
            // 查询此次取数方案取到的数据
            List<PredictData> predictDataList = queryPredictData(fundPlanSystem, param, matchRule, predictionModelDTO,
                    subjectQueryScope);
            // A rule that yields no rows adds nothing, but the history for the model was already
            // deleted above.
            if (EmptyUtil.isEmpty(predictDataList)) {
                continue;
            }
            // Rows are grouped by getGroupKey: two rows with the same currency, subject,
            // organization and period values share a key and become one header with two entry
            // rows, while a different subject value starts a new header.
            LOGGER.info("预测明细-数据同步-取数方案设置{}数量：{}", matchRule.getNumber(), predictDataList.size());

            // 根据表头维度进行分组，相同分组只创建一条预测明细
            Map<String, List<PredictData>> groupPredictData = predictDataList.stream()
                    .collect(Collectors.groupingBy(this::getGroupKey));
            LOGGER.info("预测明细-数据同步-取数方案设置{},分组后数量：{}", matchRule.getNumber(), groupPredictData.size());

            // 自定义维度id和序号的映射
            Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(fundPlanSystem.getId());

            // 预测明细生成
            Dimension subjectDim = fundPlanSystem.getDimList().stream().filter(d -> d.getDimType().isSubjectDim())
                    .findFirst().get();
            // The subject dimension is taken with Optional.get, so a system without a subject
            // dimension raises an exception, which sync turns into a failure log. Its members are
            // indexed by id so newForecastObject can read the cash-flow attribute and flow
            // direction of each subject.
            Map<Long, AccountMember> accountMemberMap = subjectDim.getAllDimMemberList().stream()
                    .map(AccountMember.class::cast)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity()));

            // Caps how many forecast objects are held before a save.
            int batchSize = 5000;
            // Each group becomes at most one forecast object; groups whose total plan reference
            // amount is judged empty return null and are not added.
            for (Map.Entry<String, List<PredictData>> entry : groupPredictData.entrySet()) {
                DynamicObject forecastObject = newForecastObject(predictionModelDTO, fundPlanSystem, matchRule,
                        customDimIdSeqMap, accountMemberMap,
                        entry.getValue());
                if (forecastObject != null) {
                    forecastList.add(forecastObject);
                }

                // The size check runs after every add, so a batch holds exactly 5000 objects when
                // it is saved; for example, 12003 objects are saved as 5000, 5000 and then 2003 by
                // the final flush.
                if (forecastList.size() >= batchSize) {
                    successCount = execSaveForecastObject(successCount, forecastList);
                }
            }
        }
        // The final flush saves whatever is left after all rules, including an under-sized last
        // batch, and the model's running total is added to the log's success count.
        successCount = execSaveForecastObject(successCount, forecastList);
        fetchDataLog.setSuccessCount(fetchDataLog.getSuccessCount() + successCount);
    }

    /**
     * Saves the buffered objects with the non-throwing save operation and returns the running
     * total. Successful primary keys are added only when the whole result reports success; for
     * example, 40 prior successes plus a successful batch of 60 returns 100. A failed batch throws,
     * so sync rolls back the transaction and records a failure.
     */
    private int execSaveForecastObject(int successCount, List<DynamicObject> forecastList) {
        if (forecastList.isEmpty()) {
            return successCount;
        }

        // 预测明细保存
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("save",
                "cff_forecast_detail",
                forecastList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operationResult.isSuccess()) {
            throw new IllegalStateException(operationResult.getMessage());
        }
        successCount += operationResult.getSuccessPkIds().size();
        forecastList.clear();
        return successCount;
    }

    /**
     * 创建一个新的预测明细
     *
     * @param predictionModelDTO     预测模型
     * @param fundPlanSystem     预设体系
     * @param matchRule          取数方案
     * @param customDimIdSeqMap  自定义维度序号和dim id的map
     * @param accountMemberMap   会计科目所有成员
     * @param subjectIdDataMapGp 当前预测内容
     * @return 预测明细，计划参考总金额为空时返回null
     */
    private DynamicObject newForecastObject(PredictionModelDTO predictionModelDTO, FundPlanSystem fundPlanSystem,
                                            MatchRuleDTO matchRule, Map<Long, Integer> customDimIdSeqMap, Map<Long, AccountMember> accountMemberMap,
                                            List<PredictData> subjectIdDataMapGp) {
        // Builds one header with one entry row per PredictData in the group.
        DynamicObject forecastObject = TmcDataServiceHelper.newDynamicObject("cff_forecast_detail");
        // All rows in a group share the same head dimension values, because they were grouped by
        // getGroupKey, so the first row supplies the header fields.
        PredictData predictData = subjectIdDataMapGp.get(0);
        forecastObject.set("bodysys", fundPlanSystem.getId());

        String COLOUMN_TOTAL_PLAN_REFERENCE_AMT = "totalplanreferenceamt";
        forecastObject.set("predictionmodel", predictionModelDTO.getId());
        forecastObject.set("sourcebill", matchRule.getEntityType());
        // Header properties are found by the dimension number through HEAD_MAPPING_MAP and set to
        // the member id or date at the same index of the value list.
        for (int i = 0; i < predictData.getDimensionList().size(); i++) {
            Dimension dimension = predictData.getDimensionList().get(i);
            if (!HEAD_DIMENSION_TYPE_LIST.contains(dimension.getDimType())) {
                continue;
            }
            String prop = ForecastDetailProp.HEAD_MAPPING_MAP.get(dimension.getNumber());
            Object memberId = predictData.getDimensionValueList().get(i);
            forecastObject.set(prop, memberId);
            // For the subject dimension, the member id is looked up among the subject's members to
            // fill the cash-flow attribute and flow direction; an id missing from that map has no
            // member to read from.
            if (DimensionType.SUBJECTS == dimension.getDimType()) {
                AccountMember accountMember = accountMemberMap.get(memberId);
                forecastObject.set("cashflowattr", accountMember.getCashFlowAttr().getValue());
                forecastObject.set("flowdirect", accountMember.getFlowType().getNumber());
            }
        }
        // Each row keeps its own plan reference and forecast amounts, while the header receives
        // their sums below.
        DynamicObjectCollection dynamicObjectCollection = forecastObject.getDynamicObjectCollection("entryentity");
        BigDecimal totalPlanReferenceAmt = BigDecimal.ZERO;
        BigDecimal totalPredictAmt = BigDecimal.ZERO;
        boolean modified = Boolean.FALSE;
        for (PredictData groupData : subjectIdDataMapGp) {
            DynamicObject entryObj = dynamicObjectCollection.addNew();
            entryObj.set("planreferenceamt", groupData.getPlanReferenceAmt());
            entryObj.set("forecastamt", groupData.getPredictAmt());
            entryObj.set("modified", groupData.getModified());
            // Source bill ids are stored as a comma-separated string; for example, ids 101 and 102
            // become "101,102".
            entryObj.set("billids_tag", groupData.getSourceIdList().stream()
                    .map(Object::toString).collect(Collectors.joining(",")));
            // The header's datamodified flag is true as soon as any row in the group is flagged
            // modified.
            if (groupData.getModified()) {
                modified = Boolean.TRUE;
            }
            totalPlanReferenceAmt = totalPlanReferenceAmt.add(groupData.getPlanReferenceAmt());
            totalPredictAmt = totalPredictAmt.add(groupData.getPredictAmt());

            // 处理明细体
            int size = groupData.getDimensionList().size();
            // Dimension values are placed on the entry by their position in the row; the dimension
            // list and the value list are index-aligned.
            for (int i = 0; i < size; i++) {
                Dimension dimension = groupData.getDimensionList().get(i);
                // Custom dimensions are placed by their sequence in the system: the dimension id
                // gives a sequence number, and the sequence number gives the entry field.
                // Dimensions without a field are logged and skipped.
                if (dimension.getDimType() == DimensionType.CUSTOM) {
                    // 自定义维度
                    Integer seq = customDimIdSeqMap.get(dimension.getId());
                    String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq);
                    if (EmptyUtil.isEmpty(widgetSign)) {
                        LOGGER.info("预测明细-数据同步-同步维度为空，custom dim:{}, source bill:{}",
                                dimension.getNumber(), groupData.getSourceIdList());
                        continue;
                    }
                    entryObj.set(widgetSign, groupData.getDimensionValueList().get(i));
                } else {
                    // Head dimensions were already written on the header, so they are not repeated
                    // on entries.
                    if (HEAD_DIMENSION_TYPE_LIST.contains(dimension.getDimType())) {
                        continue;
                    }
                    // Other dimensions use ENTRY_MAPPING_MAP by dimension number; unmapped ones
                    // are logged with the source bill ids and left off the entry.
                    String prop = ForecastDetailProp.ENTRY_MAPPING_MAP.get(dimension.getNumber());
                    if (EmptyUtil.isEmpty(prop)) {
                        LOGGER.info("预测明细-数据同步-同步维度为空，dim:{}, source bill:{}", dimension.getNumber(),
                                groupData.getSourceIdList());
                        continue;
                    }
                    entryObj.set(prop, groupData.getDimensionValueList().get(i));
                }
            }
        }
        // When EmptyUtil judges the summed plan reference amount empty, no object is returned and
        // the caller skips the group.
        if (EmptyUtil.isEmpty(totalPlanReferenceAmt)) {
            return null;
        }
        // The totals are the sums of the rows; for example, rows of 100 and 50 give a total plan
        // reference amount of 150.
        forecastObject.set(COLOUMN_TOTAL_PLAN_REFERENCE_AMT, totalPlanReferenceAmt);
        forecastObject.set("totalforecastamt", totalPredictAmt);
        forecastObject.set("datamodified", modified);
        return forecastObject;
    }

    /**
     * 清理历史数据
     *
     * @param param            接口参数
     * @param predictionModelDTO   预测模型
     * @param subjectQueryScope   预测项目范围
     */
    private void deleteHistoryRecords(SyncForecastDataParam param, PredictionModelDTO predictionModelDTO, Set<Long> subjectQueryScope) {
        // Deletion is scoped to this model and system, to the subjects rebuilt in this run, and to
        // the requested plan-date range when given. Because it runs before queryPredictData loads
        // existing data, only the records kept here can be reused by createPredictData.
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();

        QFilter qFilter = new QFilter("predictionmodel", "=", predictionModelDTO.getId());
        qFilter.and("bodysys", "=", param.getSystemId());
        qFilter.and("subject", "in", subjectQueryScope);
        // Each date bound is optional; a null begin or end date leaves that side of the plan-date
        // range open.
        if (endDate != null) {
            qFilter.and("plandate", "<=", endDate);
        }
        if (beginDate != null) {
            qFilter.and("plandate", ">=", beginDate);
        }
        // 需要覆盖生成明细的科目的数据
        Set<Long> needCoverSubjectScopeId = predictionModelDTO.getPredictionItemList().stream()
                .filter(PredictionModelDTO.PredictionItem::getNeedCoverData)
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toSet());
        // Subjects whose prediction item allows overwriting lose all their matching records,
        // including manually modified ones.
        if (EmptyUtil.isNoEmpty(needCoverSubjectScopeId)) {
            QFilter needCoverSubjectScopeQfilter = new QFilter("subject", "in",
                    needCoverSubjectScopeId);
            needCoverSubjectScopeQfilter.and(qFilter);
            // 可以删除所有的数据
            DeleteServiceHelper.delete("cff_forecast_detail", needCoverSubjectScopeQfilter.toArray());
        }

        // 不需要覆盖生成明细的科目的数据
        Set<Long> noNeedCoverSubjectScopeId = predictionModelDTO.getPredictionItemList().stream()
                .filter(i -> !i.getNeedCoverData()).map(PredictionModelDTO.PredictionItem::getSubjectId)
                .collect(Collectors.toSet());
        // For subjects that do not allow overwriting, only records with datamodified false are
        // deleted, so modified records survive and are later matched again by
        // getReportDataByDimInfo.
        if (EmptyUtil.isNoEmpty(noNeedCoverSubjectScopeId)) {
            QFilter noNeedCoverSubjectScopeQfilter = new QFilter("subject", "in",
                    noNeedCoverSubjectScopeId);
            noNeedCoverSubjectScopeQfilter.and(qFilter);
            noNeedCoverSubjectScopeQfilter.and("datamodified", "=", false);
            // datamodified=false的数据删除重新生成
            DeleteServiceHelper.delete("cff_forecast_detail", noNeedCoverSubjectScopeQfilter.toArray());
        }
    }

    /**
     * 查询预测数据
     *
     * @param fundPlanSystem      预设体系模型
     * @param param               接口参数
     * @param matchRule           取数方案
     * @param predictionModelDTO        预测模型
     * @param subjectQueryScope   预测项目范围
     * @return 预测数据
     */
    private List<PredictData> queryPredictData(FundPlanSystem fundPlanSystem, SyncForecastDataParam param,
                                               MatchRuleDTO matchRule,
                                               PredictionModelDTO predictionModelDTO, Set<Long> subjectQueryScope) {
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();
        // The end date is moved to the last time of its day, so details and bills dated anywhere
        // on the end day fall inside the range.
        endDate = DateTimeUtil.getDateLastTime(endDate);

        // 本次加载的预测模型在DB中已经存在的数据
        List<PredictData> existPredictDataList = ForecastDetailRepository.loadPredictData(fundPlanSystem.getId(),
                predictionModelDTO.getId(), beginDate, endDate, subjectQueryScope);

        // 组装查询此次取数方案映射的BizProp的参数
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        // The query parameter is built from the rule's bill type and apply condition; the maps and
        // the extra field list attached here are filled by reference in the mapping loop below.
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8, 1));
        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);
        // Both maps are built with Collectors.toMap, so duplicate dimension ids in the system or
        // model would throw.
        Map<Long, Dimension> dimMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, PredictionModelDTO.PredictionDim> predictionDimMap = predictionModelDTO.getPredictionDimList().stream()
                .collect(Collectors.toMap(PredictionModelDTO.PredictionDim::getDimDBId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();
        String amtFiled = "";
        // Mappings without a bill field are removed; the filtered list is also what
        // convertPredictDataList receives.
        mappings = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toList());

        // Each mapping plays one role. The metric maps to the amount field, subjects filter by
        // this run's subject scope, dimensions absent from the model or not multi-selected are
        // ignored, plan date is ignored, and the rest filter by the model's member scope.
        for (MatchMapping mapping : mappings) {
            Dimension currDim = dimMap.get(mapping.getDimId());
            if (EmptyUtil.isEmpty(currDim)) {
                continue;
            }
            List<Long> dimensionMemberScope;
            String bizProp = mapping.getBizProp();
            // The metric's bill field is queried but not filtered on; if several mappings point to
            // metric dimensions, the last one becomes the amount field.
            if (currDim.getDimType() == DimensionType.METRIC) {
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            } else if (currDim.getDimType() == DimensionType.SUBJECTS) {
                dimensionMemberScope = new ArrayList<>(subjectQueryScope);
            } else if (!predictionDimMap.containsKey(currDim.getId())) {
                // 预测模型中没有此维度的，不作为查询条件
                continue;
            } else if (currDim.getDimType() == DimensionType.DETAILDIM
                    && currDim.getDetailDimType() == DetailDimType.PLAN_DATE) {
                // 计划日期不作为查询条件
                continue;
            } else {
                // 自由设置的过滤
                PredictionModelDTO.PredictionDim predictionDim = predictionDimMap.get(currDim.getId());
                if (!predictionDim.getCheckMultiObj()) {
                    // 未勾选多选的直接不考虑
                    continue;
                }
                dimensionMemberScope = predictionDim.getDimensionMemberScope();
            }
            List<Long> memberScope = dimensionMemberScope;

            // Non-detail dimensions become filter conditions on their bill field, while detail
            // dimensions are only added to the fields to read.
            if (currDim.getDimType() != DimensionType.DETAILDIM) {
                // 非明细维度，才考虑使用映射维度提供的值来进行取数据
                List<Object> memberObjScope;
                // For the period dimension, the filter values are the dates rather than members:
                // the end date first, then the begin date only when one was given.
                if (currDim.getDimType() == DimensionType.PERIOD) {
                    memberObjScope = new ArrayList<>(2);
                    memberObjScope.add(endDate);
                    if (beginDate != null) {
                        memberObjScope.add(beginDate);
                    }
                } else {
                    memberObjScope = new ArrayList<>(memberScope.size());
                    // The filter values follow how the rule matches the bill field. For a scope of
                    // member ids [1, 2], NAME sends those members' names, NUMBER sends their
                    // numbers, and any other type sends the ids themselves.
                    if (mapping.getMatchPropType() == MatchPropType.NAME) {
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId())).map(DimMember::getName)
                                .collect(Collectors.toList());
                    } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId())).map(DimMember::getNumber)
                                .collect(Collectors.toList());
                    } else {
                        memberObjScope = new ArrayList<>(memberScope);
                    }
                }
                bizPropNameAndVal.put(bizProp, memberObjScope);
                bizPropAndPropType.put(bizProp, mapping.getMatchPropType());
                // When the mapping has a member-mapping rule, the raw id scope is also passed, so
                // the repository can compare mapped members against ids rather than names or
                // numbers.
                if (Objects.nonNull(mapping.getDimMapping())) {
                    matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp, mapping.getDimMapping());
                    matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp, memberScope);
                }
                if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                    matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp, mapping.getAssistBizProp());
                }
            } else {
                // 明细维度，只作为查询字段
                otherQueryPropS.add(bizProp);
            }
        }

        // A synthetic prediction dimension for subjects is built with this run's subject scope and
        // multi-select switched on, so convertPredictDataList resolves a subject for every bill
        // like any chosen dimension.
        Dimension subjectDim = fundPlanSystem.getDimList().stream().filter(d -> d.getDimType().isSubjectDim())
                .findFirst().get();
        PredictionModelDTO.PredictionDim subjectPredictionDimension = new PredictionModelDTO.PredictionDim();
        subjectPredictionDimension.setDimType(subjectDim.getDimType().getNumber());
        subjectPredictionDimension.setDimensionMemberScope(new ArrayList<>(subjectQueryScope));
        subjectPredictionDimension.setDimDBId(subjectDim.getId());
        subjectPredictionDimension.setCheckMultiObj(Boolean.TRUE);

        // 查询取数方案映射的所有业务单据并组装
        List<BillBizInfo> billBizInfos = MatchRuleBizBillRepository.queryBillBizInfoS(matchRuleBizBillQParam);
        // 此处需要用CopyOnWriteArrayList，否则在并行处理时，会出现并发修改问题
        existPredictDataList = new CopyOnWriteArrayList<>(existPredictDataList);
        // The bills are converted against the existing rows loaded above; matching rows are
        // claimed and removed from that list as bills are processed.
        return convertPredictDataList(billBizInfos, fundPlanSystem, predictionModelDTO, mappings, amtFiled,
                subjectPredictionDimension, existPredictDataList);
    }

    /**
     * Only head dimension values contribute, in dimension-list order, and dates are formatted to
     * days so times on the same day share a key. The separator follows each head value unless it
     * sits at the very last index. For example, [CURRENCY 7, SUBJECTS 9, a detail dimension] gives
     * "7_9_", while [CURRENCY 7, SUBJECTS 9] gives "7_9".
     */
    private String getGroupKey(PredictData predictData) {
        List<Dimension> dimensionList = predictData.getDimensionList();
        List<Object> dimensionValueList = predictData.getDimensionValueList();

        StringBuilder keyBuilder = new StringBuilder();
        int size = dimensionList.size() - 1;
        for (int i = 0; i <= size; i++) {
            Dimension dimension = dimensionList.get(i);
            if (HEAD_DIMENSION_TYPE_LIST.contains(dimension.getDimType())) {
                Object o = dimensionValueList.get(i);
                if (o instanceof Date) {
                    o = DateUtils.formatString((Date) o, "yyyy-MM-dd");
                }
                keyBuilder.append(o.toString());
                if (i < size) {
                    keyBuilder.append("_");
                }
            }
        }
        return keyBuilder.toString();
    }

    /**
     * Prepares lookups shared by all bills, then builds one PredictData per bill in parallel. A
     * bill is dropped when buildPredictData returns null, for example because of a missing period,
     * an unmatched member, a missing exchange rate, or a modified database row that may not be
     * overwritten.
     */
    private List<PredictData> convertPredictDataList(List<BillBizInfo> billBizInfos, FundPlanSystem fundPlanSystem,
                                                     PredictionModelDTO predictionModelDTO, List<MatchMapping> mappings,
                                                     String amtFiled, PredictionModelDTO.PredictionDim subjectPredictionDimension,
                                                     List<PredictData> existPredictDataList) {
        // dimAndPropMap relates each dimension id to its bill field; Collectors.toMap throws if
        // two mappings share a dimension.
        List<Dimension> dimList = fundPlanSystem.getDimList();
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 维度和单据字段的对应关系
        Map<Long, String> dimAndPropMap = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(
                Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));

        // 获取基础资料的查询结果
        BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfos, dimMap, mappings);

        // 从单据值到维度值的映射规则
        List<DimMemberMapping> dimMemberMappingList = mappings.stream().filter(Objects::nonNull)
                .map(MatchMapping::getDimMapping).filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Base data for detail dimensions and member-mapping rules is collected up front, so the
        // parallel per-bill work reads from prepared providers.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList,
                false);

        Map<Long, MatchMapping> dimMappingMap = mappings.stream()
                .collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));

        // 交易对手类型属性
        Dimension opTypeDim = dimList.stream()
                .filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType())
                .findFirst().orElse(null);
        // The bill field holding the counterparty type; it is null when the system has no
        // counterparty-type dimension or no mapping for it, and then counterparty-name values
        // cannot be resolved.
        String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());
        // 汇率缓存
        Map<String, BigDecimal> exchangeRateMap = Collections.synchronizedMap(new HashMap<>(4));

        // 预测模型维度的设置
        List<PredictionModelDTO.PredictionDim> predictionDimList = predictionModelDTO.getPredictionDimList().stream()
                .filter(PredictionModelDTO.PredictionDim::getCheckMultiObj).collect(Collectors.toList());
        // Only multi-selected model dimensions produce values, and the synthetic subject dimension
        // is appended last, so a PredictData's subject comes after its other dimensions.
        predictionDimList.add(subjectPredictionDimension);
        // 预测项目id和预测项目的映射
        Map<Long, PredictionModelDTO.PredictionItem> predictionItemMap = predictionModelDTO.getPredictionItemList()
                .stream().collect(
                        Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, Function.identity(), (a, b) -> a));

        // 构造预测数据
        List<PredictData> predictDataList = Collections.synchronizedList(new ArrayList<>(billBizInfos.size()));
        // Bills are processed in parallel, so the output order does not follow the bill order, and
        // the exchange-rate cache and the list of existing rows are shared across threads.
        billBizInfos.parallelStream().forEach(billBizInfo -> {
            PredictData predictData = buildPredictData(fundPlanSystem, amtFiled, existPredictDataList, dimMap,
                    dimAndPropMap,
                    baseDataByNameProvider, dimMappingBaseDataProvider, dimMappingMap, opTypeProp,
                    exchangeRateMap, predictionDimList, predictionItemMap, billBizInfo);
            if (predictData != null) {
                predictDataList.add(predictData);
            }
        });
        return predictDataList;
    }

    private PredictData buildPredictData(FundPlanSystem fundPlanSystem, String amtFiled,
                                         List<PredictData> existPredictDataList, Map<Long, Dimension> dimMap,
                                         Map<Long, String> dimAndPropMap, BaseDataByNameProvider baseDataByNameProvider,
                                         DimMappingBaseDataProvider dimMappingBaseDataProvider,
                                         Map<Long, MatchMapping> dimMappingMap, String opTypeProp,
                                         Map<String, BigDecimal> exchangeRateMap,
                                         List<PredictionModelDTO.PredictionDim> predictionDimList,
                                         Map<Long, PredictionModelDTO.PredictionItem> predictionItemMap,
                                         BillBizInfo billBizInfo) {

        // Bill fields are indexed by field name; if a field appears twice, the later entry
        // replaces the earlier one.
        List<BizProps> bizProps = billBizInfo.getBizProps();
        // 组装业务字段名称和对应的值的关系
        Map<String, BizProps> bizPropsMap = bizProps.stream().collect(HashMap::new, (m, v) ->
        {
            BizProps props = m.put(v.getBizProp(), v);
        }, HashMap::putAll);

        // 当前单据的交易对手类型
        Object opTypeVal = opTypeProp != null && bizPropsMap.containsKey(opTypeProp) ? bizPropsMap.get(opTypeProp)
                .getValue() : null;

        // 当前单据的取数方案映射的预测金额
        Object amtObj = bizPropsMap.containsKey(amtFiled) ? bizPropsMap.get(amtFiled).getValue() : null;
        // The amount is parsed from the value's text, for example "12.50" becomes 12.50; a missing
        // amount field gives zero rather than dropping the bill.
        BigDecimal amt = amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO;

        // 对于此次查询映射的维度映射的单据字段
        List<Dimension> dimensionList = new ArrayList<>(predictionDimList.size() + 1);
        // The two lists are kept index-aligned: each dimension is added together with its resolved
        // value, or not at all.
        List<Object> targetDimValList = new ArrayList<>(predictionDimList.size() + 1);
        // 预测项目覆盖预测明细,默认不覆盖
        Boolean needCoverData = Boolean.FALSE;
        for (PredictionModelDTO.PredictionDim predictionDim : predictionDimList) {
            Long dimDBId = predictionDim.getDimDBId();
            String bizProp = dimAndPropMap.get(dimDBId);
            Object bizVal = bizPropsMap.containsKey(bizProp) ? bizPropsMap.get(bizProp).getValue() : null;
            Dimension currDim = dimMap.get(dimDBId);

            // Detail dimensions keep converted bill values: plan date is skipped, plan amount is
            // skipped through the left flag, and values judged empty leave the dimension out of
            // the row.
            if (currDim.getDimType() == DimensionType.DETAILDIM) {
                // 计划日期不处理
                if (currDim.getDetailDimType() == DetailDimType.PLAN_DATE) {
                    continue;
                }
                BizProps curBizProps = bizPropsMap.get(bizProp);
                Pair<Boolean, Object> transferResult = transferDetailDimVal4SmartGel(currDim, curBizProps, opTypeVal,
                        baseDataByNameProvider);
                if (!transferResult.getLeft()) {
                    continue;
                }
                Object finalBizVal = transferResult.getRight();
                if (EmptyUtil.isNoEmpty(finalBizVal)) {
                    targetDimValList.add(finalBizVal);
                    dimensionList.add(currDim);
                }
            } else if (currDim.getDimType() != DimensionType.METRIC) {
                MatchMapping matchMapping = dimMappingMap.get(dimDBId);
                // A model dimension whose id has no mapping in this rule contributes nothing to
                // the row.
                if (Objects.isNull(matchMapping)) {
                    continue;
                }
                // 业务单据中的取值不为空，则寻找对应的值
                MatchPropType matchPropType = matchMapping.getMatchPropType();
                List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
                // 日期就不作转换了
                if (currDim.getDimType() == DimensionType.PERIOD) {
                    // A bill without a period value is dropped entirely; otherwise the value's
                    // text is parsed as yyyy-MM-dd.
                    if (bizVal == null) {
                        return null;
                    }
                    targetDimValList.add(DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd"));
                    dimensionList.add(currDim);
                } else {
                    // 取记录中的范围过滤值
                    Set<Long> currMemberScopeSet = EmptyUtil.isNoEmpty(predictionDim.getDimensionMemberScope())
                            ? new HashSet<>(predictionDim.getDimensionMemberScope())
                            : allDimMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
                    MappingInfo matchedMappingInfo = DimMemberMappingHelper.getMappingInfo(matchMapping, billBizInfo, true,
                            currMemberScopeSet, dimMappingBaseDataProvider);

                    // 预先从映射过来的维度的所有成员中找过滤范围内的
                    Optional<DimMember> first = matchedMappingInfo != null ? allDimMemberList.stream()
                            .filter(member -> Objects.equals(matchedMappingInfo.getMemberId(), member.getId()))
                            .findAny() : Optional.empty();

                    // 按币别进行汇率转换，汇率缺失时丢弃该单据
                    amt = convertCurrencyAmtIfNeed(first.isPresent() ? first.get() : null, matchedMappingInfo, dimMap,
                            exchangeRateMap, amt, fundPlanSystem);
                    if (amt == null) {
                        return null;
                    }

                    // Without a mapped member, a scoped member whose number (for NUMBER) or name
                    // (for anything else) equals the bill value is used; for example, a bill value
                    // "CNY" under NUMBER matches the scoped member numbered "CNY".
                    first = first.isPresent() ? first : allDimMemberList.stream()
                            .filter(item -> currMemberScopeSet.contains(item.getId())
                                    && (matchPropType == MatchPropType.NUMBER ? item.getNumber().equals(bizVal)
                                    : item.getName().equals(bizVal)))
                            .findFirst();
                    // A bill whose value matches no member in scope is dropped, so a single
                    // unmatched dimension removes the bill from the result.
                    if (!first.isPresent()) {
                        return null;
                    }
                    DimMember dimMember = first.get();
                    if (EmptyUtil.isNoEmpty(dimMember) && EmptyUtil.isNoEmpty(dimMember.getId())) {
                        targetDimValList.add(dimMember.getId());
                        dimensionList.add(currDim);
                        // The overwrite flag comes from the prediction item of the resolved
                        // subject, and stays false when the subject has no item in the model.
                        if (currDim.getDimType() == DimensionType.SUBJECTS
                                && predictionItemMap.containsKey(dimMember.getId())) {
                            needCoverData = predictionItemMap.get(dimMember.getId()).getNeedCoverData();
                        }
                    }
                }
            }
        }

        // The row carries only the dimensions that resolved to a value, in the order of the
        // model's dimension list.
        return createPredictData(billBizInfo, dimensionList, targetDimValList, existPredictDataList, needCoverData, amt);
    }

    /**
     * Turns one bill into a row, reusing a database row when exactly one surviving row has the
     * same dimension values.
     */
    private PredictData createPredictData(BillBizInfo billBizInfo, List<Dimension> dimensionList,
                                          List<Object> targetDimValList, List<PredictData> existPredictDataList, Boolean needCoverData,
                                          BigDecimal amt) {
        // 查询DB中是否有此维度的数据，如果有则沿用
        List<PredictData> dbDataList = getReportDataByDimInfo(dimensionList, targetDimValList, existPredictDataList);
        PredictData predictData;
        // With exactly one match, the stored row takes the bill's amount and is reset to
        // unmodified; with zero or several matches, a new row is created.
        if (dbDataList.size() == 1) {
            predictData = dbDataList.get(0);
            // A stored row that was modified by hand and whose subject does not allow overwriting
            // keeps its values: the bill is skipped, and the row is not regenerated because it was
            // already removed from the shared list.
            if (!needCoverData && predictData.getModified()) {
                // 如果不允许覆盖数据，且数据库的值修改过，则跳过
                return null;
            }
            predictData.setPlanReferenceAmt(amt);
            predictData.setPredictAmt(amt);
            predictData.setModified(Boolean.FALSE);
        } else {
            predictData = new PredictData();
            predictData.setDimensionList(dimensionList);
            predictData.setDimensionValueList(targetDimValList);
            predictData.setPlanReferenceAmt(amt);
            predictData.setPredictAmt(amt);
            predictData.setModified(Boolean.FALSE);
        }

        // A reused row keeps its existing source bill ids, and this bill's id is added only once;
        // for example, [5] plus bill 5 stays [5], and plus bill 6 becomes [5, 6].
        List<Long> sourceIdList = EmptyUtil.isEmpty(predictData.getSourceIdList()) ? new ArrayList<>(16)
                : predictData.getSourceIdList();

        if (!sourceIdList.contains(billBizInfo.getBillId())) {
            sourceIdList.add(billBizInfo.getBillId());
        }
        predictData.setSourceIdList(sourceIdList);
        return predictData;
    }

    /**
     * 明细维度为基础资料时，按单据中的名称/编号收集需要查询的基础资料，生成查询Provider
     *
     * @param billBizInfoS 此次查询到的业务单据
     * @param dimMap       系统维度
     * @param mappings     取数方案的映射集合
     * @return BaseDataByNameProvider
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap,
                                                       List<MatchMapping> mappings) {
        // BizProp和dimId的对应关系
        Map<String, Long> propAndDimMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getBizProp,
                MatchMapping::getDimId));

        // Scans every bill for values that must be resolved by name or number as base data,
        // grouped by the entity to query, so BaseDataByNameProvider can load them in one pass.
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps)
                .collect(Collectors.toList());

        // Map<实体名称，名称/编号的值列表>
        Map<String, List<String>> entityAndNameListMap = new HashMap<>();
        // Only fields mapped to detail dimensions of single or multi base data are kept; a field
        // with no mapping finds no dimension and is filtered out.
        for (List<BizProps> bizProps : bizPropsList) {
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if (currDim == null) {
                    return false;
                }
                if (currDim.getDimType() != DimensionType.DETAILDIM) {
                    return false;
                }
                return MemberType.BASE_DATA == currDim.getMemberType()
                        || MemberType.MUTI_BASE_DATA == currDim.getMemberType();
            }).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(needHandleList)) {
                continue;
            }

            // 查询是否有交易对手类型
            Optional<BizProps> first = needHandleList.stream().filter(item -> {
                // The counterparty type is searched only among these base-data detail fields, and
                // its value names the entity used for counterparty names on the same bill.
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                return currDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
            }).findFirst();
            BizProps opTypeInfo = null;
            if (first.isPresent()) {
                opTypeInfo = first.get();
            }
            // Multi-select base data and null values are not collected, so they can never be
            // resolved by the provider.
            for (BizProps props : needHandleList) {
                Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                if (MemberType.MUTI_BASE_DATA == currDim.getMemberType()) {
                    // 多选基础资料不作考虑
                    continue;
                }
                if (props.getValue() == null) {
                    continue;
                }
                DetailDimType detailDimType = currDim.getDetailDimType();
                // A counterparty name is queued under the entity named by that bill's counterparty
                // type value; without a type value the name is not queued.
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    // 往来单位名称需要有交易对手类型才能确定实体
                    if (opTypeInfo != null) {
                        entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), o -> new ArrayList<>(16))
                                .add(props.getValue().toString());
                    }
                } else {
                    // Other base-data dimensions use the detail type's extension value as the
                    // entity when it has one, and otherwise the dimension's base data type.
                    String entity = Objects.isNull(detailDimType.getExtVal())
                            ? currDim.getBaseDataType() : detailDimType.getExtVal().toString();
                    entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16))
                            .add(props.getValue().toString());
                }
            }
        }

        // Values are collected per bill without removing duplicates.
        return new BaseDataByNameProvider(entityAndNameListMap);
    }

    // 将单据字段的值转换为明细维度的值；基础资料按名称/编号查询，查到多个时优先取与单据基础资料ID一致的，否则取第一个，未查到时为0
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(Dimension currDim,
                                                                BizProps bizProps,
                                                                Object counterpartyTypeVal,
                                                                BaseDataByNameProvider baseDataByNameProvider) {
        // The left flag tells the caller whether the dimension takes part at all; plan amount
        // returns false because the amount comes from the metric field instead.
        MemberType memberType = currDim.getMemberType();
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            return Pair.of(Boolean.FALSE, null);
        }
        Object bizVal = null;
        Long baseDataId = null;
        if (Objects.nonNull(bizProps)) {
            bizVal = bizProps.getValue();
            baseDataId = bizProps.getBaseDataId();
        }

        // Member types not handled below keep the raw bill value.
        Object finalBizVal = bizVal;
        // Dates are parsed as yyyy-MM-dd, amounts become BigDecimal with zero for null, and text
        // becomes a string with an empty string for null.
        if (memberType == MemberType.DATE) {
            finalBizVal = Objects.isNull(bizVal) ? null
                    : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        }

        if (memberType == MemberType.AMOUNT) {
            finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
        }

        if (memberType == MemberType.TEXT) {
            finalBizVal = bizVal != null ? bizVal.toString() : "";
        }

        if (memberType == MemberType.BASE_DATA) {
            DetailDimType detailDimType = currDim.getDetailDimType();
            List<DynamicObject> baseDataList;
            // The entity searched depends on the detail type: bank category, bank account and
            // business partner use the type's extension value, counterparty name uses this bill's
            // counterparty type value, and all others use the dimension's base data type.
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER:
                    // 上述类型的实体由明细维度类型的扩展值决定
                    baseDataList = baseDataByNameProvider
                            .getBaseDataListByName(detailDimType.getExtVal().toString(), bizVal);
                    break;
                case COUNTERPARTY_NAME:
                    baseDataList = Objects.isNull(counterpartyTypeVal) ? Collections.emptyList()
                            : baseDataByNameProvider.getBaseDataListByName(counterpartyTypeVal.toString(), bizVal);
                    break;
                default:
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(currDim.getBaseDataType(), bizVal);
                    break;
            }
            // For example, a name found as ids 11 and 12 resolves to 12 when the bill's own base
            // data id is 12, and to 11 when the bill carries id 99; a name found once resolves to
            // that single id.
            if (EmptyUtil.isEmpty(baseDataList)) {
                finalBizVal = 0L;
            } else if (baseDataList.size() == 1) {
                finalBizVal = baseDataList.get(0).getLong("id");
            } else {
                Long finalBaseDataId = baseDataId;
                boolean isSameBaseData = EmptyUtil.isNoEmpty(baseDataId)
                        && baseDataList.stream().map(item -> item.getLong("id"))
                        .anyMatch(itemId -> Objects.equals(itemId, finalBaseDataId));
                if (isSameBaseData) {
                    finalBizVal = baseDataId;
                } else {
                    finalBizVal = baseDataList.get(0).getLong("id");
                }
            }
        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    /**
     * 根据匹配到的维度和映射信息，进行汇率转换，如果配置了汇率转换，那么就需要判断转换的情形
     *
     * @param matchedDimMember   已匹配的维度成员
     * @param matchedMappingInfo 已匹配使用的映射信息
     * @param dimMap             所有维度
     * @param exchangeRateMap    汇率Map，可能是已经查找过的汇率缓存
     * @param matchedPlanAmt     已匹配到的计划金额
     * @param fundPlanSystem     预设体系
     * @return 计算所得的转换金额，汇率缺失时返回null
     */
    private BigDecimal convertCurrencyAmtIfNeed(DimMember matchedDimMember, MappingInfo matchedMappingInfo,
                                                Map<Long, Dimension> dimMap, Map<String, BigDecimal> exchangeRateMap, BigDecimal matchedPlanAmt,
                                                FundPlanSystem fundPlanSystem) {
        // 非币别维度或无匹配映射信息的时候，直接返回已有的计划金额即可
        if (matchedDimMember == null || matchedMappingInfo == null ||
                !dimMap.containsKey(matchedDimMember.getDimensionId()) ||
                !dimMap.get(matchedDimMember.getDimensionId()).getDimType().isCurrencyDim()) {
            // Without a matched member, a mapping, or a currency dimension, the amount is returned
            // unchanged.
            return matchedPlanAmt;
        }
        // 从币别维度进行转换，目标币别字段一定是维度成员的源ID值
        Long targetCurrencyId = matchedDimMember.getSourceId();
        // 主数据源ID则是源币别值
        Long sourceCurrencyId = matchedMappingInfo.getMainId();

        // 目标币别与源币别一致，无需进行汇率转换
        if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            return matchedPlanAmt;
        }
        // Rates are cached per source and target currency pair, for example "1#2" for currency 1
        // into currency 2, and the cache is shared by all bills of one convertPredictDataList
        // call.
        String rateKey = sourceCurrencyId + "#" + targetCurrencyId;
        BigDecimal rate;
        if (exchangeRateMap.containsKey(rateKey)) {
            rate = exchangeRateMap.get(rateKey);
            if (rate == null) {
                //已查询过，汇率为空，返回空
                return null;
            }
        } else {
            // 汇率为空的话，返回空，前面会直接丢弃这条数据
            rate = BaseDataServiceHelper.getExchangeRate(fundPlanSystem.getExchangeRateId(), sourceCurrencyId,
                    targetCurrencyId, new Date());
            // The rate comes from the system's exchange rate table as of the current time, not the
            // bill's date, so the same pair gives one rate for every bill in a run.
            if (rate == null) {
                exchangeRateMap.put(rateKey, null);
                return null;
            }
            exchangeRateMap.put(rateKey, rate);
        }
        // The amount is converted from source to target currency by multiplication; for example,
        // 100 at a rate of 0.14 gives 14.00.
        matchedPlanAmt = matchedPlanAmt.multiply(rate);
        return matchedPlanAmt;
    }

    /**
     * Finds rows whose dimensions include all of the target dimensions with equal values, then
     * removes them from the given list so they cannot be matched again.
     */
    private List<PredictData> getReportDataByDimInfo(List<Dimension> dimensionList,
                                                     List<Object> targetDimValList, List<PredictData> predictDataList) {
        List<PredictData> matchedDataList = new ArrayList<>();
        List<Long> targetDimIdList = dimensionList.stream().map(Dimension::getId).collect(Collectors.toList());
        Set<Long> targetDimIdSet = new HashSet<>(targetDimIdList);

        for (PredictData predictData : predictDataList) {
            // A candidate may carry more dimensions than the target; for example, a stored row
            // over {A, B, C} matches a target over {A, B} when its A and B values are equal.
            List<Long> dimIdList = predictData.getDimensionList().stream()
                    .filter(EmptyUtil::isNoEmpty).map(Dimension::getId)
                    .collect(Collectors.toList());
            Set<Long> dimIdSet = new HashSet<>(dimIdList);
            boolean dimensionMatch = dimIdSet.containsAll(targetDimIdSet);
            if (!dimensionMatch) {
                continue;
            }
            List<Object> dimValList = predictData.getDimensionValueList();
            boolean dimValMatch = true;
            // Each target value is compared with the candidate's value at the position of the same
            // dimension id in the candidate's own dimension list.
            for (int i = 0; i < targetDimIdList.size(); i++) {
                Long targetDimId = targetDimIdList.get(i);
                int dimIndex = dimIdList.indexOf(targetDimId);
                Object dimVal = dimValList.get(dimIndex);
                Object targetVal = targetDimValList.get(i);
                // Values are compared with Objects.equals, so they must have the same type as well
                // as the same value; a Long 5 does not equal an Integer 5.
                if (!Objects.equals(dimVal, targetVal)) {
                    dimValMatch = false;
                    break;
                }
            }
            if (dimValMatch) {
                matchedDataList.add(predictData);
            }
        }
        if (EmptyUtil.isNoEmpty(matchedDataList)) {
            // Removal mutates the caller's list, which is the CopyOnWriteArrayList prepared in
            // queryPredictData and shared by all bills of one match rule.
            predictDataList.removeAll(matchedDataList);
        }
        return matchedDataList;
    }

}
