/*
 * Node in a header tree of report cells. Each node owns one AnalyseTplReportCalcValDTO and links
 * to its parent and children, and most accessors simply forward to that cell. addChild and
 * addChildFirst also set the child's parent link and then call afterAddChild, a hook subclasses
 * may override. Traversal helpers collect all descendants in depth-first pre-order, all ancestors
 * nearest first, or all leaves. A new node's cell starts with text as its value type.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.enums.SpecialColorEnum;

public class AnalyseTplReportCalcValTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each node starts with its own empty cell, so the forwarding accessors meet null only if
     * setCalcVal is given null.
     */
    private AnalyseTplReportCalcValDTO calcVal = new AnalyseTplReportCalcValDTO();
    private AnalyseTplReportCalcValTreeNode parent;
    /**
     * Null until the first child is added. AnalyseReportCalcTree counts both null and empty lists
     * as leaves, but getAllLeafChildren counts only null.
     */
    private List<AnalyseTplReportCalcValTreeNode> children;
    /**
     * Not computed anywhere in this class; it holds whatever a caller sets.
     */
    private int leafChildCnt;
    /**
     * When true, AnalyseReportCalcTree.getDimInfoByLocation leaves this node's dimension and value
     * out of the path it collects.
     */
    private boolean skipVal;

    public AnalyseTplReportCalcValTreeNode() {
        AnalyseTplReportValueType reportValueType = new AnalyseTplReportValueType();
        reportValueType.setReportCellType(ReportCellTypeEnum.TEXT);
        calcVal.setValueType(reportValueType);
    }

    /**
     * Excludes this node itself: for root A with child B, which holds C, the result is [B, C].
     */
    public List<AnalyseTplReportCalcValTreeNode> getAllChildren() {
        List<AnalyseTplReportCalcValTreeNode> allMemberList = new ArrayList<>(10);
        getAllChildren(this, allMemberList);
        return allMemberList;
    }

    private void getAllChildren(AnalyseTplReportCalcValTreeNode tree, List<AnalyseTplReportCalcValTreeNode> outValList) {
        // Compares against the node the call began on, so only that starting node is skipped.
        if (tree != this) {
            outValList.add(tree);
        }
        if (tree.getChildren() == null) {
            return;
        }
        for (AnalyseTplReportCalcValTreeNode child : tree.getChildren()) {
            getAllChildren(child, outValList);
        }
    }

    /**
     * Nearest first: for C under B under A, calling this on C returns [B, A], and a root returns
     * an empty list.
     */
    public List<AnalyseTplReportCalcValTreeNode> getAllParent() {
        List<AnalyseTplReportCalcValTreeNode> result = new ArrayList<>(16);
        getParentMember(this, result);
        return result;
    }

    private void getParentMember(AnalyseTplReportCalcValTreeNode node, List<AnalyseTplReportCalcValTreeNode> allList) {
        AnalyseTplReportCalcValTreeNode parent = node.getParent();
        if (parent != null) {
            allList.add(parent);
            getParentMember(parent, allList);
        }
    }

    /**
     * Unlike getAllChildren, this includes the node itself when its children list is null: a lone
     * node returns [itself].
     */
    public List<AnalyseTplReportCalcValTreeNode> getAllLeafChildren() {
        List<AnalyseTplReportCalcValTreeNode> allLeafMemberList = new LinkedList<>();
        getAllLeafChildren(this, allLeafMemberList);
        return allLeafMemberList;
    }

    private void getAllLeafChildren(AnalyseTplReportCalcValTreeNode tree, List<AnalyseTplReportCalcValTreeNode> outValList) {
        if (tree == null) {
            return;
        }
        // A node counts as a leaf here only when children is null. A node with an empty list adds
        // nothing and has nothing to descend into.
        if (tree.getChildren() == null) {
            outValList.add(tree);
            return;
        }
        for (AnalyseTplReportCalcValTreeNode child : tree.getChildren()) {
            getAllLeafChildren(child, outValList);
        }
    }

    /**
     * Appends after existing children. The child's parent link is overwritten, but the child is
     * not removed from any earlier parent's list.
     */
    public void addChild(AnalyseTplReportCalcValTreeNode child) {
        if (children == null) {
            children = new ArrayList<>(8);
        }
        children.add(child);
        child.parent = this;
        child.afterAddChild(this);
    }

    /**
     * Called on the child once it is linked, with the new parent as argument; it does nothing
     * here.
     */
    protected void afterAddChild(AnalyseTplReportCalcValTreeNode treeNode) {
    }

    /**
     * Inserts at index 0 and shifts existing children right, which changes leaf order; a leaf list
     * cached earlier by AnalyseReportCalcTree goes stale until refreshTree runs.
     */
    public void addChildFirst(AnalyseTplReportCalcValTreeNode child) {
        if (children == null) {
            children = new ArrayList<>(8);
        }
        children.add(0, child);
        child.parent = this;
        child.afterAddChild(this);
    }

    public AnalyseTplReportCalcValDTO getCalcVal() {
        return calcVal;
    }

    /**
     * Replaces the whole cell; the forwarding setters then write to the new one.
     */
    public void setCalcVal(AnalyseTplReportCalcValDTO calcVal) {
        this.calcVal = calcVal;
    }

    public AnalyseTplReportCalcValTreeNode getParent() {
        return parent;
    }

    /**
     * Changes only this link; the parent's children list is not updated.
     */
    public void setParent(AnalyseTplReportCalcValTreeNode parent) {
        this.parent = parent;
    }

    public List<AnalyseTplReportCalcValTreeNode> getChildren() {
        return children;
    }

    /**
     * Stored as given; the parent link of each child is not set.
     */
    public void setChildren(List<AnalyseTplReportCalcValTreeNode> children) {
        this.children = children;
    }

    public int getLeafChildCnt() {
        return leafChildCnt;
    }

    public void setLeafChildCnt(int leafChildCnt) {
        this.leafChildCnt = leafChildCnt;
    }

    public boolean isSkipVal() {
        return skipVal;
    }

    public void setSkipVal(boolean skipVal) {
        this.skipVal = skipVal;
    }


    public void setDimensionId(Long dimensionId) {
        calcVal.setDimensionId(dimensionId);
    }

    public String getDimensionName() {
        return calcVal.getDimensionName();
    }

    public void setDimensionName(String dimensionName) {
        calcVal.setDimensionName(dimensionName);
    }

    public String getDisplayVal() {
        return calcVal.getDisplayVal();
    }

    public void setDisplayVal(String displayVal) {
        calcVal.setDisplayVal(displayVal);
    }

    public Object getValue() {
        return calcVal.getValue();
    }

    public void setValue(Object value) {
        calcVal.setValue(value);
    }

    public int getCol() {
        return calcVal.getCol();
    }

    public void setCol(int col) {
        calcVal.setCol(col);
    }

    public int getRow() {
        return calcVal.getRow();
    }

    public void setRow(int row) {
        calcVal.setRow(row);
    }

    public int getColSpan() {
        return calcVal.getColSpan();
    }

    public void setColSpan(int colSpan) {
        calcVal.setColSpan(colSpan);
    }

    public int getRowSpan() {
        return calcVal.getRowSpan();
    }

    public void setRowSpan(int rowSpan) {
        calcVal.setRowSpan(rowSpan);
    }

    public int getLevel() {
        return calcVal.getLevel();
    }

    public void setLevel(int level) {
        calcVal.setLevel(level);
    }

    public int getDimLevel() {
        return calcVal.getDimLevel();
    }

    public void setDimLevel(int dimLevel) {
        calcVal.setDimLevel(dimLevel);
    }

    /**
     * Inclusive end, matching the cell's getEndCol: col 2 with colSpan 3 ends at column 4.
     */
    public int getColEnd() {
        return calcVal.getCol() + calcVal.getColSpan() - 1;
    }

    /**
     * Inclusive end: row 1 with rowSpan 2 ends at row 2.
     */
    public int getRowEnd() {
        return calcVal.getRow() + calcVal.getRowSpan() - 1;
    }

    public boolean isSummary() {
        return calcVal.isSummary();
    }

    public void setSummary(boolean summary) {
        calcVal.setSummary(summary);
    }

    public void setMetric(boolean isMetric) {
        calcVal.setMetric(isMetric);
    }

    public void setSpecialColor(SpecialColorEnum specialColor) {
        calcVal.setSpecialColor(specialColor);
    }
}
