/*
 * Builds cell formulas for an analysis report and then evaluates them one period at a time. Three
 * generators read the report's data rows, or the keys of the data map when there are no rows, and
 * each produces one kind of formula. Summary cells add up their child subjects. Formula-term cells
 * come from a parsed expression string. Period-begin cells point at a linked subject in the
 * previous period. Each formula's left value is the cell's own dimension key, and each operand is
 * that key with the subject or period member swapped. Both calculate methods gather every formula
 * once, pick the ones whose target cell lies in each predicted period, and hand that set to a
 * manager that visits and computes it.
 */
package kd.tmc.cff.business.service.formula.impl;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.formula.ConstantOperationVal;
import kd.tmc.cff.business.dto.formula.Formula;
import kd.tmc.cff.business.dto.formula.FormulaOperationVal;
import kd.tmc.cff.business.dto.formula.FormulaOperatorSymbol;
import kd.tmc.cff.business.dto.formula.IFormulaOperator;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.service.formula.MultiValueFormulaManager;
import kd.tmc.cff.business.service.formula.ReportCalculateService;
import kd.tmc.cff.business.service.formula.ReportFormulaManager;
import kd.tmc.cff.business.utils.FormulaUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FormulaSymbolEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表计算服务实现
 *
 */
public class ReportCalculateServiceImpl implements ReportCalculateService {

    private static final Log logger = LogFactory.getLog(ReportCalculateServiceImpl.class);

    /**
     * Returns nothing; results are applied through a ReportFormulaManager built on the report.
     * Formulas are generated once for all periods and then filtered per period. The one manager
     * instance is re-initialised with each period's map before visitAll runs.
     */
    @Override
    public void calculateReportForPredictAnalyse(final ReportCalculateDTO calculateDTO) {
        // Only the DTO and its report are checked here; the system and the model DTO are used
        // further down without their own checks.
        if (calculateDTO == null || calculateDTO.getReport() == null) {
            throw new IllegalArgumentException("CalculateDTO and its report cannot be null.");
        }

        AnalyseReportDTO report = calculateDTO.getReport();
        // 1、生成单元格公式
        List<Formula> allFormulas = new ArrayList<>(16);
        // 生成合计项汇总公式
        allFormulas.addAll(this.generateSummaryFormula(calculateDTO));
        // 生成自定义公式项
        allFormulas.addAll(this.generateCustomFormula(calculateDTO));
        // 生成期初期余额公式
        if (calculateDTO.isNeedCalcBeginEndPeriod()) {
            // Begin/end formulas are added last, so a cell that already has a summary or custom
            // formula keeps that formula when the per-period map drops duplicate keys.
            allFormulas.addAll(this.generateBeginEndPeriodFormula(calculateDTO));
        }

        // Periods are computed in the order of this list, one manager pass each.
        List<Long> predictPeriodScope = report.getPredictPeriodScope();
        // 2、初始化模型管理器
        FundPlanSystem system = calculateDTO.getSystem();
        // The period dimension's id is used to read the period member out of each formula target's
        // key.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        ReportFormulaManager reportFormulaManager = new ReportFormulaManager(report);
        for (Long periodId : predictPeriodScope) {
            // A formula is kept only if it has a named left value whose period member is non-empty
            // and equals periodId. Long.equals matches only another Long of the same value, so an
            // Integer member never matches. If two formulas share a target key, the first one
            // wins, in the order summary, custom, begin/end.
            Map<DimensionInfoBean, Formula> formulaMap = allFormulas.stream()
                    .filter(i -> Objects.nonNull(i.getLeftVal()) && Objects.nonNull(i.getLeftVal().getName()))
                    .filter(i -> {
                        DimensionInfoBean dim = i.getLeftVal().getName();
                        Object colPeriodId = dim.getMemberByDimensionId(periodDim.getId());
                        return EmptyUtil.isNoEmpty(colPeriodId) && periodId.equals(colPeriodId);
                    }).collect(Collectors.toMap(k -> k.getLeftVal().getName(), v -> v, (a, b) -> a));
            // Replaces the manager's formulas with this period's set before visiting.
            reportFormulaManager.initManager(formulaMap);
            // 3、访问并计算公式
            reportFormulaManager.visitAll();
        }
    }

