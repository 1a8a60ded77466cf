/*
 * Builds the empty skeleton of an analysis report model before any values are filled in. The
 * constructor maps every member of the system's main dimensions by id. execute first turns each
 * page dimension into a text cell holding the first member of its scope. It then creates one blank
 * data cell for every pair of leaf column header and data row. Row and column header cells must
 * already be in the model, since the grid's bounds and summary flags come from them. The data
 * cells are sorted row by row, left to right.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportValueType;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description：构建表结构初始化
 */
public class ReportStructBuildAction implements IReportDataProcessAction {

    private FundPlanSystem system;

    private Map<Object, DimMember> dimMemberMap;

    /**
     * Template read only for its page dimensions.
     */
    private AnalyseTplTemplateDTO reportTemplate;


    public ReportStructBuildAction(FundPlanSystem system, AnalyseReportDTO report) {
        this.system = system;
        // Members of all main dimensions keyed by id; when two dimensions share an id, the first
        // member seen is kept.
        this.dimMemberMap = this.system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList).flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        reportTemplate=report.getAnalyseTplTemplateDTO();
    }

    /*
     * 1.1 页面筛选一行，按维度顺序依次铺开，order by 页面维度
     * 1.2 构建行、列的数据集合
     * */
    @Override
    public void execute(AnalyseTplReportCalcModelDTO reportCalcModel) {
        /*
         * 1 计算页面维度
         * */
        List<AnalyseTplTemplateDimDTO> pageDimList = reportTemplate.getPageDimList();
        int pageDimSize = reportTemplate.getPageDimList().size();
        List<AnalyseTplReportCalcValDTO> pageDimValList = new ArrayList<>(pageDimSize);
        for (int j = 0; j < pageDimSize; j++) {
            AnalyseTplTemplateDimDTO pageDim = pageDimList.get(j);
            List<Long> memScope = pageDim.getMemberScope();
            // A page dimension without a member scope produces no page cell, so pageDimValList can
            // be shorter than the template's page dimension list.
            if (EmptyUtil.isEmpty(memScope)) {
                continue;
            }
            // Only the first member of the scope is shown, and its id must be present in
            // dimMemberMap, or reading its name fails.
            Object memId = memScope.get(0);
            AnalyseTplReportCalcValDTO val = new AnalyseTplReportCalcValDTO();
            val.setDimensionId(pageDim.getDimensionId());
            val.setDimensionName(pageDim.getDimensionName());
            val.setValue(memId);
            val.setDisplayVal(dimMemberMap.get(memId).getName());
            AnalyseTplReportValueType reportValueType = new AnalyseTplReportValueType();
            reportValueType.setReportCellType(ReportCellTypeEnum.TEXT);
            val.setValueType(reportValueType);
            pageDimValList.add(val);
        }
        reportCalcModel.setPageDimValList(pageDimValList);
        /*
         * 2初始化数据项
         * */
        reportCalcModel.setDataValList(new ArrayList<>());
        // The data grid is built after the page cells and relies on the row and column header
        // cells already set on the model.
        initDataReportCalVal(reportCalcModel);
    }

    /*
     * 生成数据区域（需包括汇总区域)的空元素集合
     * */
    private void initDataReportCalVal(AnalyseTplReportCalcModelDTO reportCalcModel) {
        List<AnalyseTplReportCalcValDTO> dataValList = new ArrayList<>(16);
        List<AnalyseTplReportCalcValDTO> rowDimValList = reportCalcModel.getRowDimValList();
        List<AnalyseTplReportCalcValDTO> colDimValList = reportCalcModel.getColDimValList();
        // Last row used by column headers; data rows start just below it. colDimValList must not
        // be empty, or get() throws.
        Integer rowStartIndex = colDimValList.stream().map(AnalyseTplReportCalcValDTO::getRow).max(Integer::compareTo).get();
        // Rightmost column used by row headers, or 0 when there are none; only column headers to
        // the right of it receive data cells.
        int colStartIndex = CollectionUtils.isEmpty(rowDimValList) ?
                0 : rowDimValList.stream().map(AnalyseTplReportCalcValDTO::getCol).max(Integer::compareTo).get();
        // Bottom header row again, passed to checkCellRange so that only headers reaching the last
        // header row count as leaves.
        Integer colMaxRowIndex = colDimValList.stream().map(AnalyseTplReportCalcValDTO::getRow).max(Integer::compareTo).get();
        List<AnalyseTplReportCalcValDTO> summaryColList = colDimValList.stream()
                .filter(AnalyseTplReportCalcValDTO::isSummary).collect(Collectors.toList());
        Set<Integer> summaryRowSet = rowDimValList.stream()
                .filter(AnalyseTplReportCalcValDTO::isSummary).map(AnalyseTplReportCalcValDTO::getRow).collect(Collectors.toSet());
        // Every column covered by a summary column header, from startCol to endCol inclusive. A
        // summary header spanning columns 4 to 6 marks the cells in columns 4, 5 and 6 as summary.
        Set<Integer> summaryColRangeSet = new HashSet<>(16);
        summaryColList.forEach(i -> {
            for (int j = i.getStartCol(); j <= i.getEndCol(); j++) {
                summaryColRangeSet.add(j);
            }
        });
        // The last row used by row headers bounds the data rows; without row headers it is 0, so
        // no data cells are generated.
        int rowEndIndex = CollectionUtils.isEmpty(rowDimValList) ?
                0 : rowDimValList.stream().map(AnalyseTplReportCalcValDTO::getRow).max(Integer::compareTo).get();
        for (AnalyseTplReportCalcValDTO reportCalcVal : colDimValList) {
            if (reportCalcVal.getCol() <= colStartIndex || !checkCellRange(reportCalcVal, colMaxRowIndex)) {
                continue;
            }
            boolean summary = reportCalcVal.isSummary();
            if (!summary && summaryColRangeSet.contains(reportCalcVal.getCol())) {
                summary = true;
            }
            // With column headers ending on row 1 and row headers ending on row 5, each leaf
            // column gets cells for rows 2 to 5. A cell is summary when either its column or its
            // row is.
            for (int rowIndex = rowStartIndex + 1; rowIndex <= rowEndIndex; rowIndex++) {
                AnalyseTplReportValueType reportValueType = new AnalyseTplReportValueType();
                reportValueType.setReportCellType(ReportCellTypeEnum.AMOUNT);
                boolean rowSummary = summaryRowSet.contains(rowIndex);
                AnalyseTplReportCalcValDTO reportCalcValNew = new AnalyseTplReportCalcValDTO();
                reportCalcValNew.setCol(reportCalcVal.getCol());
                reportCalcValNew.setRow(rowIndex);
                reportCalcValNew.setRowSpan(1);
                reportCalcValNew.setColSpan(1);
                reportCalcValNew.setMetric(reportCalcVal.isMetric());
                reportCalcValNew.setSummary(summary || rowSummary);
                // Generated cells are disabled and typed AMOUNT. The summary flag set here is what
                // ReportDataProcessFixAction.execute checks to skip a cell.
                reportCalcValNew.setEnable(false);
                reportCalcValNew.setValueType(reportValueType);
                dataValList.add(reportCalcValNew);
            }
        }
        // Row-major order: by row first, then by column within the same row.
        dataValList.sort((o1, o2) -> {
            int row1 = o1.getRow();
            int row2 = o2.getRow();
            if (row1 == row2) {
                return o1.getCol() - o2.getCol();
            }
            return row1 - row2;
        });
        reportCalcModel.setDataValList(dataValList);
    }

    /**
     * A leaf column header spans one column, and its bottom row (row + rowSpan - 1) equals the
     * last header row. With headers ending on row 1, a header at row 0 with rowSpan 2 passes,
     * while one at row 0 with colSpan 2 fails.
     */
    private boolean checkCellRange(AnalyseTplReportCalcValDTO reportCalcVal, Integer colMaxRowIndex) {
        return reportCalcVal.getColSpan() == 1
                && reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1 == colMaxRowIndex;
    }
}
