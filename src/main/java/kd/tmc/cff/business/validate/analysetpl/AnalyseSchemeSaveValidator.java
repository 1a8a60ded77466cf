/*
 * Checks analysis schemes before they are saved and adds an error message to each entity that
 * breaks a rule. validate first loads, in one query, the schemes already stored for the prediction
 * models in the batch, then runs three checks on each entity: the dashboard chart rows, the row
 * and column dimension layout plus analysis metrics (fixed template type only), and a per-model
 * limit of five schemes. The scheme map is shared across the loop and grows as new schemes pass,
 * so entities later in the same batch count the earlier ones toward the limit. Most checks stop at
 * their first error, so one entity gets at most one message per check.
 */
package kd.tmc.cff.business.validate.analysetpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.ChartDataSetStsEnum;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.DimLevelEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionMemberScopeEnum;
import kd.tmc.cff.common.enums.TemplateTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>创建保存操作校验器</p>
 *
 */
public class AnalyseSchemeSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds no fields beyond those the base validator selects.
        return super.getSelector();
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Built once for the whole batch, not per entity, so the limit check can see schemes
        // accepted earlier in this same loop.
        Map<Long, Set<Long>> predictionModel2SchemeMap = loadExistPredictionModel2SchemeMap(extendedDataEntities);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // All three checks run for every entity; an error in one does not skip the others.
            validateAnalysePanel(extendedDataEntity);
            validateAnalyseReportSetting(extendedDataEntity);
            validatePredictionModelMaxSchemeSize(extendedDataEntity, predictionModel2SchemeMap);
        }
    }

    /**
     * 检测分析报表设置
     *
     * @param extendedDataEntity 扩展实体对象
     */
    private void validateAnalyseReportSetting(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String templateType = dataEntity.getString("templatetype");
        // Only fixed templates have their row/column layout and analysis metrics checked; other
        // template types pass this step without checks.
        if (Objects.equals(TemplateTypeEnum.FIXED.getValue(), templateType)) {
            fixValidator(extendedDataEntity);
        }
    }

    /**
     * 校验分析看板设置
     *
     * @param extendedDataEntity 扩展数据实体
     */
    private void validateAnalysePanel(ExtendedDataEntity extendedDataEntity) {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection chartEntry = dataEntity.getDynamicObjectCollection("chart_entry");
        // Counts only rows whose component type is the business chart; other component rows do not
        // count toward the limit of four.
        final long bizChartSize = chartEntry.stream()
                .filter(entryRow -> {
                    String componentType = entryRow.getString("chart_comptype");
                    return Objects.equals(ComponentTypeEnum.BIZ_CHART.getValue(), componentType);
                })
                .count();
        if (bizChartSize > 4L) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("分析看板设置中的业务指标数量不允许超过4个，请检查。",
                            "AnalyseSchemeSaveValidator_13",
                            "tmc-cff-business",
                            new Object[0]));
            // Returning here means the missing-data-range check below is skipped, so the user sees
            // only the count error until it is fixed.
            return;
        }
        // Collects the display names of chart rows still in the waiting data-set state; rows whose
        // use type maps to no enum are dropped rather than failing.
        final List<String> waitStsUseTypeList = chartEntry.stream()
                .filter(entryRow -> {
                    String chartSetSts = entryRow.getString("chart_setsts");
                    return Objects.equals(ChartDataSetStsEnum.WAIT.getValue(), chartSetSts);
                })
                .map(entryRow -> entryRow.getString("chart_usetype"))
                .map(useType -> UseTypeEnum.getEnum(useType))
                .filter(Objects::nonNull)
                .map(UseTypeEnum::getName)
                .collect(Collectors.toList());
        // If no row is waiting, or none of the waiting rows has a known use type, there is nothing
        // to report.
        if (EmptyUtil.isEmpty(waitStsUseTypeList)) {
            return;
        }
        // All waiting components go into one message, e.g. two waiting rows with use types named A
        // and B give "A、B".
        String errorMsg = String.format(ResManager.loadKDString("保存失败。分析看板设置中的“%1$s”组件尚未设置数据范围，请检查。",
                        "AnalyseSchemeSaveValidator_14",
                        "tmc-cff-business",
                        new Object[0]),
                String.join("、", waitStsUseTypeList));
        addErrorMessage(extendedDataEntity, errorMsg);
    }

    /**
     * 固定模板类型的校验
     *
     * @param extendedDataEntity 扩展实体对象
     */
    private void fixValidator(ExtendedDataEntity extendedDataEntity) {
        //校验行维布局设置
        validateRowDimLayout(extendedDataEntity);
        //校验列维布局设置
        validateColDimLayout(extendedDataEntity);
        //校验统计分析指标设置
        validateAnalyseIndex(extendedDataEntity);
    }

    /**
     * 校验行维布局设置
     *
     * @param extendedDataEntity 扩展实体对象
     */
    private void validateRowDimLayout(ExtendedDataEntity extendedDataEntity) {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection rowDimSetting = dataEntity.getDynamicObjectCollection("rowdimlyt_entry");
        // A fixed template with no row dimensions is allowed.
        if (CollectionUtils.isEmpty(rowDimSetting)) {
            return;
        }
        // The level must be present on every row before it can be sorted with getInt below.
        final boolean anyMatch = rowDimSetting.stream()
                .map(item -> item.getString("rowdimlyt_level"))
                .anyMatch(EmptyUtil::isEmpty);
        if (anyMatch) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。",
                    "AnalyseSchemeSaveValidator_0",
                    "tmc-cff-business",
                    new Object[0]));
            return;
        }
        // Checked before sorting so later code can assume at most two rows.
        if (rowDimSetting.size() > 2) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局保存失败，行维数量不可超过2个，请确认后再操作。",
                    "AnalyseSchemeSaveValidator_1",
                    "tmc-cff-business",
                    new Object[0]));
            return;
        }
        // Sorting by level puts the lowest level first, so the checks below can look at the first
        // row to see whether a level-one row exists.
        final List<DynamicObject> rowDimDyList = rowDimSetting.stream()
                .sorted((left, right) -> {
                    int level1 = left.getInt("rowdimlyt_level");
                    int level2 = right.getInt("rowdimlyt_level");
                    return level1 - level2;
                })
                .collect(Collectors.toList());
        DynamicObject oneObj = rowDimDyList.get(0);
        if (rowDimDyList.size() == 2) {
            DynamicObject twoObj = rowDimDyList.get(1);
            // Levels are compared as strings; two rows with the same level would make the ordering
            // of first and second dimension ambiguous.
            if (Objects.equals(oneObj.getString("rowdimlyt_level"), twoObj.getString("rowdimlyt_level"))) {
                String areaName = ResManager.loadKDString("行分区", "AnalyseSchemeSaveValidator_9", "tmc-cff-business", new Object[0]);
                String errorMsg = String.format(ResManager.loadKDString("请确认分析报表设置“%1$s”中“%2$s”和“%3$s”行列维级别，不可相同。",
                                "AnalyseSchemeSaveValidator_2",
                                "tmc-cff-business",
                                new Object[0]),
                        areaName,
                        oneObj.getDynamicObject("rowdimlyt_dim").getString("cffname"),
                        twoObj.getDynamicObject("rowdimlyt_dim").getString("cffname"));
                addErrorMessage(extendedDataEntity, errorMsg);
                return;
            }
            //校验计数
            int oneSize = oneObj.getDynamicObjectCollection("rowdimlyt_member").size();
            int twoSize = twoObj.getDynamicObjectCollection("rowdimlyt_member").size();
            if (oneSize * twoSize > 10000) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存预览失败，一级行维固定成员数量*二级行维固定成员数量不可大于10000，请确认成员范围。",
                        "AnalyseSchemeSaveValidator_7",
                        "tmc-cff-business",
                        new Object[0]));
                return;
            }
        }
        // After the sort, a lowest level equal to TWO means no row is at level one, which covers
        // both a single row and two rows.
        int rowDimOneLevelValue = DimLevelEnum.TWO.getValue();
        if (rowDimOneLevelValue == oneObj.getInt("rowdimlyt_level")) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。",
                    "AnalyseSchemeSaveValidator_3",
                    "tmc-cff-business",
                    new Object[0]));
            return;
        }
        // Runs only when all earlier checks passed; each row with a fixed member scope must have
        // at least one member.
        rowDimDyList.forEach(entryRow -> checkMemberCSizeIfNeed(extendedDataEntity, entryRow, DimLocationEnum.ROW));
    }

    /**
     * 校验列维布局设置
     *
     * @param extendedDataEntity 扩展实体对象
     */
    private void validateColDimLayout(ExtendedDataEntity extendedDataEntity) {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection colDimSetting = dataEntity.getDynamicObjectCollection("coldimlyt_entry");
        // A fixed template with no column dimensions is allowed.
        if (CollectionUtils.isEmpty(colDimSetting)) {
            return;
        }
        final boolean anyMatch = colDimSetting.stream()
                .map(item -> item.getString("coldimlyt_level"))
                .anyMatch(EmptyUtil::isEmpty);
        if (anyMatch) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。",
                    "AnalyseSchemeSaveValidator_0",
                    "tmc-cff-business",
                    new Object[0]));
            return;
        }
        // Up to three column levels are allowed, unlike two for rows.
        if (colDimSetting.size() > 3) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局保存失败，列维数量不可超过3个，请确认后再操作。",
                    "AnalyseSchemeSaveValidator_4",
                    "tmc-cff-business",
                    new Object[0]));
            return;
        }
        final List<DynamicObject> colDimDyList = colDimSetting.stream()
                .sorted((left, right) -> {
                    int level1 = left.getInt("coldimlyt_level");
                    int level2 = right.getInt("coldimlyt_level");
                    return level1 - level2;
                })
                .collect(Collectors.toList());
        if (colDimDyList.size() > 1) {
            // Records each distinct level that survived the duplicate check; the value 1 is only a
            // marker and only the keys are read.
            final Map<Integer, Integer> levelMap = new HashMap<>(2);
            for (int j = 0; j < colDimDyList.size(); j++) {
                DynamicObject jObj = colDimDyList.get(j);
                int jLevel = jObj.getInt("coldimlyt_level");
                // Pairwise comparison of every later row against row j finds any repeated level;
                // with at most three rows this is at most three comparisons.
                for (int i = j + 1; i < colDimDyList.size(); i++) {
                    final DynamicObject iObj = colDimDyList.get(i);
                    int iLevel = iObj.getInt("coldimlyt_level");
                    if (jLevel == iLevel) {
                        String areaName = ResManager.loadKDString("列分区", "AnalyseSchemeSaveValidator_10", "tmc-cff-business", new Object[0]);
                        String errorMsg = String.format(ResManager.loadKDString("请确认分析报表设置“%1$s”中“%2$s”和“%3$s”行列维级别，不可相同。",
                                        "AnalyseSchemeSaveValidator_2",
                                        "tmc-cff-business",
                                        new Object[0]),
                                areaName,
                                jObj.getDynamicObject("coldimlyt_dim").getString("cffname"),
                                iObj.getDynamicObject("coldimlyt_dim").getString("cffname"));
                        addErrorMessage(extendedDataEntity, errorMsg);
                        // Stops at the first duplicate pair, so only one message is added even if
                        // several pairs clash.
                        return;
                    }
                }
                levelMap.put(jLevel, 1);
            }
            // Levels must start at one; with two or three rows, a missing level one is reported
            // first, and only then a missing level two.
            if (!levelMap.containsKey(DimLevelEnum.ONE.getValue())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级或者三级。",
                        "AnalyseSchemeSaveValidator_5",
                        "tmc-cff-business",
                        new Object[0]));
                return;
            } else if (!levelMap.containsKey(DimLevelEnum.TWO.getValue())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。",
                        "AnalyseSchemeSaveValidator_6",
                        "tmc-cff-business",
                        new Object[0]));
                return;
            }
            // Each column over 100 members gets its own message, so one entity can receive several
            // here; processing continues afterwards.
            colDimDyList.forEach(dynamicObject -> checkColMemberCount(extendedDataEntity, dynamicObject));
        }
        // A single column row skips the loop above, so its level is checked here directly: it must
        // not be TWO or THREE.
        if (colDimDyList.size() == 1) {
            final DynamicObject theOnlyOne = colDimDyList.get(0);
            int level = theOnlyOne.getInt("coldimlyt_level");
            int colDimOneLevelValue = DimLevelEnum.TWO.getValue();
            if (colDimOneLevelValue == level) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。",
                        "AnalyseSchemeSaveValidator_3",
                        "tmc-cff-business",
                        new Object[0]));
                return;
            }
            int colDimTwoLevelValue = DimLevelEnum.THREE.getValue();
            if (colDimTwoLevelValue == level) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。",
                        "AnalyseSchemeSaveValidator_6",
                        "tmc-cff-business",
                        new Object[0]));
                return;
            }
        }
        // Reached for one row and for several rows alike once the level checks pass; it checks
        // fixed-scope rows for an empty member list.
        colDimDyList.forEach(entryRow -> checkMemberCSizeIfNeed(extendedDataEntity, entryRow, DimLocationEnum.COL));
    }

    /**
     * 校验统计分析指标
     *
     * @param extendedDataEntity 扩展实体对象
     */
    private void validateAnalyseIndex(ExtendedDataEntity extendedDataEntity) {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection analyseIdxColl = dataEntity.getDynamicObjectCollection("analyseidx_entry");
        // The count is checked before the rows, so five or more metric rows give only the count
        // error.
        if (analyseIdxColl.size() > 4) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("分析报表设置中统计分析指标数量不允许超过4个。",
                            "AnalyseSchemeSaveValidator_12",
                            "tmc-cff-business",
                            new Object[0]));
            return;
        }
        // Only the first empty metric row is reported; the loop stops there.
        for (DynamicObject entryRow : analyseIdxColl) {
            final DynamicObject metricDy = entryRow.getDynamicObject("analyseidx_metric");
            if (EmptyUtil.isEmpty(metricDy)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("分析报表设置中统计分析指标不允许为空。",
                                "AnalyseSchemeSaveValidator_15",
                                "tmc-cff-business",
                                new Object[0]));
                return;
            }
        }
    }

    /**
     * 校验列维成员数量不超过100个
     *
     * @param dataEntity    扩展实体对象
     * @param dynamicObject 列维布局行
     */
    private void checkColMemberCount(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        int count = dynamicObject.getDynamicObjectCollection("coldimlyt_member").size();
        // The limit applies per column, e.g. 101 members fails and 100 passes; the error names the
        // dimension through its cffname.
        if (count > 100) {
            final DynamicObject dimObject = dynamicObject.getDynamicObject("coldimlyt_dim");
            final String dimName = dimObject.getString("cffname");
            final String errorMsg = ResManager.loadKDString("保存预览失败，列维【%1$s】成员数量不可超过100个，请确认成员范围。",
                    "AnalyseSchemeSaveValidator_8",
                    "tmc-cff-business",
                    new Object[0]);
            addErrorMessage(dataEntity, String.format(errorMsg, dimName));
        }
    }

    /**
     * <p>校验维度成员是否为空</p>
     *
     * @param extendedDataEntity 扩展实体对象
     * @param entryRow           条目行
     * @param locationEnum       维度位置（行或列）
     */
    private void checkMemberCSizeIfNeed(ExtendedDataEntity extendedDataEntity, DynamicObject entryRow, DimLocationEnum locationEnum) {
        String memberScopeProp;
        String memberProp;
        String areaName;
        String dimProp;
        // Row and column entries share the same check, with each location reading its own
        // properties and area label; any location other than ROW is treated as column.
        if (locationEnum == DimLocationEnum.ROW) {
            memberScopeProp = "rowdimlyt_memberscope";
            memberProp = "rowdimlyt_member";
            areaName = ResManager.loadKDString("行分区", "AnalyseSchemeSaveValidator_9", "tmc-cff-business", new Object[0]);
            dimProp = "rowdimlyt_dim";
        } else {
            memberScopeProp = "coldimlyt_memberscope";
            memberProp = "coldimlyt_member";
            areaName = ResManager.loadKDString("列分区", "AnalyseSchemeSaveValidator_10", "tmc-cff-business", new Object[0]);
            dimProp = "coldimlyt_dim";
        }
        final String memberScope = entryRow.getString(memberScopeProp);
        // Only the fixed-member scope needs an explicit member list; other scopes are not checked
        // here.
        if (Objects.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue(), memberScope)) {
            final DynamicObjectCollection memberDyColl = entryRow.getDynamicObjectCollection(memberProp);
            if (CollectionUtils.isEmpty(memberDyColl)) {
                String errorMsg = String.format(ResManager.loadKDString("保存失败。分析报表设置中的“%1$s”下“%2$s”的维度成员范围不允许为空。",
                                "AnalyseSchemeSaveValidator_11",
                                "tmc-cff-business",
                                new Object[0]),
                        areaName,
                        entryRow.getDynamicObject(dimProp).getString("cffname"));
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验预测模型下的方案数量，已达到5个时新增方案提示错误
     *
     * @param extendedDataEntity             扩展实体对象
     * @param existPredictionModel2SchemeMap 预测模型与已存在方案的映射
     */
    private void validatePredictionModelMaxSchemeSize(ExtendedDataEntity extendedDataEntity,
                                                      Map<Long, Set<Long>> existPredictionModel2SchemeMap) {
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Long schemeId = dataEntity.getLong("id");
        Long predictionModelId = dataEntity.getLong("predictionmodel.id");
        // computeIfAbsent puts an empty set into the shared map for a model that had no stored
        // schemes, so later entities of the same model see it too.
        Set<Long> schemeIdSet = existPredictionModel2SchemeMap.computeIfAbsent(predictionModelId, val -> new HashSet<>(8, 1.0F));
        // A scheme already in the set is being saved again rather than added, so it is never
        // blocked by the limit.
        if (schemeIdSet.contains(schemeId)) {
            return;
        }
        // The limit is five schemes per model, e.g. four stored plus one new pass, but a sixth is
        // rejected.
        if (schemeIdSet.size() >= 5) {
            String errorMsg = String.format(ResManager.loadKDString("操作失败，一个体系下最多可创建%1$s个分析方案，请选择已有记录进行修改。",
                            "AnalyseSchemeSaveValidator_16",
                            "tmc-cff-business",
                            new Object[0]),
                    5);
            addErrorMessage(extendedDataEntity, errorMsg);
            return;
        }
        // Counting the accepted scheme here makes the limit hold across the batch: with four
        // stored, the first new scheme passes and raises the count to five, and the second new one
        // fails.
        schemeIdSet.add(schemeId);
    }

    /**
     * 加载已经存在的系统预测模型方案
     *
     * @param extendedDataEntities 需要操作的数据实体
     * @return 返回映射，key:预测模型的主键，value：已经存在的方案主键
     */
    private Map<Long, Set<Long>> loadExistPredictionModel2SchemeMap(ExtendedDataEntity[] extendedDataEntities) {
        // An empty batch needs no query; the empty map is still safe for computeIfAbsent in the
        // limit check.
        if (EmptyUtil.isEmpty(extendedDataEntities)) {
            return new HashMap<>(0);
        }
        //需要操作的预测模型主键
        final Set<Long> predictionModelPkSet = new HashSet<>(8, 1.0F);
        final Set<Long> systemPkSet = new HashSet<>(8, 1.0F);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long predictionModelId = dataEntity.getLong("predictionmodel.id");
            // Entities without a prediction model or system id add nothing to the filter sets.
            if (EmptyUtil.isNoEmpty(predictionModelId)) {
                predictionModelPkSet.add(predictionModelId);
            }
            Long systemId = dataEntity.getLong("bodysys.id");
            if (EmptyUtil.isNoEmpty(systemId)) {
                systemPkSet.add(systemId);
            }
        }
        // Reads only the scheme id and its model id; the filter needs both the system and the
        // model to be among those in the batch.
        final DynamicObjectCollection existSchemeDyColl = QueryServiceHelper.query(
                "cff_analyse_scheme",
                String.join(",",
                        "id",
                        "predictionmodel.id"
                ),
                new QFilter("bodysys", "in", systemPkSet)
                        .and("predictionmodel", "in", predictionModelPkSet)
                        .toArray()
        );
        // Results are grouped by model id only, so schemes of one model under different systems in
        // the batch share one set.
        Map<Long, Set<Long>> predictionModel2SchemeMap = new HashMap<>(predictionModelPkSet.size());
        for (DynamicObject schemeDy : existSchemeDyColl) {
            final Long predictionModelPk = schemeDy.getLong("predictionmodel.id");
            final Long schemePk = schemeDy.getLong("id");
            // A model with no stored scheme gets no key here; the limit check adds an empty set
            // for it on demand.
            Set<Long> schemeIdSet = predictionModel2SchemeMap.computeIfAbsent(predictionModelPk, val -> new HashSet<>(8, 1.0F));
            schemeIdSet.add(schemePk);
        }
        return predictionModel2SchemeMap;
    }
}
