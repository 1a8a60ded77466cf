/*
 * Collects the working state for one summary cell of a report calculation. This state is used when
 * start/end period handling is enabled. The two-argument constructor binds the cell and its
 * calculation model, copies the cell's row and column, and seeds a fresh DimensionInfoBean with
 * every page dimension value of the model. Other flags and tree nodes are left at their defaults
 * and are filled through setters by the calling code. These include the summary kinds, the direct
 * upper nodes, the little-summary nodes, the skip node and the subject member. Unlike the other
 * DTOs here, this class is not Serializable.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 时间跨度，启用时候的单元格信息
 */
public class PeriodStartEndCellDTO {

    /**
     * 维度信息
     */
    private DimensionInfoBean dimensionInfoBean;

    /**
     * 不存在的node返回 null
     */
    private AnalyseTplReportCalcValTreeNode rowDirectUpperNode;

    /**
     * 不存在的node返回 null
     */
    private AnalyseTplReportCalcValTreeNode colDirectUpperNode;

    /**
     * 是否是总计单元格
     */
    private boolean totalSummary;

    /**
     * 是否是列汇总单元格
     */
    private boolean colSummary;

    /**
     * 是否是行汇总单元格
     */
    private boolean rowSummary;

    /**
     * 行列都存在时间轴
     */
    private boolean multiSummary;

    /**
     * 行中汇总, 间隔汇总
     */
    private boolean rowMultiSummary;

    /**
     * Row of the bound cell, copied from currentLittleSumCell at construction; setRow changes only
     * this copy, not the cell itself.
     */
    private int row;

    /**
     * Column of the bound cell, copied at construction in the same way as row and likewise
     * independent of the cell afterwards.
     */
    private int col;

    /**
     * 当前列的小计节点
     */
    private AnalyseTplReportCalcValTreeNode currentColLittleSummaryNode;

    /**
     * 当前行的小计节点
     */
    private AnalyseTplReportCalcValTreeNode currentRowLittleSummaryNode;

    /**
     * Flag set by callers through its setter; the shown code never reads it and never derives it
     * from dimensionInfoBean, so it stays false unless it is set explicitly.
     */
    private boolean originalDimensionInfoContainsPeriod;

    /**
     * * 间隔汇总，如果判定为部分间隔被隐藏时，跳过记录节点
     * *    此属性为 currentColLittleSummaryNode 或 currentRowLittleSummaryNode 其中之一
     */
    private AnalyseTplReportCalcValTreeNode skipPeriodNode;

    /**
     * 当前单元格的科目成员id
     */
    private Object subjectMemberId;

    /**
     * 当前单元格
     */
    private AnalyseTplReportCalcValDTO currentLittleSumCell;

    /**
     * 当前单元格对应的计算模型
     */
    private AnalyseTplReportCalcModelDTO reportCalcModel;

    /**
     * Leaves every reference, including dimensionInfoBean, null; callers using this constructor
     * must set the dimension bean before adding to it.
     */
    public PeriodStartEndCellDTO() {
    }

