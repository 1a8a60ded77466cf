/*
 * Removes actual-amount columns, and custom forecast metrics whose definition string contains that
 * metric's id, for periods that neither contain today nor have already ended. A depth-first pass
 * over the column tree detaches each such metric node and shrinks the column span of all its
 * ancestors. The rest of the tree is then laid out again level by level from column 1. Every
 * column-dimension value is shifted right past the row-header columns. The model's column list is
 * then rebuilt from the pruned tree plus the row-dimension names, and the tree is refreshed.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 隐藏未到账期的发生额列
 */
public class HideColAction implements IReportDataProcessAction {
    /**
     * Both fields are set once in the constructor and read on every execute call.
     */
    private FundPlanSystem system;
    private AnalyseTplTemplateDTO template;

    public HideColAction(FundPlanSystem system, AnalyseTplTemplateDTO template) {
        this.system = system;
        this.template = template;
    }

    @Override
    public void execute(AnalyseTplReportCalcModelDTO reportModel) {
        // get发生额指标ID
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> metricMembers = metricDim.getAllDimMemberList(MetricMember.class);
        // The first forecast metric of the actual-amount template type is used. If there is none,
        // the id falls back to 0L, and that value is also what the custom-metric filter below
        // searches for.
        Long practicalAmtMetricId = metricMembers.stream()
                .filter(i -> i.getMetricUseType() == MetricMemberUseTypeEnum.FORECAST)
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT)
                .map(DimMember::getId)
                .findFirst()
                .orElse(0L);
        // Matching is by substring on the metric's value string, so a custom forecast formula
        // counts if its text contains the actual-amount id.
        Set<Long> hasPredictMetricIdSet = metricMembers.stream()
                .filter(i -> i.getMetricUseType() == MetricMemberUseTypeEnum.FORECAST)
                .filter(i -> i.getTemplateMetricType() == TemplateMetricType.CUSTOM)
                .filter(i -> EmptyUtil.isNoEmpty(i.getValStr()) && i.getValStr().contains(practicalAmtMetricId.toString()))
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // 获取当前及历史账期
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Date currentDate = DateUtils.getCurrentDate();
        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        Set<Long> needActMetricPeriodIds = new HashSet<>(allDimMemberList.size());

