/*
 * Metadata of a report's data area, cached in the view under "cache_cell_meta": bounds and
 * offsets of the data cells, the row and column dimension trees, page values, the columns with a
 * non-empty value per row and the hidden columns. getDataCnt is rowLen * colLen.
 */
package kd.tmc.cff.business.dto.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;

/**
 * A plain holder whose only derived value is getDataCnt. totalCnt is stored separately, and
 * nothing here keeps it consistent with rowLen and colLen.
 */
public class CacheCellMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> propList;
    private int maxRow;
    private int maxCol;
    /**
     * The int offsets and lengths default to 0 until set. No setter checks for negative values or
     * checks them against maxRow and maxCol.
     */
    private int rowOffSet;
    private int colOffSet;
    private int rowLen;
    private int colLen;
    /**
     * Set independently of rowLen and colLen; getDataCnt does not read it.
     */
    private int totalCnt;
    /**
     * Null until set, so readers must handle a missing map. The getter returns the stored map
     * itself, not a copy.
     */
    private Map<Integer, Set<Integer>> rowNonEmptyValMap;
    /**
     * Null until set, like the other object fields. The stored set is shared with whoever passed
     * it in.
     */
    private Set<Integer> hideColSet;
    /**
     * The row and column trees are only held here; nothing in this class reads them.
     */
    private AnalyseReportCalcTree rowDimTree;
    private AnalyseReportCalcTree colDimTree;
    private List<AnalyseTplReportCalcValDTO> pageCalcValList;

    public List<String> getPropList() {
        return propList;
    }

    public void setPropList(List<String> propList) {
        this.propList = propList;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public int getRowOffSet() {
        return rowOffSet;
    }

    public void setRowOffSet(int rowOffSet) {
        this.rowOffSet = rowOffSet;
    }

    public int getColOffSet() {
        return colOffSet;
    }

    public void setColOffSet(int colOffSet) {
        this.colOffSet = colOffSet;
    }

    public int getRowLen() {
        return rowLen;
    }

    public void setRowLen(int rowLen) {
        this.rowLen = rowLen;
    }

    public int getColLen() {
        return colLen;
    }

    public void setColLen(int colLen) {
        this.colLen = colLen;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public Map<Integer, Set<Integer>> getRowNonEmptyValMap() {
        return rowNonEmptyValMap;
    }

    public void setRowNonEmptyValMap(Map<Integer, Set<Integer>> rowNonEmptyValMap) {
        this.rowNonEmptyValMap = rowNonEmptyValMap;
    }

    public Set<Integer> getHideColSet() {
        return hideColSet;
    }

    public void setHideColSet(Set<Integer> hideColSet) {
        this.hideColSet = hideColSet;
    }

    public AnalyseReportCalcTree getRowDimTree() {
        return rowDimTree;
    }

    public void setRowDimTree(AnalyseReportCalcTree rowDimTree) {
        this.rowDimTree = rowDimTree;
    }

    public AnalyseReportCalcTree getColDimTree() {
        return colDimTree;
    }

    public void setColDimTree(AnalyseReportCalcTree colDimTree) {
        this.colDimTree = colDimTree;
    }

    public List<AnalyseTplReportCalcValDTO> getPageCalcValList() {
        return pageCalcValList;
    }

    public void setPageCalcValList(List<AnalyseTplReportCalcValDTO> pageCalcValList) {
        this.pageCalcValList = pageCalcValList;
    }

    public int getDataCnt() {
        // Computed from the two stored lengths on every call. For example, rowLen 200 and colLen
        // 30 give 6000. Because this is int arithmetic, a product past Integer.MAX_VALUE wraps
        // around without an error.
        return rowLen * colLen;
    }
}