    /**
     * The bean is created first because the page-dimension loop below writes into it through
     * getDimensionInfoBean. currentLittleSumCell and reportCalcModel must be non-null, since both
     * are dereferenced here.
     */
    public PeriodStartEndCellDTO(AnalyseTplReportCalcModelDTO reportCalcModel, AnalyseTplReportCalcValDTO currentLittleSumCell) {
        this.dimensionInfoBean = new DimensionInfoBean();
        this.currentLittleSumCell = currentLittleSumCell;
        this.row = currentLittleSumCell.getRow();
        this.col = currentLittleSumCell.getCol();
        this.reportCalcModel = reportCalcModel;
        // A null page list is treated as empty, so a model without page dimensions yields an empty
        // dimension bean. Otherwise each entry adds its dimensionId with its value. For example,
        // two page entries give a bean seeded with those two dimension/value pairs.
        List<AnalyseTplReportCalcValDTO> pageDimValList = reportCalcModel.getPageDimValList();
        Optional.ofNullable(pageDimValList).orElseGet(Collections::emptyList)
                .forEach(rcv -> getDimensionInfoBean().addDimensionInfo(rcv.getDimensionId(), rcv.getValue()));
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public AnalyseTplReportCalcValTreeNode getRowDirectUpperNode() {
        return rowDirectUpperNode;
    }

    public void setRowDirectUpperNode(AnalyseTplReportCalcValTreeNode rowDirectUpperNode) {
        this.rowDirectUpperNode = rowDirectUpperNode;
    }

    public AnalyseTplReportCalcValTreeNode getColDirectUpperNode() {
        return colDirectUpperNode;
    }

    public void setColDirectUpperNode(AnalyseTplReportCalcValTreeNode colDirectUpperNode) {
        this.colDirectUpperNode = colDirectUpperNode;
    }

    public boolean isTotalSummary() {
        return totalSummary;
    }

    public void setTotalSummary(boolean totalSummary) {
        this.totalSummary = totalSummary;
    }

    public boolean isColSummary() {
        return colSummary;
    }

    public void setColSummary(boolean colSummary) {
        this.colSummary = colSummary;
    }

    public boolean isRowSummary() {
        return rowSummary;
    }

    public void setRowSummary(boolean rowSummary) {
        this.rowSummary = rowSummary;
    }

    public boolean isMultiSummary() {
        return multiSummary;
    }

    public void setMultiSummary(boolean multiSummary) {
        this.multiSummary = multiSummary;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Returns the column little-summary node set by the caller; it may be the same object as
     * skipPeriodNode, so changes made through one reference show through the other.
     */
    public AnalyseTplReportCalcValTreeNode getCurrentColLittleSummaryNode() {
        return currentColLittleSummaryNode;
    }

    public void setCurrentColLittleSummaryNode(AnalyseTplReportCalcValTreeNode currentColLittleSummaryNode) {
        this.currentColLittleSummaryNode = currentColLittleSummaryNode;
    }

    public AnalyseTplReportCalcValTreeNode getCurrentRowLittleSummaryNode() {
        return currentRowLittleSummaryNode;
    }

    public void setCurrentRowLittleSummaryNode(AnalyseTplReportCalcValTreeNode currentRowLittleSummaryNode) {
        this.currentRowLittleSummaryNode = currentRowLittleSummaryNode;
    }

    public Object getSubjectMemberId() {
        return subjectMemberId;
    }

    public void setSubjectMemberId(Object subjectMemberId) {
        this.subjectMemberId = subjectMemberId;
    }

    public boolean isRowMultiSummary() {
        return rowMultiSummary;
    }

    public void setRowMultiSummary(boolean rowMultiSummary) {
        this.rowMultiSummary = rowMultiSummary;
    }

    public AnalyseTplReportCalcValDTO getCurrentLittleSumCell() {
        return currentLittleSumCell;
    }

    public void setCurrentLittleSumCell(AnalyseTplReportCalcValDTO currentLittleSumCell) {
        this.currentLittleSumCell = currentLittleSumCell;
    }

    public AnalyseTplReportCalcModelDTO getReportCalcModel() {
        return reportCalcModel;
    }

    public void setReportCalcModel(AnalyseTplReportCalcModelDTO reportCalcModel) {
        this.reportCalcModel = reportCalcModel;
    }

    public boolean isOriginalDimensionInfoContainsPeriod() {
        return originalDimensionInfoContainsPeriod;
    }

    public void setOriginalDimensionInfoContainsPeriod(boolean originalDimensionInfoContainsPeriod) {
        this.originalDimensionInfoContainsPeriod = originalDimensionInfoContainsPeriod;
    }

    public AnalyseTplReportCalcValTreeNode getSkipPeriodNode() {
        return skipPeriodNode;
    }

    /**
     * Expected to hold one of the row or column little-summary nodes, but nothing here checks
     * that, so callers must pass a matching node.
     */
    public void setSkipPeriodNode(AnalyseTplReportCalcValTreeNode skipPeriodNode) {
        this.skipPeriodNode = skipPeriodNode;
    }
}
