/*
 * Holds the computed parts of one analysis report. Cell values are split into page, column, row,
 * data and extra lists. The object also keeps the row and column header trees and the offsets that
 * relate sheet indices to tree leaves. AnalyseReportCalcTree.getDimInfoByLocation takes such an
 * offset and subtracts it from an index to find the leaf whose path gives that row's or column's
 * dimension members. All lists start empty; the data list is pre-sized much larger than the
 * others.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnalyseTplReportCalcModelDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AnalyseTplReportCalcValDTO> pageDimValList = new ArrayList<>(4);
    private List<AnalyseTplReportCalcValDTO> colDimValList  = new ArrayList<>(4);
    private List<AnalyseTplReportCalcValDTO> rowDimValList  = new ArrayList<>(4);
    /**
     * Initial capacity 512 only reduces resizing as cells are added; it is not a limit.
     */
    private List<AnalyseTplReportCalcValDTO> dataValList    = new ArrayList<>(512);
    private List<AnalyseTplReportCalcValDTO> extValList     = new ArrayList<>(4);

    /**
     * Both trees stay null until set, so callers must set them before looking up dimension info.
     */
    private AnalyseReportCalcTree rowTree;
    private AnalyseReportCalcTree colTree;

    /**
     * If passed as the offset to getDimInfoByLocation on colTree, colOffset 2 makes column 4
     * select leaf 2, and columns 0 and 1 lie before the first leaf.
     */
    private int colOffset;
    private int rowOffset;

    public List<AnalyseTplReportCalcValDTO> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<AnalyseTplReportCalcValDTO> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public List<AnalyseTplReportCalcValDTO> getColDimValList() {
        return colDimValList;
    }

    public void setColDimValList(List<AnalyseTplReportCalcValDTO> colDimValList) {
        this.colDimValList = colDimValList;
    }

    public List<AnalyseTplReportCalcValDTO> getRowDimValList() {
        return rowDimValList;
    }

    public void setRowDimValList(List<AnalyseTplReportCalcValDTO> rowDimValList) {
        this.rowDimValList = rowDimValList;
    }

    public List<AnalyseTplReportCalcValDTO> getDataValList() {
        return dataValList;
    }

    public void setDataValList(List<AnalyseTplReportCalcValDTO> dataValList) {
        this.dataValList = dataValList;
    }

    public List<AnalyseTplReportCalcValDTO> getExtValList() {
        return extValList;
    }

    public void setExtValList(List<AnalyseTplReportCalcValDTO> extValList) {
        this.extValList = extValList;
    }

    public int getColOffset() {
        return colOffset;
    }

    public void setColOffset(int colOffset) {
        this.colOffset = colOffset;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public AnalyseReportCalcTree getRowTree() {
        return rowTree;
    }

    public void setRowTree(AnalyseReportCalcTree rowTree) {
        this.rowTree = rowTree;
    }

    public AnalyseReportCalcTree getColTree() {
        return colTree;
    }

    public void setColTree(AnalyseReportCalcTree colTree) {
        this.colTree = colTree;
    }
}
