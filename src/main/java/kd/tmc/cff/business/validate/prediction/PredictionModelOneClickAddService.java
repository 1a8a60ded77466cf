/*
 * Builds and saves a complete prediction model in one step, for the system whose id comes from the
 * operation variable bodysys.id. process fills the header fields on the first passed object.
 * buildItemsEntry then copies every enabled member of the system into the items tree entry, links
 * parents and assigns input types. buildRelatedDimEntry adds base dimensions and detail plan
 * fields as related dimensions. Input types are set in two passes: the first records which members
 * take period-begin input, and the second attaches the opening value rules matching those members.
 * Everything is written by a single save at the end of process.
 */
package kd.tmc.cff.business.validate.prediction;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.cff.common.enums.BillStatusEnum;
import kd.tmc.cff.common.enums.DetailDimTypeEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.PeriodDirectionEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.WaysEnum;
import kd.tmc.cff.common.property.DetailPlanFieldsProp;
import kd.tmc.cff.common.utils.GlobalIdUtil;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

public class PredictionModelOneClickAddService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 从操作变量中读取体系
        Long sysId = Long.valueOf((String) getOperationVariable().get("bodysys.id"));

        // Only the first object is filled and saved, and any further objects are ignored. An empty
        // array fails here with an index exception.
        DynamicObject dynamicObject = dynamicObjects[0];
        // id
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        // 编码
        dynamicObject.set("number", CodeRuleHelper.generateNumber(
                "cff_predictionmodel", dynamicObject, null, ""));
        // A new object that carries only the system id serves as the bodysys reference, so no
        // other system fields are loaded for it.
        DynamicObject bodySystemDy = TmcDataServiceHelper.newDynamicObject("cff_bodysysmanage");
        bodySystemDy.set("id", sysId);
        // 体系
        dynamicObject.set("bodysys", bodySystemDy);
        // 名称
        dynamicObject.set("name", getNewName(sysId));
        // 启用状态
        dynamicObject.set("enable", BaseEnableEnum.ENABLE.getValue());
        // 单据状态
        dynamicObject.set("status", BillStatusEnum.AUDITED.getCode());
        // 创建人 修改人
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // One Date instance is used for both createtime and modifytime, so the two stamps are
        // identical on a new model.
        Date date = new Date();
        dynamicObject.set("createtime", date);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", date);
        // 对比项分录
        DynamicObjectCollection itemsEntry = dynamicObject.getDynamicObjectCollection("items_treeentry");
        // Rows are added to the collection owned by dynamicObject, so the single save below stores
        // them together with the header.
        buildItemsEntry(itemsEntry, sysId);

        // 相关维度
        DynamicObjectCollection relatedDimEntry = dynamicObject.getDynamicObjectCollection("relateddim_entry");
        buildRelatedDimEntry(relatedDimEntry, sysId);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 获取合适的名称，名称包含当前日期，同名时追加版本号
     *
     * @param sysId 体系
     * @return 名称
     */
    private String getNewName(Long sysId) {
        // The base name is the localised template filled with today's date in ISO year-month-day
        // form.
        String name = String.format(ResManager.loadKDString("全量预测模型%s","PredictionModelOneClickAddService_0","tmc-cff-business",new Object[0]),
                LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE));
        // A prefix match on the name within the same system finds both the bare base name and
        // earlier versioned names built from it.
        Map<Object, DynamicObject> sameNameModelMap = BusinessDataServiceHelper.loadFromCache(
                "cff_predictionmodel", "name",
                new QFilter[]{
                        new QFilter("bodysys", "=", sysId),
                        new QFilter("name", "like", name + "%")
                });

        if (sameNameModelMap.isEmpty()) {
            return name;
        }

        // For example, if the base name, base+V1.0 and base+V2.0 exist, two names start with
        // base+V, so the result is base+V3.0. If only the bare base name exists, the count is 0
        // and the result is base+V1.0.
        String prefixName = name + "V";
        Set<String> sameNameSet = sameNameModelMap.values().stream()
                .map(dy -> dy.getString("name"))
                .collect(Collectors.toSet());
        long sameNameSize = sameNameSet.stream()
                .filter(sameName -> sameName.indexOf(prefixName) == 0)
                .count();

        return prefixName + (sameNameSize + 1) + ".0";
    }

    private void buildItemsEntry(DynamicObjectCollection itemsEntry, Long sysId) {
        // 加载体系下所有对比项
        String parentIdProp = "parent.id";
        // Only enabled members of the system are loaded, ordered by sortcode. The query includes
        // the parent, leaf, ways, period mark and formula fields that the later passes read.
        Map<Object, DynamicObject> allSubjectMap = BusinessDataServiceHelper.loadFromCache(
                "cff_member",
                String.join(",",
                        "id", "number", "name", "level",
                        parentIdProp, "isleaf", "ways",
                        // 期间方向 计算用 ，公式 计算用
                        "beginorendmark", "formula", "formulavalue_tag"),
                new QFilter[]{
                        new QFilter("bodysysmanage", "=", sysId),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                },
                "sortcode"

        );

        // 第一轮 将所有对比项复制到预测方案对比项分录
        for (Map.Entry<Object, DynamicObject> subjectEntry : allSubjectMap.entrySet()) {
            // Each member gets one row with a fresh global id. The ids must exist before the
            // second loop, because pid is set to the parent row's primary key.
            DynamicObject itemsEntryRow = itemsEntry.addNew();
            itemsEntryRow.set("id", GlobalIdUtil.genGlobalLongId());
            DynamicObject subjectDy = subjectEntry.getValue();
            itemsEntryRow.set("items_subject", subjectDy);
        }

        // Maps each member id to its row, so a parent row can be found without scanning the entry.
        Map<Long, DynamicObject> subject2EntryRowMap = itemsEntry.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getDynamicObject("items_subject").getLong("id"),
                        Function.identity()
                ));

        // 第二轮 从上到下 生成上下级关系
        for (Map.Entry<Object, DynamicObject> subjectEntry : allSubjectMap.entrySet()) {
            Long subjectId = (Long) subjectEntry.getKey();
            DynamicObject subjectDy = subjectEntry.getValue();
            Long parentSubjectId = subjectDy.getLong(parentIdProp);

            // 如果有上级，且上级已存在，那么就设置上下级关系
            if (EmptyUtil.isNoEmpty(parentSubjectId) && subject2EntryRowMap.containsKey(parentSubjectId)) {
                DynamicObject parentEntryRow = subject2EntryRowMap.get(parentSubjectId);
                DynamicObject currEntryRow = subject2EntryRowMap.get(subjectId);
                currEntryRow.set("pid", parentEntryRow.getPkValue());
            }
        }

        // 第三轮 初始化录入类型并设置录入值模型
        initialItemsEntryInputTypeAndModelVal(itemsEntry, sysId);
    }

    /**
     * <p>根据对比项设置录入类型
     * <li/>非期初的手动输入 或者 报表抓取：逐笔输入
     * <li/>期初的手动输入 或者 报表抓取：期初录入
     * <li/>汇总项：非叶子节点且可删除时，根据期初标识设置 逐笔输入 或者 期初录入，否则为汇总项
     * <li/>公式项：公式计算
     * <li/>其它：逐笔输入
     *
     * @param itemsEntry 预测方案左侧对比项分录
     * @param sysId      体系
     */
    private void initialItemsEntryInputTypeAndModelVal(DynamicObjectCollection itemsEntry, Long sysId) {
        // 用于存储录入类型为期初录入的对比项
        Set<Long> periodBeginPositionSubjectSet = new HashSet<>(16);

        // 第一轮处理默认的录入方式
        for (int i = 0; i < itemsEntry.size(); i++) {
            DynamicObject entryRow = (DynamicObject) itemsEntry.get(i);
            DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
            Long subjectId = subjectDy.getLong("id");
            String way = subjectDy.getString("ways");
            String beginOrEndMark = subjectDy.getString("beginorendmark");
            // The checks below are tried in order, and the first match wins: stock in/out,
            // period-begin, summary, formula, and finally stock in/out as the default.
            boolean isLeaf = subjectDy.getBoolean("isleaf");

            // 手动逐笔输入 或者 报表抓取，都设置收支
            if (defaultStockInOutInputType(way, beginOrEndMark, isLeaf, itemsEntry, i)) {
                // For example, a manual-input member whose mark is not beginning matches here. The
                // same member marked beginning fails this check and lands in the period-begin
                // branch.
                entryRow.set("items_inputtype", PredictionInputTypeEnum.STOCK_IN_OUT.getNumber());

                // 设置期初录入
            } else if (defaultPeriodBeginPositionInputType(way, beginOrEndMark, isLeaf, itemsEntry, i)) {
                entryRow.set("items_inputtype", PredictionInputTypeEnum.PERIOD_BEGIN_POSITION.getNumber());
                // Only period-begin members are collected, so the rule lookup in the second pass
                // is limited to them.
                periodBeginPositionSubjectSet.add(subjectId);

                // 设置汇总项：汇总项
            } else if (WaysEnum.isSummaryItem(way)) {
                // Only summary members that are leaves, or whose row cannot be deleted, reach this
                // branch. Non-leaf deletable ones were already taken by the first two checks,
                // whatever their mark.
                entryRow.set("items_inputtype", PredictionInputTypeEnum.SUMMARY_ITEM.getNumber());

                // 设置公式项，并且设置公式参数
            } else if (WaysEnum.isFormulaTerm(way)) {
                entryRow.set("items_inputtype", PredictionInputTypeEnum.FORMULA_TERM.getNumber());
                String subjectFormulaDesc = subjectDy.getString("formula");
                String subjectFormula = subjectDy.getString("formulavalue_tag");

                // The formula JSON is stored only when the description is non-empty. Otherwise the
                // row gets the formula type with no input model value.
                if (StringUtils.isNotEmpty(subjectFormulaDesc)) {
                    entryRow.set("items_inputmodel_real_tag", InputModelSubjectFormulaDTO.getFormulaSaveJson(subjectFormulaDesc, subjectFormula));
                }
                // 其它方式默认逐笔输入
            } else {
                entryRow.set("items_inputtype", PredictionInputTypeEnum.STOCK_IN_OUT.getNumber());
            }
        }

        // 第二轮初始化录入值为期初录入时可选的期初值来源
        Map<Long, List<Long>> availableOpeningValueRuleMap = loadSysAvailableOpeningValueRuleMap(
                sysId, periodBeginPositionSubjectSet
        );
        // This pass runs after every type is set, because the rule lookup needs the complete set
        // of period-begin members.
        for (DynamicObject entryRow : itemsEntry) {
            DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
            Long subjectId = subjectDy.getLong("id");
            String inputType = entryRow.getString("items_inputtype");

            // A period-begin row with no matching enabled rule is left without an input model
            // value.
            if (Objects.equals(inputType, PredictionInputTypeEnum.PERIOD_BEGIN_POSITION.getNumber())
                    && availableOpeningValueRuleMap.containsKey(subjectId)
            ) {
                // Rule ids are joined with commas; for example, rules 11 and 12 for one member
                // become "11,12".
                String ruleIdStr = availableOpeningValueRuleMap.get(subjectId).stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(","));
                entryRow.set("items_inputmodel_real_tag", ruleIdStr);
            }
        }
    }


    private void buildRelatedDimEntry(DynamicObjectCollection relatedDimEntry, Long sysId) {
        // 除科目 和 度量外的基础维度
        List<String> filterDimType = Arrays.asList(
                DimsionEnums.SUBJECT.getNumber(),
                DimsionEnums.METRIC.getNumber()
        );

        // Loads the system's dimensions whose base data is neither subject nor metric. Only id is
        // selected, because the row stores the dimension object itself.
        Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache(
                "cff_dimension",
                "id",
                new QFilter[]{
                        new QFilter("bodysystem", "=", sysId),
                        new QFilter("basedata", "not in", filterDimType)
                }
        );

        // 基础维度加入相关维度分录
        if (!dimDyMap.isEmpty()) {
            dimDyMap.values().forEach(dimDy -> {
                DynamicObject entryRow = relatedDimEntry.addNew();
                initialRelatedDimEntryRow(entryRow, dimDy);
            });
        }

        // 计划金额之外的明细计划字段加入相关维度分录
        QFilter[] filters = new QFilter("bodysys", "in", sysId)
                .and("detaildimtype", "<>", DetailDimTypeEnum.PLAN_AMOUNT.getValue())
                .toArray();
        // Loads the system's detail plan fields other than the plan amount type, in sort order,
        // with the fields listed in DetailPlanFieldsProp.CONVERT_FIELDS. Their rows follow the
        // dimension rows.
        Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache(
                "cff_detailplanfields",
                DetailPlanFieldsProp.CONVERT_FIELDS,
                filters,
                "sort"
        );
        if (!detailDimMap.isEmpty()) {
            // Fields with an empty name are skipped, so they never become related dimension rows.
            detailDimMap.values().stream()
                    .filter(dy -> EmptyUtil.isNoEmpty(dy.getString("name")))
                    .forEach(detailFieldDy -> {
                        DynamicObject entryRow = relatedDimEntry.addNew();
                        initialRelatedDimEntryRow(entryRow, detailFieldDy);
                    });
        }
    }

    /**
     * 初始化相关维度分录行
     *
     * @param entryRow 分录行
     * @param dimDy    相关维度
     */
    private void initialRelatedDimEntryRow(DynamicObject entryRow, DynamicObject dimDy) {
        // The entity type name of the source object tells a dimension row from a detail field row.
        // Only rows from cff_dimension get multi-select set to true.
        String dimBdType = dimDy.getDataEntityType().getName();
        entryRow.set("id", GlobalIdUtil.genGlobalLongId());
        entryRow.set("relateddim_dimbdtype", dimBdType);
        entryRow.set("relateddim_dim", dimDy);
        Boolean checkMultiObj = Objects.equals(dimBdType, "cff_dimension");
        // 默认选择维度需要多选
        entryRow.set("relateddim_checkmultiobj", checkMultiObj);
    }

    /**
     * 加载体系下可选的期初值规则（状态启用）
     *
     * @param sysId         体系
     * @param subjectIdSet 对比项id
     * @return 每一个对比项可选的规则（可能有多条）
     */
    private Map<Long, List<Long>> loadSysAvailableOpeningValueRuleMap(Long sysId, Set<Long> subjectIdSet) {
        // With no period-begin members no rule can match, so the rule query is skipped and an
        // empty map is returned.
        if (CollectionUtils.isEmpty(subjectIdSet)) {
            return new HashMap<>(0);
        }

        Map<Object, DynamicObject> ruleMap = BusinessDataServiceHelper.loadFromCache(
                "cff_openingvaluerule",
                String.join(",", "id", "dimcombina"),
                new QFilter[]{
                        new QFilter("bodysys", "=", sysId),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                }
        );

        if (ruleMap.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, List<Long>> availableRuleMap = new HashMap<>(subjectIdSet.size());
        for (Map.Entry<Object, DynamicObject> entry : ruleMap.entrySet()) {
            Long ruleId = (Long) entry.getKey();
            DynamicObject dy = entry.getValue();
            // dimcombina holds a JSON list of dimension combinations, and rules with an empty
            // value are skipped.
            String dimCombinationJson = dy.getString("dimcombina");
            if (StringUtils.isEmpty(dimCombinationJson)) {
                continue;
            }

            // 存储与预测模型存在相同对比项的期初值规则ID
            List<OpenValueRuleDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(
                    dimCombinationJson, OpenValueRuleDimCombinaDTO.class
            );
            // findAny takes one matching member, so a rule whose combination names several
            // period-begin members is recorded under just one of them.
            Optional<OpenValueRuleDimCombinaDTO> sameSubjectDTOOpt = paramList.stream()
                    .filter(dto -> subjectIdSet.contains(dto.getDimensionMemberId()))
                    .findAny();
            if (!sameSubjectDTOOpt.isPresent()) {
                continue;
            }

            // 规则
            List<Long> ruleIds = availableRuleMap.computeIfAbsent(
                    sameSubjectDTOOpt.get().getDimensionMemberId(),
                    val -> new LinkedList<>()
            );
            ruleIds.add(ruleId);
        }

        return availableRuleMap;
    }

    /**
     * 是否默认使用逐笔输入
     *
     * @param way          路数
     * @param beginOrEndMark 期间标识
     * @param isLeaf       是否叶子节点
     * @return true - 是; false - 否
     */
    private boolean defaultStockInOutInputType(String way, String beginOrEndMark, boolean isLeaf, DynamicObjectCollection itemsEntry, int parentIndex) {
        // 期初之外的逐笔输入
        boolean stockInOutType = !Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber())
                && (
                Objects.equals(way, WaysEnum.MANUAL_INPUT.getValue())
                        || Objects.equals(way, WaysEnum.DETAILED_REPORT.getValue())
        );
        // 或者，非叶子节点的汇总项
        stockInOutType = stockInOutType || (
                Objects.equals(way, WaysEnum.SUMMARY_ITEM.getValue())
                        && !isLeaf
                        && TreeEntryProp.canDeleteTreeEntryRows(itemsEntry, new int[]{parentIndex})
                        && !Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber())
        );
        // Returns true for manual or detailed-report members whose mark is not beginning. It also
        // returns true for non-leaf summary members whose row can be deleted and whose mark is not
        // beginning. parentIndex is the current row index passed in by the caller.
        return stockInOutType;
    }

    /**
     * 是否默认使用期初录入
     *
     * @param way          路数
     * @param beginOrEndMark 期间标识
     * @param isLeaf       是否叶子节点
     * @return true - 是; false - 否
     */
    private boolean defaultPeriodBeginPositionInputType(String way, String beginOrEndMark, boolean isLeaf, DynamicObjectCollection itemsEntry, int parentIndex) {
        // 期初逐笔输入
        boolean defaultPeriodBeginPositionType = Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber())
                && (
                Objects.equals(way, WaysEnum.MANUAL_INPUT.getValue())
                        || Objects.equals(way, WaysEnum.DETAILED_REPORT.getValue())
        );
        // 或者，非叶子节点的汇总项
        defaultPeriodBeginPositionType = defaultPeriodBeginPositionType || (
                Objects.equals(way, WaysEnum.SUMMARY_ITEM.getValue())
                        && !isLeaf
                        && TreeEntryProp.canDeleteTreeEntryRows(itemsEntry, new int[]{parentIndex})
                        && Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber())
        );
        // Same test as the stock in/out check with the mark condition inverted. For any manual,
        // report or deletable non-leaf summary member, exactly one of the two checks is true.
        return defaultPeriodBeginPositionType;
    }
}
