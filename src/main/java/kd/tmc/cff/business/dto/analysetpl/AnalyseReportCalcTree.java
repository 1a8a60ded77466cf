/*
 * Wraps a header tree of report cell nodes and caches its leaves, so a sheet row or column index
 * can be mapped back to the dimension members on that leaf's path. The constructor collects every
 * descendant that has no children into leafList, in depth-first order. It also numbers dimLevel
 * from 1 at the root's children downward. getDimInfoByLocation subtracts an offset from an index
 * to pick a leaf, then climbs toward the root. refreshTree only re-collects leaves; it does not
 * renumber dimLevel.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalyseReportCalcTree implements Serializable {

    private AnalyseTplReportCalcValTreeNode root;

    private List<AnalyseTplReportCalcValTreeNode> leafList;

    public AnalyseReportCalcTree() {
    }

    public AnalyseReportCalcTree(AnalyseTplReportCalcValTreeNode root) {
        this.root = root;
        // A leaf is a node whose children list is null or empty. getAllChildren never returns the
        // root itself, so the root never appears here.
        leafList = root.getAllChildren().stream().filter(o -> CollectionUtils.isEmpty(o.getChildren())).collect(Collectors.toList());
        rebuildDimLevel();
    }

    public AnalyseTplReportCalcValTreeNode getRoot() {
        return root;
    }

    public List<AnalyseTplReportCalcValTreeNode> getLeafList() {
        return leafList;
    }

    public DimensionInfoBean getDimInfoByLocation(int index, int offset) {
        // The offset shifts a sheet index to a leaf position: index 5 with offset 3 selects leaf
        // 2. Any position past the last leaf returns an empty bean.
        int realIdx = index - offset;
        if (realIdx > leafList.size() - 1) {
            return new DimensionInfoBean();
        }
        List<Long> dimIdList = new LinkedList<>();
        List<Object> dimMemIdList = new LinkedList<>();
        AnalyseTplReportCalcValTreeNode node = leafList.get(realIdx);
        // The loop stops before the root, so the root's own cell never counts. Nodes marked
        // skipVal, and nodes lacking a dimension ID or value, are passed over. The lists are built
        // leaf first and outermost ancestor last.
        while (node != null && node != root) {
            if (!node.isSkipVal() && node.getCalcVal().getDimensionId() != null && node.getCalcVal().getValue() != null) {
                dimIdList.add(node.getCalcVal().getDimensionId());
                dimMemIdList.add(node.getCalcVal().getValue());
            }
            node = node.getParent();
        }

        return DimensionInfoBean.of(dimIdList, dimMemIdList);
    }

    public void refreshTree() {
        leafList = root.getAllChildren().stream().filter(o -> CollectionUtils.isEmpty(o.getChildren())).collect(Collectors.toList());
    }

    public boolean isRoot(AnalyseTplReportCalcValTreeNode node) {
        return node == root;
    }

    private void rebuildDimLevel() {
        // The root's direct children get level 1, their children level 2, and so on.
        rebuildDimLevel(this.root.getChildren(), 1);
    }

    /**
     * Recursive pre-order walk; each node's level is one more than its parent's.
     */
    public void rebuildDimLevel(List<AnalyseTplReportCalcValTreeNode> children, int level) {
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (AnalyseTplReportCalcValTreeNode child : children) {
            child.setDimLevel(level);
            rebuildDimLevel(child.getChildren(), level + 1);
        }
    }

}