    /**
     * 多维矩阵计算
     */
    @Override
    public ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> calculateForMultiValue(final ReportCalculateDTO calculateDTO) {
        // With an empty data map the method returns null rather than an empty map, and no formulas
        // are built.
        if (EmptyUtil.isEmpty(calculateDTO.getDataMap()))
            return null;
        AnalyseReportDTO report = calculateDTO.getReport();
        // 1、生成单元格公式
        List<Formula> allFormulas = new ArrayList<>(16);
        // 生成合计项汇总公式
        allFormulas.addAll(this.generateSummaryFormula(calculateDTO));
        // 生成自定义公式项
        allFormulas.addAll(this.generateCustomFormula(calculateDTO));
        // 生成期初期余额公式
        if (calculateDTO.isNeedCalcBeginEndPeriod()) {
            allFormulas.addAll(this.generateBeginEndPeriodFormula(calculateDTO));
        }

        List<Long> predictPeriodScope = report.getPredictPeriodScope();
        // 2、初始化模型管理器
        FundPlanSystem system = calculateDTO.getSystem();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The data map is set once and shared by every period pass. Only the formula map changes
        // between passes.
        MultiValueFormulaManager manager = new MultiValueFormulaManager();
        manager.setDataMap(calculateDTO.getDataMap());
        for (Long periodId : predictPeriodScope) {
            Map<DimensionInfoBean, Formula> formulaMap = allFormulas.stream()
                    .filter(i -> Objects.nonNull(i.getLeftVal()) && Objects.nonNull(i.getLeftVal().getName()))
                    .filter(i -> {
                        DimensionInfoBean dim = i.getLeftVal().getName();
                        Object colPeriodId = dim.getMemberByDimensionId(periodDim.getId());
                        return EmptyUtil.isNoEmpty(colPeriodId) && periodId.equals(colPeriodId);
                    }).collect(Collectors.toMap(k -> k.getLeftVal().getName(), v -> v, (a, b) -> a));

            // The formula map must be set before initManager, which takes no argument of its own.
            manager.setFormulaMap(formulaMap);
            manager.initManager();
            // 3、访问并计算公式
            manager.visitAll();
        }
        // Returns whatever data map the manager holds after the last period has been visited.
        return manager.getDataMap();
    }

    /**
     * 生成合计项公式
     */
    public List<Formula> generateSummaryFormula(final ReportCalculateDTO calculateDTO) {
        // Fails fast when the DTO is null, before any dimension or model lookup.
        CffAssertUtil.isNotNull(calculateDTO, "CalculateDTO cannot be null.");
        // 1、数据定义
        AnalyseReportDTO report = calculateDTO.getReport();
        FundPlanSystem system = calculateDTO.getSystem();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 2、提取合计项预测模型
        PredictionModelDTO modelDTO = calculateDTO.getModelDTO();
        // Only SUMMARY_ITEM prediction items, keyed by subject id; if a subject id repeats, the
        // first item is kept.
        final Map<Long, PredictionModelDTO.PredictionItem> itemMap = modelDTO.getPredictionItemList().stream()
                .filter(i -> i.getPredictionInputType() == PredictionInputTypeEnum.SUMMARY_ITEM)
                .collect(Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, Function.identity(), (a, b) -> a));

        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap = calculateDTO.getDataMap();
        List<ReportDataDTO> reportDataList = report.getReportDataList();

