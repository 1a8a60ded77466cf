/*
 * Fills in summary and formula cells of an analysis report calculation model, changing the cells
 * in place. execute runs three passes in a fixed order. First, each summary cell is totalled from
 * the non-summary cells that share its main-dimension members, found through a
 * CalcValColQueryIndex made by build. Next, summary cells on rows of subjects with an opening or
 * closing period direction are recomputed so they take one period's value instead of a plain
 * total. Last, columns of custom forecast metrics are evaluated from their formulas against a
 * fresh index over all cells, including the totals just written. The dimension ids, the subject
 * period-direction map and the period scope are resolved once in the constructor and shared by
 * every pass.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.PeriodStartEndCellDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.helper.index.ReportDataIndexQueryMap;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.business.utils.FormulaUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FormulaSymbolEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricDataType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 公式处理
 */
public class FormulaProcessV3Action implements IReportDataProcessAction {

    private static final Log logger = LogFactory.getLog(FormulaProcessV3Action.class);
    /**
     * 分析报表
     */
    protected AnalyseReportDTO report;
    /**
     * 资金计划体系
     */
    protected FundPlanSystem system;
    /**
     * 币别
     */
    protected Long currencyDimensionId;
    /**
     * 期间
     */
    protected Long periodDimensionId;

    /**
     * 期初/期末
     */
    protected Map<Long, AccountMember> periodStartEndMap;
    /**
     * 度量值维度
     */
    protected Dimension metricDim;
    /**
     * 科目维度
     */
    protected Dimension subjectDim;

    /**
     * Supplies, through its prediction items, the subject ids whose opening/closing rows get
     * special handling.
     */
    private PredictionModelDTO modelDTO;
    /**
     * Period member ids from every period dimension of the template, in scope order. The first
     * entry is used as the opening period and the last as the closing period, so an empty scope
     * makes those lookups throw IndexOutOfBoundsException.
     */
    private List<Long> periodScope;