        // A period is kept if today falls within its start and end dates or if it ended before
        // today. Future periods are left out, and their actual-amount columns get hidden.
        for (PeriodMember periodMember : allDimMemberList) {
            // 需要包含当前账期和历史账期
            boolean inRange = DateRangeUtils
                    .inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
            boolean inHistory = periodMember.getEndDate().before(currentDate);
            if (!inRange && !inHistory) {
                continue;
            }
            needActMetricPeriodIds.add(periodMember.getId());
        }
        // 遍历未到账期的发生额，并将列隐藏。
        AnalyseReportCalcTree colTree = reportModel.getColTree();
        // Removal happens when a node is popped, after its parent's children were already pushed
        // onto the stack, so the parent's child list is not being iterated while it is changed.
        Deque<AnalyseTplReportCalcValTreeNode> stack = new ArrayDeque<>();
        stack.push(colTree.getRoot());
        while (!stack.isEmpty()) {
            AnalyseTplReportCalcValTreeNode node = stack.pop();
            if (EmptyUtil.isEmpty(node)) {
                continue;
            }
            // The node's value is the member id it stands for, compared here against the
            // actual-amount id and the dependent custom metric ids.
            if (EmptyUtil.isNoEmpty(node.getValue()) && (Objects.equals(node.getValue(), practicalAmtMetricId) || hasPredictMetricIdSet.contains(node.getValue()))) {
                List<AnalyseTplReportCalcValTreeNode> allParent = node.getAllParent();
                // Counts ancestors that belong to the period dimension and carry a member, so
                // metric columns that have no period above them are never hidden.
                long dimCount = allParent.stream()
                        .filter(i -> EmptyUtil.isNoEmpty(i.getCalcVal()))
                        .filter(i -> Objects.equals(periodDim.getId(), i.getCalcVal().getDimensionId()))
                        .filter(i -> EmptyUtil.isNoEmpty(i.getValue()))
                        .count();
                // 账期成员是否未匹配到
                boolean notMatchPeriod = allParent.stream()
                        .map(AnalyseTplReportCalcValTreeNode::getValue)
                        .filter(EmptyUtil::isNoEmpty)
                        .noneMatch(needActMetricPeriodIds::contains);
                // The node is hidden only when a period ancestor exists and no ancestor's value is
                // a current or past period id.
                if (dimCount > 0 && notMatchPeriod) {
                    // 移除父节点colSpan
                    subParentColSpan(node);
                    // 移除自己
                    if (node.getParent() != null) {
                        // The detached node's own children are still pushed below, but they no
                        // longer reach the rebuilt column list because that list is collected from
                        // the root.
                        node.getParent().getChildren().remove(node);
                    }
                }
            }
            List<AnalyseTplReportCalcValTreeNode> children = node.getChildren();
            if (EmptyUtil.isNoEmpty(children)) {
                for (AnalyseTplReportCalcValTreeNode child : children) {
                    stack.push(child);
                }
            }
        }
        // rebuild col
        rebuildCol(colTree.getRoot());
        // 处理总体列偏移
        List<AnalyseTplReportCalcValDTO> rowDimList = reportModel.getRowDimValList();
        List<AnalyseTplReportCalcValDTO> colDimList = reportModel.getColDimValList();
        // The largest column index among row-dimension values is the column offset. With no
        // row-dimension values the fallback of -1 is used, so the entries move one column left.
        int maxRowLevel = rowDimList.stream().map(AnalyseTplReportCalcValDTO::getCol).max(Integer::compareTo).orElse(-1);
        if (maxRowLevel != 0) {
            for (AnalyseTplReportCalcValDTO col : colDimList) {
                col.setCol(col.getCol() + maxRowLevel);
            }
        }
        // 添加列维成员值
        List<AnalyseTplReportCalcValDTO> colList = colTree.getRoot().getAllChildren().stream().map(AnalyseTplReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // The new column list holds the calculated values of every node left under the root,
        // followed by the row-dimension name entries from the helper.
        colList.addAll(AnalyseReportModelHelper.setRowDimName(reportModel, this.template));
        reportModel.setColDimValList(colList);
        // 重新填充树
        colTree.refreshTree();
    }

    // 按层重新计算各节点的列位置
    private void rebuildCol(AnalyseTplReportCalcValTreeNode root) {
        // A root without children leaves all column positions unchanged.
        if (EmptyUtil.isEmpty(root.getChildren())) {
            return;
        }
        // Elements are popped from the head and children are appended at the tail, so each pass of
        // the outer loop handles exactly one tree level from left to right.
        Deque<AnalyseTplReportCalcValTreeNode> stack = new ArrayDeque<>(root.getChildren());
        while (!stack.isEmpty()) {
            // The size is taken before popping, so children added during this pass belong to the
            // next level.
            int size = stack.size();
            int col = 1;
            for (int i = 0; i < size; i++) {
                AnalyseTplReportCalcValTreeNode node = stack.pop();
                node.setCol(col);
                // The next sibling starts after this node's full span. For spans 2 and 3, the
                // nodes get columns 1 and 3, and the next one gets 6.
                col += (1 + (node.getColSpan() - 1));
                List<AnalyseTplReportCalcValTreeNode> children = node.getChildren();
                if (EmptyUtil.isNoEmpty(children)) {
                    stack.addAll(children);
                }
            }
        }
    }


    /**
     * Lowers the column span by one on every ancestor up to the root, one column for each removed
     * leaf.
     */
    private void subParentColSpan(AnalyseTplReportCalcValTreeNode node) {
        AnalyseTplReportCalcValTreeNode parent = node.getParent();
        if (parent == null) {
            return;
        }
        // Recursing first means the topmost ancestor is reduced first. With a root span of 6 over
        // a period node of span 3, both lose one and become 5 and 2.
        subParentColSpan(parent);
        parent.setColSpan(parent.getColSpan() - 1);
    }
}