        // 3、读取报表记录
        List<Formula> result = new ArrayList<>(16);
        // Report rows take precedence. The data map's keys are scanned only when the report has no
        // rows, and with neither source the result is empty.
        if (EmptyUtil.isNoEmpty(reportDataList)) {
            for (ReportDataDTO reportData : reportDataList) {
                this.buildSummaryFormula(reportData.getDimensionInfoBean(), subjectDim, itemMap, result);
            }
        } else if (EmptyUtil.isNoEmpty(dataMap)) {
            for (Map.Entry<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dimensionInfoBeanMapEntry : dataMap.entrySet()) {
                this.buildSummaryFormula(dimensionInfoBeanMapEntry.getKey(), subjectDim, itemMap, result);
            }
        }
        return result;
    }

    /**
     * Adds a formula only when the cell has a subject member, that subject is a summary item, and
     * the item has children. For example, a cell (subject S, period P) where S has children A and
     * B yields (S,P) = (A,P) + (B,P).
     */
    private void buildSummaryFormula(DimensionInfoBean dimensionInfoBean, Dimension subjectDim,
                                     Map<Long, PredictionModelDTO.PredictionItem> itemMap, List<Formula> result) {
        // 4、找到对应的预测项
        Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
        if (subjectId == null) return;

        // The subject member must be a Long, or this cast throws ClassCastException.
        PredictionModelDTO.PredictionItem predictionItem = itemMap.get((Long) subjectId);
        if (predictionItem == null) return;

        // 5、找到下级报表数据项
        List<DimensionInfoBean> childDimInfo = this.findChildReportData(dimensionInfoBean, predictionItem, subjectDim.getId());
        if (EmptyUtil.isEmpty(childDimInfo)) return;

        // 6、生成公式
        Formula formula = generateFormula(dimensionInfoBean, childDimInfo);
        result.add(formula);
    }

    /**
     * 生成自定义公式
     */
    public List<Formula> generateCustomFormula(final ReportCalculateDTO calculateDTO) {
        CffAssertUtil.isNotNull(calculateDTO, "CalculateDTO cannot be null.");
        // 1、数据定义
        AnalyseReportDTO report = calculateDTO.getReport();
        FundPlanSystem system = calculateDTO.getSystem();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 2、提取预测模型
        PredictionModelDTO modelDTO = calculateDTO.getModelDTO();
        // 预测项模型
        final Map<Long, PredictionModelDTO.PredictionItem> itemMap = modelDTO.getPredictionItemList().stream()
                .collect(Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, Function.identity(), (a, b) -> a));

        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap = calculateDTO.getDataMap();
        List<ReportDataDTO> reportDataList = report.getReportDataList();

        // 3、读取报表记录
        List<Formula> result = new ArrayList<>(16);

        // Uses the same source rule as the summary generator: report rows first, otherwise the
        // data map's keys.
        if (EmptyUtil.isNoEmpty(reportDataList)) {
            for (ReportDataDTO reportData : reportDataList) {
                this.buildCustomFormula(reportData.getDimensionInfoBean(), subjectDim, itemMap, result);
            }
        } else if (EmptyUtil.isNoEmpty(dataMap)) {
            for (Map.Entry<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dimensionInfoBeanMapEntry : dataMap.entrySet()) {
                this.buildCustomFormula(dimensionInfoBeanMapEntry.getKey(), subjectDim, itemMap, result);
            }
        }
        return result;
    }

    /**
     * Adds a formula only for FORMULA_TERM items whose stored input model is non-empty, parses
     * into an instance, and converts into a formula.
     */
    private void buildCustomFormula(DimensionInfoBean dimensionInfoBean, Dimension subjectDim,
                                    Map<Long, PredictionModelDTO.PredictionItem> itemMap, List<Formula> result) {
        // 4、找到对应的预测项
        Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
        if (subjectId == null) return;

        PredictionModelDTO.PredictionItem predictionItem = itemMap.get((Long) subjectId);
        // Returns early on a missing item or any other input type, so summary and begin-position
        // subjects never receive a custom formula.
        if (predictionItem == null || predictionItem.getPredictionInputType() != PredictionInputTypeEnum.FORMULA_TERM)
            return;
        String formulaStr = predictionItem.getInputModel();
        if (EmptyUtil.isEmpty(formulaStr)) return;

        // The item's input model string is turned into an object carrying the expression; an empty
        // result means the cell gets no formula.
        InputModelSubjectFormulaDTO instance = InputModelSubjectFormulaDTO.getInstance(formulaStr);
        if (EmptyUtil.isEmpty(instance)) return;

        Formula formula = this.convertFormula(instance.getExpression(), dimensionInfoBean, subjectDim);
        if (EmptyUtil.isEmpty(formula)) return;

        result.add(formula);
    }

    /**
     * Turns an expression into a formula whose operator deque keeps the token order of the
     * parser's queue. Tokens that match a FormulaSymbolEnum symbol become operators. Bracketed
     * numeric tokens become subject references in the same cell coordinates. Plain numbers become
     * constants. Any other token is dropped silently.
     */
    private Formula convertFormula(String formulaStr, DimensionInfoBean dataBean, Dimension subjectDim) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();

        leftOperationVal.setName(dataBean);
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Every "SUM(" is rewritten to "(", so SUM(a+b) is evaluated as the plain group (a+b). The
        // match is case-sensitive, so "sum(" is left unchanged.
        formulaStr = formulaStr.replaceAll("SUM\\(", "\\(");
        FormulaUtils.ExpressionParser.ParseResult parseResult = FormulaUtils.parseExpress(formulaStr);
        // A failed parse yields null, and the caller then skips the cell.
        if (parseResult == null) return null;

        // Maps each operator symbol string to its enum; if two constants share a symbol, the first
        // declared one wins.
        Map<String, FormulaSymbolEnum> symBolMap = Arrays.stream(FormulaSymbolEnum.values()).collect(Collectors.toMap(FormulaSymbolEnum::getSymbol, v -> v, (a, b) -> a));
        Queue<String> parsedQueue = parseResult.getParsedQueue();
        for (String excelPost : parsedQueue) {
            FormulaSymbolEnum formulaSymbolEnum = symBolMap.get(excelPost);
            if (EmptyUtil.isNoEmpty(formulaSymbolEnum)) {
                operator.add(new FormulaOperatorSymbol(formulaSymbolEnum));
                continue;
            }
            // 判断是科目变量还是数值
            if (excelPost.contains("[") && excelPost.contains("]")) {
                // 拆分科目变量
                String replaceStr = excelPost.replace("[", "").replace("]", "");
                // A bracketed token that is not numeric once the brackets are removed adds no
                // operand at all.
                if (!NumberUtils.isNumber(replaceStr)) continue;

                Long subjectId = Long.valueOf(replaceStr);
                FormulaOperationVal rightVal = new FormulaOperationVal();
                // If EmptyUtil judges the id empty, the operand is still added, but without a
                // name.
                if (!EmptyUtil.isEmpty(subjectId)) {
                    // Operand key: the target cell with only its subject replaced. For example,
                    // target (subject 100, period P1) and token "[200]" give operand (subject 200,
                    // period P1).
                    DimensionInfoBean copy = dataBean.copy();
                    copy.replaceValueIfContains(subjectDim.getId(), subjectId);
                    rightVal.setName(copy);
                }
                operator.add(rightVal);
            }
            // This check is separate from the bracket branch, not an else. A bare number such as
            // "5" becomes a constant, and its text is kept as the value.
            if (NumberUtils.isNumber(excelPost)) {
                // 拆分常数
                ConstantOperationVal rightVal = new ConstantOperationVal();
                rightVal.setValue(excelPost);
                operator.add(rightVal);
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 生成期初期末公式
     */
    public List<Formula> generateBeginEndPeriodFormula(final ReportCalculateDTO calculateDTO) {
        // 1、数据定义
        AnalyseReportDTO report = calculateDTO.getReport();
        // No null assertion here, unlike the other two generators; the DTO, its report and its
        // system are used directly.
        FundPlanSystem system = calculateDTO.getSystem();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 2、提取预测模型
        PredictionModelDTO modelDTO = calculateDTO.getModelDTO();
        // 获取期初期末科目Map<关联科目Id, 期初期末科目Id>
        final Map<Long, Long> beginEndSubjectMap = getBeginEndSubjectMap(system);
        // 获取计划期间（左侧表头的期间，不含期初期余）
        List<Long> periodScope = calculateDTO.getPeriodScope();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Indexes every member of the period dimension by id, so the scope ids can be resolved to
        // members that carry start dates.
        Map<Long, PeriodMember> allPeriodMap = periodDim.getAllDimMemberList(PeriodMember.class).stream().collect(Collectors.toMap(DimMember::getId, v -> v, (a, b) -> a));
        // Uses calculateDTO.getPeriodScope, not the report's predict scope. Unknown ids are
        // dropped and the rest are sorted by start date. The toMap that follows has no merge
        // function, so a repeated id in the scope throws IllegalStateException. For example, scope
        // [P3, P1, P2] with start dates Mar, Jan, Feb gives previous map {P1:0, P2:P1, P3:P2}.
        List<PeriodMember> sortedPeriodList = periodScope.stream().map(allPeriodMap::get).filter(Objects::nonNull).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // 获取上一期间, Map<期间Id, 上一期间Id>，首个期间为0
        Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size())
                .boxed()
                .collect(Collectors.toMap(i -> sortedPeriodList.get(i).getId(),
                        i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0L));

        // 获取期初期末科目项目
        final Map<Long, PredictionModelDTO.PredictionItem> itemMap = modelDTO.getPredictionItemList().stream()
                .filter(i -> i.getPredictionInputType() == PredictionInputTypeEnum.PERIOD_BEGIN_POSITION)
                .collect(Collectors.toMap(PredictionModelDTO.PredictionItem::getSubjectId, Function.identity(), (a, b) -> a));
        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap = calculateDTO.getDataMap();
        List<ReportDataDTO> reportDataList = report.getReportDataList();
        // 3、读取报表记录
        List<Formula> result = new ArrayList<>(16);

        // Only PERIOD_BEGIN_POSITION items take part here, and rows are read with the same
        // precedence as the other generators.
        if (EmptyUtil.isNoEmpty(reportDataList)) {
            for (ReportDataDTO reportData : reportDataList) {
                this.buildBeginEndFormula(reportData.getDimensionInfoBean(), subjectDim, itemMap, periodDim,
                        beginEndSubjectMap, previousPeriodMap, result);
            }
        } else if (EmptyUtil.isNoEmpty(dataMap)) {
            for (Map.Entry<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dimensionInfoBeanMapEntry : dataMap.entrySet()) {
                this.buildBeginEndFormula(dimensionInfoBeanMapEntry.getKey(), subjectDim, itemMap, periodDim,
                        beginEndSubjectMap, previousPeriodMap, result);
            }
        }
        return result;
    }

    /**
     * The cell becomes a single-operand formula that copies one value from the previous period,
     * taken from the subject linked to this cell's subject.
     */
    private void buildBeginEndFormula(DimensionInfoBean dimensionInfoBean, Dimension subjectDim,
                                      Map<Long, PredictionModelDTO.PredictionItem> itemMap, Dimension periodDim,
                                      Map<Long, Long> beginEndSubjectMap, Map<Long, Long> previousPeriodMap, List<Formula> result) {
        // 4、找到对应的预测项
        Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
        if (subjectId == null) return;

        PredictionModelDTO.PredictionItem predictionItem = itemMap.get((Long) subjectId);
        if (predictionItem == null) return;

        // 5、找到上一期间的报表数据
        DimensionInfoBean lastPeriodDimInfo = findLastPeriodReportData(subjectDim, periodDim,
                dimensionInfoBean, beginEndSubjectMap, previousPeriodMap);
        // No formula is made when there is no usable previous period for this cell's period.
        if (EmptyUtil.isEmpty(lastPeriodDimInfo)) return;

        // 6、生成公式
        Formula formula = generateFormula(dimensionInfoBean, Collections.singletonList(lastPeriodDimInfo));
        result.add(formula);
    }


    /**
     * 获取期初期末科目Map
     */
    public static Map<Long, Long> getBeginEndSubjectMap(FundPlanSystem system) {
        // Without a main subject dimension the map is empty, so no begin/end operand can resolve a
        // linked subject.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (Objects.isNull(subjectDim)) {
            // 体系不存在主科目维度，返回空Map
            return Maps.newHashMapWithExpectedSize(0);
        }
        // Every member is cast to AccountMember, so a member of any other class makes the stream
        // throw ClassCastException.
        List<DimMember> memberList = subjectDim.getAllDimMemberList();

        // 获取期初 or 期末科目成员
        List<AccountMember> endMemberList = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(item -> Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount()))
                .collect(Collectors.toList());

        // 关联科目Id : 期初期末科目Id
        return endMemberList.stream()
                .collect(Collectors.toMap(k -> k.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
    }

    /**
     * 找到上一期间的报表数据
     *
     * @param subjectDim     科目维度
     * @param periodDim      期间维度
     * @param dataBean       当前科目、期间的数据
     * @param beginEndPeriodMap  期初期末科目
     * @param previousPeriodMap 上一期间
     * @return 上一期间的数据，无上一期间时为null
     */
    private DimensionInfoBean findLastPeriodReportData(Dimension subjectDim, Dimension periodDim,
                                                       DimensionInfoBean dataBean, Map<Long, Long> beginEndPeriodMap,
                                                       Map<Long, Long> previousPeriodMap) {
        // Both the subject and the period member must be Longs for the casts below to succeed.
        Object subjectId = dataBean.getMemberByDimensionId(subjectDim.getId());
        Object periodId = dataBean.getMemberByDimensionId(periodDim.getId());
        DimensionInfoBean copy = dataBean.copy();
        // Swaps the cell's subject for the member whose associate account is this subject. With
        // {10:20}, cell (10, P2) becomes (20, P2) before the period is shifted.
        copy.replaceValueIfContains(subjectDim.getId(), beginEndPeriodMap.get((Long) subjectId));
        Long previousPeriodMemberId = previousPeriodMap.get((Long) periodId);
        // Returns null when the period is missing from the map or EmptyUtil judges its mapped id
        // empty; the first period maps to 0.
        if (previousPeriodMap.containsKey((Long) periodId) && EmptyUtil.isNoEmpty(previousPeriodMemberId)) {
            copy.replaceValueIfContains(periodDim.getId(), previousPeriodMemberId);
            return copy;
        }
        return null;
    }

    /**
     * 找到对应的数据项实体
     */
    private List<DimensionInfoBean> findChildReportData(DimensionInfoBean dataBean,
                                                        PredictionModelDTO.PredictionItem predictionItem, Long subjectDimId) {
        // Only direct children are used, giving one operand per child in child order. With no
        // children the list is empty and the caller skips the cell.
        List<PredictionModelDTO.PredictionItem> children = predictionItem.getChildrenItem();
        if (EmptyUtil.isEmpty(children)) return Collections.emptyList();

        List<DimensionInfoBean> dataDTOS = new ArrayList<>(children.size());
        for (PredictionModelDTO.PredictionItem item : children) {
            DimensionInfoBean dimensionInfoBean = this.getDimensionInfoBean(dataBean, item.getSubjectId(), subjectDimId);
            dataDTOS.add(dimensionInfoBean);
        }
        return dataDTOS;
    }

    private DimensionInfoBean getDimensionInfoBean(DimensionInfoBean dataBean, Long predictItemId, Long subjectDimId) {
        // Builds the child's key from the parent cell's copy, so every dimension except the
        // subject keeps the parent's member.
        DimensionInfoBean copy = dataBean.copy();
        copy.replaceValueIfContains(subjectDimId, predictItemId);
        return copy;
    }

    /**
     * 根据单元格和根据表头科目成员，生成公式内容
     *
     * @param leftVal      单元格实体
     * @param rightValList 表头科目成员
     * @return 公式实体
     */
    public static Formula generateFormula(DimensionInfoBean leftVal, List<DimensionInfoBean> rightValList) {
        // Builds left = r1 + r2 + … and skips null entries. For example, [A, null, B] gives the
        // deque A, +, B. An empty or all-null list leaves the operator deque empty.
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();

        leftOperationVal.setName(leftVal);
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();

        for (DimensionInfoBean rightVal : rightValList) {
            if (rightVal == null) {
                continue;
            }
            FormulaOperationVal rightFormula = new FormulaOperationVal();
            rightFormula.setName(rightVal);
            operator.add(rightFormula);
            // 公式运算符号
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            // A PLUS follows every operand; the trailing one is removed after the loop.
            operator.add(addSymbol);
        }
        // 去掉末尾多余的加号
        if (!operator.isEmpty())
            operator.removeLast();
        formula.setOperator(operator);
        return formula;
    }
}