    /**
     * Resolves the main currency, period, subject and metric dimensions from system once, so each
     * pass uses the same ids. Every subject member is cast to AccountMember. Only members with a
     * period direction go into periodStartEndMap, so later lookups in that map never return a
     * member whose getPeriodDirection() is null.
     */
    public FormulaProcessV3Action(FundPlanSystem system, PredictionModelDTO modelDTO, AnalyseReportDTO report) {
        this.system = system;
        this.report = report;
        this.currencyDimensionId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        this.periodDimensionId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        this.subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // toMap has no merge function here, so two subject members with the same id throw
        // IllegalStateException while the action is being built.
        this.periodStartEndMap = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        this.metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Without a metric dimension the custom-metric pass cannot resolve metric members, so
        // construction stops with a business exception that names the system.
        if (EmptyUtil.isEmpty(this.metricDim)) {
            throw new KDBizException(ResManager.loadKDString("度量值维度不存在不存在，请检查体系【%s】度量值维度是否已经初始化", "FormulaProcessV3Action_0", "tmc-cff-business", new Object[]{system.getName()}));
        }
        this.modelDTO = modelDTO;
        AnalyseTplTemplateDTO analyseTplTemplateDTO = report.getAnalyseTplTemplateDTO();
        // Collects the member scopes of all template dimensions of period type into one flat list,
        // keeping their order.
        this.periodScope = analyseTplTemplateDTO.getAllTemplateDim().stream()
                .filter(i -> i.getDimType() == CffDimensionEnum.PERIOD)
                .map(AnalyseTplTemplateDimDTO::getMemberScope)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Entry point of the action; all work is done by processFormula, which writes results into the
     * cells of reportModel and returns nothing.
     */
    @Override
    public void execute(AnalyseTplReportCalcModelDTO reportModel) {
        processFormula(reportModel);
    }

    /**
     * 处理公式
     *
     * @param reportCalcModel
     */
    private void processFormula(AnalyseTplReportCalcModelDTO reportCalcModel) {
        // With no data cells there is nothing to total or evaluate, so all three passes are
        // skipped.
        List<AnalyseTplReportCalcValDTO> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }
        // Only non-summary cells go into this index, so a summary total is never fed by another
        // summary cell.
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        // 构建查询索引
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);
        List<AnalyseTplReportCalcValDTO> summaryDataList = dataValList.stream()
                .filter(AnalyseTplReportCalcValDTO::isSummary)
                .collect(Collectors.toList());
        // The order is required: processPeriodStartEndIfNeed overwrites some totals that
        // processSummary wrote, and processColCustomMetric reads the finished totals through a new
        // index.
        processSummary(reportCalcModel, summaryDataList, queryIndex);
        processPeriodStartEndIfNeed(reportCalcModel, summaryDataList, queryIndex);
        processColCustomMetric(reportCalcModel);
    }


    // 处理度量值自定义的列
    private void processColCustomMetric(AnalyseTplReportCalcModelDTO reportCalcModel) {
        // Rebuilt over all cells, summary ones included, so that a formula in a summary cell can
        // resolve to the summary cell of the referenced metric (matched through isSummary below).
        List<CalcValColRowInfo> calcValColRowInfoList = reportCalcModel.getDataValList().stream()
                .map(CalcValColRowInfo::new).collect(Collectors.toList());
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);
        // Maps each forecast metric member of custom template type to its parsed token queue; a
        // formula that parses to nothing maps to an empty queue, and duplicate ids keep the first
        // entry.
        Map<Long, Queue<String>> metricFormulaMap = metricDim.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .filter(i -> i.getMetricUseType() == MetricMemberUseTypeEnum.FORECAST)
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.CUSTOM)
                .collect(Collectors.toMap(DimMember::getId, v -> {
                    FormulaUtils.ExpressionParser.ParseResult parseResult = FormulaUtils.parseExpress(v.getValStr());
                    Queue<String> parsedQueue = parseResult.getParsedQueue();
                    if (EmptyUtil.isEmpty(parsedQueue)) {
                        return new LinkedList<>();
                    }
                    return parsedQueue;
                }, (a, b) -> a));
        // When the metric dimension has no custom forecast member, no column needs a formula and
        // the pass ends.
        if (EmptyUtil.isEmpty(metricFormulaMap)) {
            return;
        }
        Map<Long, MetricMember> metricMap = metricDim.getAllDimMemberList(MetricMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // 自定义度量维度
        Set<Long> customMetricIds = metricFormulaMap.keySet();
        // Columns whose header holds a custom metric member id; a header spanning several columns
        // contributes only its starting column here.
        Set<Integer> customMetricCols = reportCalcModel.getColDimValList().stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getValue()))
                .filter(i -> customMetricIds.contains(i.getValue()))
                .map(AnalyseTplReportCalcValDTO::getCol)
                .collect(Collectors.toSet());
        // Every data cell in those columns is evaluated, both detail and summary cells.
        List<AnalyseTplReportCalcValDTO> dataList = reportCalcModel.getDataValList().stream()
                .filter(i -> customMetricCols.contains(i.getCol()))
                .collect(Collectors.toList());
        // Lookup from operator text to FormulaSymbolEnum, used to pass operator tokens straight
        // into the formula string.
        Map<String, FormulaSymbolEnum> symBolMap = Arrays.stream(FormulaSymbolEnum.values())
                .collect(Collectors.toMap(FormulaSymbolEnum::getSymbol, v -> v, (a, b) -> a));
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, AnalyseTplReportCalcValDTO> dataMap = queryIndex.getDataMap();
        // 自定义度量值
        for (AnalyseTplReportCalcValDTO reportCalcVal : dataList) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            DimensionInfoBean dimensionInfo
                    = AnalyseReportModelHelper.getDimensionInfo(reportCalcModel, col, row);
            if (EmptyUtil.isEmpty(dimensionInfo)) {
                continue;
            }
            // The cell's own metric member picks the formula; a cell with no metric member on its
            // axes is skipped.
            Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDim.getId());
            if (EmptyUtil.isEmpty(metricMemberId)) {
                continue;
            }
            MetricMember member = metricMap.get((Long) metricMemberId);
            Queue<String> formulaQueue = metricFormulaMap.get((Long) metricMemberId);
            // A cell whose metric has an empty token queue is skipped and keeps the value it
            // already had.
            if (EmptyUtil.isEmpty(member) || EmptyUtil.isEmpty(formulaQueue)) {
                continue;
            }
            boolean summary = reportCalcVal.isSummary();
            // index numbers the placeholders X0, X1 and so on in the order the references appear.
            int index = 0;
            Map<String, Object> variableMap = new HashMap<>(formulaQueue.size());
            // The copy is changed for each reference and dimensionInfo stays as it is. Only the
            // metric member is replaced, so a referenced value comes from the cell with the same
            // other members as this one.
            DimensionInfoBean copy = dimensionInfo.copy();
            StringBuilder formulaStr = new StringBuilder();
            // 开始解析公式 遍历数据
            for (String excelPost : formulaQueue) {
                FormulaSymbolEnum formulaSymbolEnum = symBolMap.get(excelPost);
                if (EmptyUtil.isNoEmpty(formulaSymbolEnum)) {
                    formulaStr.append(excelPost);
                    continue;
                }
                if (NumberUtils.isNumber(excelPost)) {
                    formulaStr.append(excelPost);
                    continue;
                }
                if (excelPost.contains("[") && excelPost.contains("]")) {
                    String replaceStr = excelPost.replace("[", "").replace("]", "");
                    // A bracketed token whose content is not a number is dropped from the formula
                    // string entirely.
                    if (!NumberUtils.isNumber(replaceStr)) {
                        continue;
                    }
                    // The placeholder is written into the formula before the lookup, so it stays
                    // in the formula even when no value is found for it below.
                    String indexProp = "X" + index;
                    formulaStr.append("[").append(indexProp).append("]");
                    index++;
                    Long memberId = Long.valueOf(replaceStr);
                    // replaceValueIfContains only acts when the copy already carries the metric
                    // dimension, which is true here because metricMemberId was read from it.
                    copy.replaceValueIfContains(metricDim.getId(), memberId);
                    List<String> colRowIndex = indexQueryMap.findList(copy);
                    if (EmptyUtil.isEmpty(colRowIndex)) {
                        continue;
                    }
                    // Keys are made distinct first. The first cell with the same summary flag as
                    // the current cell supplies the value, so a summary cell reads the summary
                    // total of the referenced metric.
                    Optional<AnalyseTplReportCalcValDTO> firstValue = colRowIndex.stream()
                            .distinct()
                            .map(dataMap::get)
                            .filter(Objects::nonNull)
                            .filter(i -> i.isSummary() == summary)
                            .findFirst();
                    if (!firstValue.isPresent()) {
                        continue;
                    }
                    AnalyseTplReportCalcValDTO analyseTplReportCalcValDTO = firstValue.get();
                    // A referenced cell with an empty value counts as zero, so the formula engine
                    // always receives a number for a placeholder it finds.
                    variableMap.put(indexProp, EmptyUtil.isNoEmpty(analyseTplReportCalcValDTO.getValue())
                            ? analyseTplReportCalcValDTO.getValue()
                            : BigDecimal.ZERO);
                }
            }
            // Brackets are stripped after the whole queue is read. For example, tokens [101], -,
            // [102] in that order give "[X0]-[X1]" and then "X0-X1", with X0 and X1 bound in
            // variableMap.
            String finalFormula = formulaStr.toString().replaceAll("\\[", "").replaceAll("]", "");
            Object value;
            // A formula left empty after filtering, for example when every token was dropped,
            // yields zero rather than calling the engine.
            if (EmptyUtil.isEmpty(finalFormula)) {
                value = BigDecimal.ZERO;
            } else {
                value = FormulaUtils.executeByFormulaEngine(finalFormula, variableMap);
            }
            reportCalcVal.setValue(value);
            reportCalcVal.setDisplayVal(value.toString());
            // Percent metrics get their result converted to BigDecimal through its string form and
            // their cell type changed to PERCENT; other metrics keep the engine's result object as
            // is.
            if (member.getDataType() == TemplateMetricDataType.PERCENT) {
                BigDecimal percentValue = new BigDecimal(value.toString());
                reportCalcVal.getValueType().setReportCellType(ReportCellTypeEnum.PERCENT);
                reportCalcVal.setValue(percentValue);
                reportCalcVal.setDisplayVal(percentValue.toString());
            }
        }
    }

    /**
     * 期初/期末数据处理
     */
    private void processPeriodStartEndIfNeed(AnalyseTplReportCalcModelDTO reportCalcModel, List<AnalyseTplReportCalcValDTO> summaryDataList, CalcValColQueryIndex queryIndex) {
        // Only subjects named by the prediction model's items are considered for opening/closing
        // handling.
        List<Long> subjectIds = modelDTO.getPredictionItemList().stream()
                .map(PredictionModelDTO.PredictionItem::getSubjectId)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(subjectIds)) {
            return;
        }
        // Subjects without a period direction are dropped through the periodStartEndMap lookup.
        // The rest are grouped by direction into id-keyed maps.
        Map<PeriodDirection, Map<Long, AccountMember>> periodDirectionMapMap = subjectIds.stream()
                .map(periodStartEndMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(AccountMember::getPeriodDirection, Collectors.mapping(Function.identity(), Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a))));
        // 期末科目
        Map<Long, AccountMember> periodEndMap = periodDirectionMapMap.getOrDefault(PeriodDirection.ENDING, Collections.emptyMap());
        // Every adjustment starts from a closing subject, so without one the summary totals stay
        // as processSummary left them.
        if (periodEndMap == null || periodEndMap.isEmpty()) {
            logger.info("不存在期末科目");
            return;
        }
        // 期初科目
        Map<Long, AccountMember> periodStartMap = periodDirectionMapMap.getOrDefault(PeriodDirection.BEGINNING, Collections.emptyMap());
        // A closing subject is kept only when its associated account is an opening subject that is
        // also in the prediction model. For example, a closing subject E linked to a beginning
        // subject B is kept only if B's id is among subjectIds.
        Set<Long> needSetPeriodEndIdSet = new HashSet<>(periodStartMap.size());
        for (AccountMember accountMember : periodEndMap.values()) {
            AccountMember associateAccount = accountMember.getAssociateAccount();
            if (EmptyUtil.isEmpty(associateAccount)) {
                continue;
            }
            Long periodStartSubjectId = associateAccount.getId();
            if (!periodStartMap.containsKey(periodStartSubjectId)) {
                continue;
            }
            needSetPeriodEndIdSet.add(accountMember.getId());
        }
        if (EmptyUtil.isEmpty(needSetPeriodEndIdSet)) {
            return;
        }
        // 需要设置的期末科目
        Map<Long, AccountMember> periodEndFinalMap = needSetPeriodEndIdSet.stream()
                .map(periodEndMap::get)
                .filter(Objects::nonNull)
                .filter(accountMember -> Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // Only the closing subjects that passed the pairing check are handed on; their associated
        // opening accounts are added back in resetSummaryCellForPeriodStart.
        handleBeginEndDataCell(reportCalcModel, summaryDataList, queryIndex, periodEndFinalMap);
    }

    /**
     * 期初/期末汇总单元格处理
     */
    protected void handleBeginEndDataCell(AnalyseTplReportCalcModelDTO reportCalcModel, List<AnalyseTplReportCalcValDTO> summaryDataList, CalcValColQueryIndex queryIndex, Map<Long, AccountMember> periodEndMap) {
        // Overridable step that currently delegates straight to resetSummaryCellForPeriodStart
        // with the same summary cells and index.
        resetSummaryCellForPeriodStart(reportCalcModel,summaryDataList, periodEndMap, queryIndex);
    }


    /**
     * Recomputes summary cells on subject rows that carry a period direction. For each cell,
     * getPeriodStartEndCell decides which period the value belongs to. Then either
     * processRowSummary or processColSummary writes a new total.
     */
    protected void resetSummaryCellForPeriodStart(AnalyseTplReportCalcModelDTO reportCalcModel, List<AnalyseTplReportCalcValDTO> summaryDataList, Map<Long, AccountMember> periodEndMap, CalcValColQueryIndex queryIndex) {
        // Despite its name, this map ends up holding both the associated opening accounts and the
        // closing subjects themselves, keyed by id.
        Map<Long, AccountMember> periodStartMap = periodEndMap.values().stream()
                .map(AccountMember::getAssociateAccount)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        periodStartMap.putAll(periodEndMap.values().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a)));
        // Maps every row covered by a subject header in that map to the header, expanding rowSpan.
        Map<Integer, AnalyseTplReportCalcValDTO> subjectPeriodStartDimRowMap
                = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodStartMap);
        // Adds the rows of all other subjects with a period direction, so rows of subjects outside
        // the prediction model are also processed.
        getAllBeginEndTermWithSummary(subjectPeriodStartDimRowMap, reportCalcModel, periodStartMap);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        List<AnalyseTplReportCalcValDTO> colDimValList = reportCalcModel.getColDimValList();
        Set<Integer> periodAllIndex = new HashSet<>(colDimValList.size());
        // return inside the lambda only ends the current header, so a non-summary period header
        // adds no columns.
        colDimValList.stream()
                .filter(rc -> Objects.equals(rc.getDimensionId(), periodDimensionId))
                .forEach(rc -> {
                    int col = rc.getCol();
                    for (int i = col; i < col + rc.getColSpan(); i++) {
                        if (!rc.isSummary()) {
                            return;
                        }
                        periodAllIndex.add(i);
                    }
                });
        // Expands every summary column header across its colSpan, e.g. col 8 with span 2 adds 8
        // and 9.
        colDimValList.stream()
                .filter(AnalyseTplReportCalcValDTO::isSummary)
                .forEach(reportCalcVal -> {
                    int col = reportCalcVal.getCol();
                    for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                        colLittleSumIndex.add(i);
                    }
                });
        // Leaf header nodes keyed by column and by row; when two leaves share a position, the
        // first is kept.
        Map<Integer, AnalyseTplReportCalcValTreeNode> leafColDimMap = reportCalcModel.getColTree().getLeafList().stream()
                .collect(Collectors.toMap(AnalyseTplReportCalcValTreeNode::getCol, Function.identity(), (a, b) -> a));
        Map<Integer, AnalyseTplReportCalcValTreeNode> leafRowDimMap = reportCalcModel.getRowTree().getLeafList().stream()
                .collect(Collectors.toMap(AnalyseTplReportCalcValTreeNode::getRow, Function.identity(), (a, b) -> a));
        // Keyed "row_col", the reverse of the "col_row" keys in CalcValColRowInfo, so each map
        // must be queried with its own key order. toMap throws on two cells at one position.
        Map<String, AnalyseTplReportCalcValDTO> reportCalcValMap = reportCalcModel.getDataValList().stream()
                .collect(Collectors.toMap(
                        rcv -> String.join("_", String.valueOf(rcv.getRow()), String.valueOf(rcv.getCol())),
                        Function.identity()));
        // 本次处理的期初、期末cell构建维度筛选信息
        List<AnalyseTplReportCalcValDTO> dataList = summaryDataList.stream()
                .filter(reportCalcVal -> {
                    // A summary cell is kept when its column is a summary column and, by the next
                    // filter, its row belongs to a subject with a period direction; every other
                    // case returns false.
                    if (colLittleSumIndex.contains(reportCalcVal.getCol())) {
                        return true;
                    }
                    if (!periodAllIndex.contains(reportCalcVal.getCol())) {
                        return false;
                    }
                    return false;
                })
                .filter(reportCalcVal -> subjectPeriodStartDimRowMap.containsKey(reportCalcVal.getRow()))
                .collect(Collectors.toList());
        for (AnalyseTplReportCalcValDTO reportCalcVal : dataList) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            AnalyseTplReportCalcValTreeNode colLeafDimNode = leafColDimMap.get(col);
            AnalyseTplReportCalcValTreeNode rowLeafDimNode = leafRowDimMap.get(row);
            // 如果左右两边有一个为空，就不用处理了
            if (Objects.isNull(colLeafDimNode) || Objects.isNull(rowLeafDimNode)) {
                // A cell with no leaf header on either axis is shown as the text "--" with no
                // value, and the loop goes on with the next cell.
                reportCalcVal.setValue(null);
                reportCalcVal.setDisplayVal("--");
                reportCalcVal.getValueType().setReportCellType(ReportCellTypeEnum.TEXT);
                continue;
            }

            // Works out the dimension filter and the row/column summary flags for this cell,
            // including the period member to use.
            PeriodStartEndCellDTO periodStartEndCell = getPeriodStartEndCell(reportCalcModel, colLeafDimNode, rowLeafDimNode, reportCalcVal);

            // A row summary is handled by processRowSummary, and processColSummary skips those
            // cells, so each cell is written by at most one of the two calls.
            processRowSummary(reportCalcValMap, periodStartEndCell, leafRowDimMap);

            processColSummary(reportCalcValMap, periodStartEndCell,queryIndex);

        }
    }

    // 按行求和
    private void processRowSummary(Map<String, AnalyseTplReportCalcValDTO> reportCalcValMap, PeriodStartEndCellDTO periodStartEndCell, Map<Integer, AnalyseTplReportCalcValTreeNode> leafRowDimMap) {
        // Only cells that sit on a row summary are recomputed here.
        if (!periodStartEndCell.isRowSummary()) {
            return;
        }
        // Sums the cells in the same column over the rows of the summary's direct upper row node,
        // from getRow() up to getRowEnd() exclusive, leaving out rows under a subtotal below that node.
        // For example, with rows 4 to 7 and column 9 it reads keys "4_9", "5_9" and "6_9".
        List<AnalyseTplReportCalcValDTO> reportCalcValList = IntStream.range(
                        periodStartEndCell.getRowDirectUpperNode().getRow(),
                        periodStartEndCell.getRowDirectUpperNode().getRowEnd())
                .filter(i -> !isUnderRowSummary(leafRowDimMap.get(i), periodStartEndCell.getRowDirectUpperNode()))
                .mapToObj(i -> String.join("_", String.valueOf(i), String.valueOf(periodStartEndCell.getCol())))
                .map(reportCalcValMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        AnalyseTplReportCalcValDTO reportCalcVal = periodStartEndCell.getCurrentLittleSumCell();
        // Missing cells and null values are skipped; the rest are summed through their string
        // form, so an empty range gives zero.
        BigDecimal reduce = reportCalcValList.stream()
                .map(AnalyseTplReportCalcValDTO::getValue)
                .filter(Objects::nonNull)
                .map(i -> new BigDecimal(i.toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        reportCalcVal.setValue(reduce);
        reportCalcVal.setDisplayVal(reduce.toString());
    }

    // 行叶子节点到上级节点之间是否有小计
    private boolean isUnderRowSummary(AnalyseTplReportCalcValTreeNode node, AnalyseTplReportCalcValTreeNode upperNode) {
        for (; node != null && node != upperNode; node = node.getParent()) {
            if (node.isSummary()) {
                return true;
            }
        }
        return false;
    }

    // 按列求和
    private void processColSummary(Map<String, AnalyseTplReportCalcValDTO> reportCalcValMap, PeriodStartEndCellDTO periodStartEndCell, CalcValColQueryIndex queryIndex) {
        // 已经按行汇总完成了,不用再参与按列汇总了
        if (periodStartEndCell.isRowSummary()) {
            return;
        }

        // Only column summaries not already done by row are recomputed here.
        if (!periodStartEndCell.isColSummary()) {
            return;
        }

        AnalyseTplReportCalcValDTO reportCalcVal = periodStartEndCell.getCurrentLittleSumCell();
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        // Looks up the cells matching the dimension filter, which getPeriodStartEndCell may have
        // narrowed to one period member. For example, a closing subject on a total column over
        // Jan–Mar becomes the sum of the matching Mar cells.
        List<AnalyseTplReportCalcValDTO> list = queryIndex.findList(dimensionInfoBean);
        if (EmptyUtil.isNoEmpty(list)) {
            // The cell is removed from the matches so it never adds its own old value; the index
            // from processFormula holds only non-summary cells, so this is a guard.
            list.removeIf(i -> i.getCol() == reportCalcVal.getCol() && i.getRow() == reportCalcVal.getRow());
        }
        // Null values are skipped, so a filter with no match sets the cell to zero.
        BigDecimal reduce = list.stream()
                .map(AnalyseTplReportCalcValDTO::getValue)
                .filter(Objects::nonNull)
                .map(i -> new BigDecimal(i.toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        reportCalcVal.setValue(reduce);
        reportCalcVal.setDisplayVal(reduce.toString());
    }


    /**
     * Builds the cell descriptor from the column leaf and then the row leaf, and picks how to add
     * a period member to its filter. Row summaries and cells without a column summary get no
     * period member. Other cases use the report period range, the upper node's children, or the
     * ends of periodScope.
     */
    private PeriodStartEndCellDTO getPeriodStartEndCell(AnalyseTplReportCalcModelDTO reportCalcModel, AnalyseTplReportCalcValTreeNode colLeafDimNode, AnalyseTplReportCalcValTreeNode rowLeafDimNode, AnalyseTplReportCalcValDTO currentLittleSumCell) {
        PeriodStartEndCellDTO periodStartEndCell = new PeriodStartEndCellDTO(reportCalcModel, currentLittleSumCell);

        fillPeriodStartEndCellColInfo(periodStartEndCell, colLeafDimNode);

        fillPeriodStartEndCellRowInfo(periodStartEndCell, rowLeafDimNode);

        // Row summaries are summed by row in processRowSummary and need no period filter.
        if (periodStartEndCell.isRowSummary()) {
            return periodStartEndCell;
        }
        if (!periodStartEndCell.isColSummary()) {
            return periodStartEndCell;
        }
        // A total summary takes its period from the report range; a multi-level summary whose own
        // path already names a period keeps that one.
        if (periodStartEndCell.isTotalSummary()) {
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }
        if (periodStartEndCell.isMultiSummary() && periodStartEndCell.isOriginalDimensionInfoContainsPeriod()) {
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }
        // 如果汇总的维度是期间直接下钻
        AnalyseTplReportCalcValTreeNode periodNode = periodStartEndCell.getCurrentColLittleSummaryNode();
        Dimension dimension = getDimensionFromNode(periodNode);
        // When the summarised dimension is not a period dimension, the period comes from the
        // report range as well, unless the path already names one.
        if (dimension == null || !dimension.getDimType().isPeriodDim()) {
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }

        // 如果是穿透汇总，要看汇总的上个层级是不是期间维度
        AnalyseTplReportCalcValTreeNode colDirectUpperNode = periodStartEndCell.getColDirectUpperNode();
        Dimension upperNodeDim = getDimensionFromNode(colDirectUpperNode);
        // When the summary node and its direct upper node share the same period dimension, the
        // period is taken from the upper node's children; otherwise the first or last period of
        // the whole scope is used.
        if (Objects.nonNull(upperNodeDim) && Objects.equals(upperNodeDim.getId(), dimension.getId())) {
            addPeriodStartEndDimensionIfNeed(periodStartEndCell, colDirectUpperNode);
            return periodStartEndCell;
        }
        addAllPeriodStartEndMember(periodStartEndCell);
        return periodStartEndCell;
    }

    /**
     * Adds the first child of the upper column node as the period for an opening subject, or the
     * last non-summary child for a closing subject; subjects absent from periodStartEndMap are
     * left untouched.
     */
    private void addPeriodStartEndDimensionIfNeed(PeriodStartEndCellDTO periodStartEndCell, AnalyseTplReportCalcValTreeNode colDirectUpperNode) {
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        // 科目属期初
        if (accountMember.getPeriodDirection().isBeginning()) {
            // For example, children [Jan, Feb, Mar, Subtotal] give Jan for an opening subject.
            AnalyseTplReportCalcValTreeNode treeNode = colDirectUpperNode.getChildren().get(0);
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, treeNode.getValue());
        }
        // 科目属期末
        if (accountMember.getPeriodDirection().isEnding()) {
            List<AnalyseTplReportCalcValTreeNode> children = colDirectUpperNode.getChildren();
            int index = children.size() - 1;
            AnalyseTplReportCalcValTreeNode lastNode = null;
            // Walks back from the last child past summary nodes; with children [Jan, Feb, Mar,
            // Subtotal] it stops at Mar. If every child is a summary, lastNode ends as the first
            // child.
            while (index >= 0 && (lastNode = children.get(index)).isSummary()) {
                index--;
            }
            // lastNode stays null only when the upper node has no children.
            if (lastNode == null) {
                return;
            }
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, lastNode.getCalcVal().getValue());
        }
    }


    /**
     * Walks from the column leaf up to, but not including, the root. Non-skipped, non-summary
     * members go into the cell's dimension filter. The lowest summary node met becomes the current
     * column summary node. Summary levels are counted to set the multi-summary flag.
     */
    private void fillPeriodStartEndCellColInfo(PeriodStartEndCellDTO periodStartEndCell, AnalyseTplReportCalcValTreeNode leafDimNode) {
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        Set<AnalyseTplReportCalcValTreeNode> skipNode = new HashSet<>(4);
        // 汇总行计数
        int summaryCount = 0;
        AnalyseTplReportCalcValTreeNode currentLeafDimNode = leafDimNode;
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            // Summary and skipped nodes add no dimension member, so the filter covers only the
            // concrete members along the path.
            if (!currentLeafDimNode.isSkipVal() && !currentLeafDimNode.isSummary()) {
                dimensionInfoBean.addDimensionInfo(dimensionId, currentLeafDimNode.getValue());
                if (Objects.equals(dimensionId, periodDimensionId)) {
                    periodStartEndCell.setOriginalDimensionInfoContainsPeriod(true);
                }
            }
            if (currentLeafDimNode.isSkipVal()) {
                skipNode.add(currentLeafDimNode);
            }
            if (currentLeafDimNode.isSummary()) {
                summaryCount++;
                periodStartEndCell.setColSummary(true);
                // The walk goes upwards, so only the first summary met, the one nearest the leaf,
                // is recorded with its direct upper node.
                if (Objects.isNull(periodStartEndCell.getCurrentColLittleSummaryNode())) {
                    fillDimensionInfo(periodStartEndCell, currentLeafDimNode, true);
                }
            }
            currentLeafDimNode = currentLeafDimNode.getParent();
        }
        Optional<AnalyseTplReportCalcValTreeNode> periodSkipNode = skipNode.stream()
                .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), periodDimensionId))
                .findFirst();
        // A skipped period node is recorded only when no concrete period member ended up in the
        // filter.
        if (periodSkipNode.isPresent() && !dimensionInfoBean.getDimensionIdList().contains(periodDimensionId)) {
            periodStartEndCell.setSkipPeriodNode(periodSkipNode.get());
        }
        // For example, a leaf under a subtotal that sits under a grand total counts two summaries
        // and is marked multi-summary.
        periodStartEndCell.setMultiSummary(summaryCount > 1);
    }

    /**
     * Same upward walk as the column side for the row leaf. It also records the subject member id
     * from any node whose dimension is a subject dimension; because the walk goes up, the highest
     * such node wins.
     */
    private void fillPeriodStartEndCellRowInfo(PeriodStartEndCellDTO periodStartEndCell, AnalyseTplReportCalcValTreeNode leafDimNode) {
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        int summaryCount = 0;
        AnalyseTplReportCalcValTreeNode currentLeafDimNode = leafDimNode;
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            Dimension subjectDim = system.getMainDimensionByDimensionId(dimensionId);
            if (Objects.nonNull(subjectDim) && subjectDim.getDimType().isSubjectDim()) {
                periodStartEndCell.setSubjectMemberId(currentLeafDimNode.getCalcVal().getValue());
            }
            // Row members go into the same DimensionInfoBean as the column members, so the final
            // filter combines both axes.
            if (!currentLeafDimNode.isSkipVal() && !currentLeafDimNode.isSummary()) {
                dimensionInfoBean.addDimensionInfo(dimensionId, currentLeafDimNode.getValue());
            }
            if (currentLeafDimNode.isSummary()) {
                summaryCount++;
                periodStartEndCell.setRowSummary(true);
                if (Objects.isNull(periodStartEndCell.getCurrentRowLittleSummaryNode())) {
                    fillDimensionInfo(periodStartEndCell, currentLeafDimNode, false);
                }
            }
            currentLeafDimNode = currentLeafDimNode.getParent();
        }
        // The row multi-summary flag is set the same way as the column one, from summary levels
        // counted on the path.
        periodStartEndCell.setRowMultiSummary(summaryCount > 1);
    }

    /**
     * Records the summary node for the given axis, and its parent as the direct upper node only
     * when that parent is not the root.
     */
    private void fillDimensionInfo(PeriodStartEndCellDTO periodStartEndCell, AnalyseTplReportCalcValTreeNode currentLeafDimNode, boolean isCol) {
        if (isCol) {
            periodStartEndCell.setCurrentColLittleSummaryNode(currentLeafDimNode);
        } else {
            periodStartEndCell.setCurrentRowLittleSummaryNode(currentLeafDimNode);
        }
        AnalyseTplReportCalcValTreeNode parent = currentLeafDimNode.getParent();
        // When the summary node hangs directly under the root, no direct upper node is set for
        // that axis.
        if (Objects.nonNull(parent) && Objects.nonNull(parent.getParent())) {
            if (isCol) {
                periodStartEndCell.setColDirectUpperNode(parent);
            } else {
                periodStartEndCell.setRowDirectUpperNode(parent);
            }
        }
    }

    /**
     * Resolves the main dimension of a node from its cell's dimension id; returns null for a null
     * node or an id that is not a main dimension.
     */
    private Dimension getDimensionFromNode(AnalyseTplReportCalcValTreeNode node) {
        if (node == null) {
            return null;
        }
        Long dimensionId = node.getCalcVal().getDimensionId();
        return system.getMainDimensionByDimensionId(dimensionId);
    }

    /**
     * Adds the first period of the scope for an opening subject and the last one otherwise;
     * subjects absent from periodStartEndMap get no period. Members in that map always have a
     * direction, so the check cannot hit null.
     */
    private void addAllPeriodStartEndMember(PeriodStartEndCellDTO periodStartEndCell) {
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        if (accountMember.getPeriodDirection().isBeginning()) {
            // 科目属期初
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodScope.get(0));
        } else {
            // 科目属期末
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodScope.get(periodScope.size() - 1));
        }
    }

    /**
     * Adds the first period of the scope for an opening subject. For a closing subject it may add
     * the last non-summary sibling of the period node above the column summary, and then the last
     * period of the scope; a period already in the filter is kept.
     */
    private void addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(PeriodStartEndCellDTO periodStartEndCell) {
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        // 科目属期初
        if (accountMember.getPeriodDirection().isBeginning()) {
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodScope.get(0));
        }
        // From here on only closing subjects are handled; an opening subject ends after its first
        // period was added.
        if (!accountMember.getPeriodDirection().isEnding()) {
            return;
        }
        AnalyseTplReportCalcValTreeNode currentColLittleSummaryNode = periodStartEndCell.getCurrentColLittleSummaryNode();
        // 汇总下去的期间节点
        AnalyseTplReportCalcValTreeNode periodNode = null;
        boolean summaryDownPeriod = false;
        // Climbs from the column summary node, including the node itself, to the first node whose
        // dimension is the period dimension; with no column summary node the loop does not run.
        while (currentColLittleSummaryNode != null) {
            if (Objects.equals(periodDimensionId, currentColLittleSummaryNode.getCalcVal().getDimensionId())) {
                periodNode = currentColLittleSummaryNode;
                summaryDownPeriod = true;
                break;
            }
            currentColLittleSummaryNode = currentColLittleSummaryNode.getParent();
        }
        if (summaryDownPeriod) {
            List<AnalyseTplReportCalcValTreeNode> brothers = new ArrayList<>(1);
            // 找期间节点的非汇总兄弟节点
            brothers = periodNode.getParent().getChildren().stream().filter(node -> !node.isSummary()).collect(Collectors.toList());
            // For example, a period node whose parent has children [Jan, Feb, Subtotal] yields Feb
            // as the period value.
            if (!CollectionUtils.isEmpty(brothers)) {
                // 取最后一个兄弟节点的期间
                Long maxBrother = (Long)brothers.get(brothers.size() - 1).getCalcVal().getValue();
                periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, maxBrother);
            }
        }
        // 科目属期末
        periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodScope.get(periodScope.size() - 1));
    }


    /**
     * Adds to the row map every subject row whose member has a period direction and is not in the
     * given map, expanding rowSpan the same way as getAllPeriodEndSubjectRowDimInfo.
     */
    private void getAllBeginEndTermWithSummary(Map<Integer, AnalyseTplReportCalcValDTO> subjectPeriodStartDimRowMap, AnalyseTplReportCalcModelDTO reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // 不在periodEndMap中的期初/期末科目
        Set<Long> accountMemberList = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(acc -> !periodEndMap.containsKey(acc.getId()))
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // A header with rowSpan 3 starting at row 5 maps rows 5, 6 and 7 to that header; a later
        // header on the same row replaces the earlier one.
        Consumer<AnalyseTplReportCalcValDTO> subjectFillRowMapConsumer = reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                subjectPeriodStartDimRowMap.put(i, reportCalcVal);
            }
        };
        reportCalcModel.getRowDimValList().stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> accountMemberList.contains(reportCalcVal.getValue()))
                .forEach(subjectFillRowMapConsumer);
    }

    /**
     * Returns, for each row covered by a subject header whose member id is in the given map, that
     * header cell, expanding rowSpan; the header value is cast to Long.
     */
    protected Map<Integer, AnalyseTplReportCalcValDTO> getAllPeriodEndSubjectRowDimInfo(AnalyseTplReportCalcModelDTO reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Map<Integer, AnalyseTplReportCalcValDTO> subjectDimRowMap = new HashMap<>(64);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        reportCalcModel.getRowDimValList().stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> periodEndMap.containsKey((Long) reportCalcVal.getValue()))
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        subjectDimRowMap.put(i, reportCalcVal);
                    }
                });
        return subjectDimRowMap;
    }


    /**
     * 处理汇总
     *
     * @param reportCalcModel
     * @param summaryDataList
     * @param queryIndex
     */
    protected void processSummary(AnalyseTplReportCalcModelDTO reportCalcModel, List<AnalyseTplReportCalcValDTO> summaryDataList, CalcValColQueryIndex queryIndex) {
        // Without summary cells there is nothing to total and the method only logs and returns.
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        // 生成新的rowLittleSumIndex与colLittleSumIndex
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel);

        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, AnalyseTplReportCalcValDTO> dataMap = queryIndex.getDataMap();
        // Each summary cell is totalled from the detail cells whose main-dimension members match
        // the cell's own dimension info.
        for (AnalyseTplReportCalcValDTO reportCalcVal : summaryDataList) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            // 该单元格的维度信息
            DimensionInfoBean dimensionInfo = AnalyseReportModelHelper.getDimensionInfo(reportCalcModel, col, row);

            // The index returns "col_row" keys of the non-summary cells matching the combination.
            // With no match, the cell is skipped and keeps its existing value rather than becoming
            // zero.
            List<String> list = indexQueryMap.findList(dimensionInfo);
            if (EmptyUtil.isEmpty(list)) {
                continue;
            }
            // Keys are made distinct so a cell matched through several dimensions is counted once;
            // the parallel stream does not change the sum, because addition ignores order.
            List<AnalyseTplReportCalcValDTO> reportCalcValList = list.parallelStream()
                    .distinct()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Null values are skipped and the rest are summed through their string form. For
            // example, matches 100, null and 25.5 give 125.5.
            BigDecimal reduce = reportCalcValList.stream()
                    .map(AnalyseTplReportCalcValDTO::getValue)
                    .filter(Objects::nonNull)
                    .map(i -> new BigDecimal(i.toString()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            reportCalcVal.setValue(reduce);
            reportCalcVal.setDisplayVal(reduce.toString());
        }
    }


    /**
     * Expands summary row headers across rowSpan and summary column headers across colSpan into
     * the two index sets. For example, a summary row header at row 3 with span 2 adds rows 3 and
     * 4.
     */
    protected void fillRowAndColIndex(Set<Integer> rowLittleSumIndex, Set<Integer> colLittleSumIndex, AnalyseTplReportCalcModelDTO reportCalcModel) {
        List<AnalyseTplReportCalcValDTO> rowDimValList = reportCalcModel.getRowDimValList();
        List<AnalyseTplReportCalcValDTO> colDimValList = reportCalcModel.getColDimValList();
        rowDimValList.stream()
                .filter(AnalyseTplReportCalcValDTO::isSummary)
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        rowLittleSumIndex.add(i);
                    }
                });
        colDimValList.stream()
                .filter(AnalyseTplReportCalcValDTO::isSummary)
                .forEach(reportCalcVal -> {
                    int col = reportCalcVal.getCol();
                    for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                        colLittleSumIndex.add(i);
                    }
                });
    }


    /**
     * 构建查询索引
     *
     * @param calcValColRowInfoList
     * @param reportCalcModel
     * @return
     */
    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, AnalyseTplReportCalcModelDTO reportCalcModel) {
        // Null entries are dropped first so the index and dataMap are sized for real cells only.
        calcValColRowInfoList = calcValColRowInfoList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());
        // Only main dimensions are indexed, so later lookups can distinguish cells only by their
        // main-dimension members.
        Set<Long> mainDimensionIds = system.getMainDimList().stream()
                .map(Dimension::getId)
                .collect(Collectors.toSet());
        Map<String, AnalyseTplReportCalcValDTO> dataMap = new HashMap<>(calcValColRowInfoList.size());
        for (CalcValColRowInfo calcValColRowInfo : calcValColRowInfoList) {
            AnalyseTplReportCalcValDTO reportCalcVal = calcValColRowInfo.getReportCalcVal();
            DimensionInfoBean dimensionInfo = AnalyseReportModelHelper.getDimensionInfo(reportCalcModel, reportCalcVal.getCol(), reportCalcVal.getRow());
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                // Dimensions outside the main dimension list are left out of the index.
                if (!mainDimensionIds.contains(dimensionId)) {
                    continue;
                }
                // Member ids of indexed dimensions are cast to Long, so a non-Long member value
                // there throws ClassCastException.
                Long memberId = (Long) memberIdList.get(i);
                map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
            }
            // dataMap resolves each "col_row" key back to its cell; a later cell with the same key
            // replaces the earlier one.
            dataMap.put(calcValColRowInfo.getColRow(), reportCalcVal);
        }
        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * Pairs the dimension index, which yields "col_row" keys, with the map from those keys to
     * cells; build creates it, and the summary and formula passes query it.
     */
    public static class CalcValColQueryIndex {
        private ReportDataIndexQueryMap<String> indexQueryMap;
        private Map<String, AnalyseTplReportCalcValDTO> dataMap;

        public CalcValColQueryIndex(ReportDataIndexQueryMap<String> indexQueryMap, Map<String, AnalyseTplReportCalcValDTO> dataMap) {
            this.indexQueryMap = indexQueryMap;
            this.dataMap = dataMap;
        }

        public ReportDataIndexQueryMap<String> getIndexQueryMap() {
            return indexQueryMap;
        }

        public void setIndexQueryMap(ReportDataIndexQueryMap<String> indexQueryMap) {
            this.indexQueryMap = indexQueryMap;
        }

        public Map<String, AnalyseTplReportCalcValDTO> getDataMap() {
            return dataMap;
        }

        public void setDataMap(Map<String, AnalyseTplReportCalcValDTO> dataMap) {
            this.dataMap = dataMap;
        }

        /**
         * Resolves the keys matching the dimension info into cells and drops keys with no cell;
         * the result is a newly collected list, so callers such as processColSummary can remove
         * entries from it.
         */
        public List<AnalyseTplReportCalcValDTO> findList(DimensionInfoBean dimensionInfoBean) {
            return indexQueryMap.findList(dimensionInfoBean)
                    .stream()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Ties a cell to its position key, built once when the wrapper is made.
     */
    public static class CalcValColRowInfo {
        private AnalyseTplReportCalcValDTO reportCalcVal;
        private String colRow;

        public CalcValColRowInfo(AnalyseTplReportCalcValDTO reportCalcVal) {
            // Key is column then row, e.g. col 3 and row 7 give "3_7".
            this.colRow = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            this.reportCalcVal = reportCalcVal;
        }

        public AnalyseTplReportCalcValDTO getReportCalcVal() {
            return reportCalcVal;
        }

        public String getColRow() {
            return colRow;
        }
    }
}
