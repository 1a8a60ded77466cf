/*
 * Builds the blank layout of an analysis-template report: header cells for the template's column
 * dimensions and, for FIXED templates, its row dimensions, each with a row/column position and
 * span, followed by a grid of empty text cells under them. The constructor indexes every dimension
 * member by id and re-sorts each template dimension's member scope. execute then runs
 * initReportTemplateModel, which builds the header trees (buildReportDimTree, addSummaryIfNeed,
 * rebuildRowColInfo) and stores them on the model. It then runs initEmptyData, which sizes the
 * data grid from those headers and shifts headers and cells apart with fixRowColOffSet.
 */
package kd.tmc.cff.business.service.analysetpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportValueType;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.service.analysereport.IReportDataProcessAction;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.common.enums.TemplateTypeEnum;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * The fields are filled once by constrMethod and only read afterwards, except that the template's
 * dimension lists and member scopes are reordered in place by memberSort and by the level sorts.
 */
public class AnalyseTplReportTemplateBuildAction implements IReportDataProcessAction {
    protected FundPlanSystem system;
    protected AnalyseTplTemplateDTO template;
    /**
     * Holds every member of every dimension in the system, keyed by id; when two members share an
     * id, the first one met is kept. Scope ids that are missing from this map are silently dropped
     * wherever it is used.
     */
    protected Map<Object, DimMember> dimMemberMap;
    protected Dimension periodDimension;
    /**
     * Dimension types whose header nodes get a display level relative to the shallowest member in
     * their scope.
     */
    protected List<CffDimensionEnum> needLevelShowDimList;
    protected Dimension metricDimension;
    protected Dimension subjectDimension;

    public AnalyseTplReportTemplateBuildAction(FundPlanSystem system, AnalyseTplTemplateDTO template, List<CffDimensionEnum> needLevelShowDimList) {
        constrMethod(system, template, needLevelShowDimList);
    }

    public AnalyseTplReportTemplateBuildAction(FundPlanSystem system, AnalyseTplTemplateDTO template) {
        // The default shows levels for the subject and organisation dimensions; the initial
        // capacity of 1 only sizes the list, which then grows.
        List<CffDimensionEnum> levelShowList = new ArrayList<>(1);
        levelShowList.add(CffDimensionEnum.SUBJECT);
        levelShowList.add(CffDimensionEnum.ORG);
        constrMethod(system, template, levelShowList);
    }

    /**
     * dimMemberMap must be filled before memberSort runs, because sorting resolves every scope id
     * through it.
     */
    private void constrMethod(FundPlanSystem system, AnalyseTplTemplateDTO template, List<CffDimensionEnum> needLevelShowDimList){
        this.system = system;
        this.template = template;
        this.needLevelShowDimList = needLevelShowDimList;
        dimMemberMap = this.system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        subjectDimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Rewrites the template's member scopes in place, so later tree building sees sorted,
        // deduplicated ids.
        memberSort();
    }

    @Override
    public void execute(AnalyseTplReportCalcModelDTO templateModel) {
        // The order matters: initEmptyData reads the header lists that initReportTemplateModel
        // stores on the model.
        initReportTemplateModel(templateModel);
        initEmptyData(templateModel);
    }

    /**
     * Row headers take up the leftmost columns and column headers take up the top rows, so
     * everything else is pushed right by the row-header width and down by the column-header
     * height. For example, with row headers at columns 0–1 and column headers at rows 0–2, a data
     * cell at (row 0, col 0) moves to (3, 2).
     */
    private void fixRowColOffSet(AnalyseTplReportCalcModelDTO templateModel) {
        List<AnalyseTplReportCalcValDTO> rowDimList = templateModel.getRowDimValList();
        List<AnalyseTplReportCalcValDTO> colDimList = templateModel.getColDimValList();
        List<AnalyseTplReportCalcValDTO> dataDimList = templateModel.getDataValList();
        // A header's depth is its column on the row side and its row on the column side. An empty
        // list gives -1 + 1 = 0, which means no shift.
        int maxRowLevel = rowDimList.stream().map(AnalyseTplReportCalcValDTO::getCol).max(Integer::compareTo).orElse(-1) + 1;
        int maxColLevel = colDimList.stream().map(AnalyseTplReportCalcValDTO::getRow).max(Integer::compareTo).orElse(-1) + 1;
        // 设置行列偏移量
        templateModel.setRowOffset(maxColLevel);
        templateModel.setColOffset(maxRowLevel);

        // 修复列 不存在的行偏移
        if (maxRowLevel != 0) {
            // Column headers already start at row 0, so they only need to move right, past the row
            // headers.
            for (AnalyseTplReportCalcValDTO col : colDimList) {
                col.setCol(col.getCol() + maxRowLevel);
            }
        }
        // 修复行 不存在的列偏移
        if (maxColLevel != 0) {
            for (AnalyseTplReportCalcValDTO row : rowDimList) {
                row.setRow(row.getRow() + maxColLevel);
            }
        }
        // 修复数据
        if (maxRowLevel != 0 || maxColLevel != 0) {
            for (AnalyseTplReportCalcValDTO val : dataDimList) {
                if (maxRowLevel != 0) {
                    val.setCol(val.getCol() + maxRowLevel);
                }
                if (maxColLevel != 0) {
                    val.setRow(val.getRow() + maxColLevel);
                }
            }
        }
    }

    /**
     * Column dimensions are required for every template type; row dimensions are checked only for
     * FIXED templates. A missing list raises a KDBizException that names the template number.
     */
    private void initReportTemplateModel(AnalyseTplReportCalcModelDTO templateModel) {
        // 初始化列
        List<AnalyseTplTemplateDimDTO> colDimList = template.getColDimList();
        if (colDimList == null){
            throw new KDBizException(String.format(ResManager.loadKDString("模板“%1$s”列维信息配置错误：列维信息缺失, 请检查。", "AnalyseTplReportTemplateBuildAction_0",
                    "tmc-cff-business", new Object[0]), template.getNumber()));
        }
        colDimList.sort(Comparator.comparing(AnalyseTplTemplateDimDTO::getLevel));
        List<AnalyseTplReportCalcValDTO> colList = buildRowColDimValList(templateModel, colDimList, DimLocationEnum.COL);
        templateModel.setColDimValList(colList);
        // Row headers are built only for FIXED templates.
        if(template.getTemplateType() == TemplateTypeEnum.FIXED) {
            List<AnalyseTplTemplateDimDTO> rowDimList = template.getRowDimList();
            if (rowDimList == null){
                throw new KDBizException(String.format(ResManager.loadKDString("模板“%1$s”行维信息配置错误：行维信息缺失, 请检查。", "AnalyseTplReportTemplateBuildAction_1",
                        "tmc-cff-business", new Object[0]), template.getNumber()));
            }
            rowDimList.sort(Comparator.comparing(AnalyseTplTemplateDimDTO::getLevel));
            List<AnalyseTplReportCalcValDTO> rowList = buildRowColDimValList(templateModel, rowDimList, DimLocationEnum.ROW);
            templateModel.setRowDimValList(rowList);
        }
    }

    /**
     * 构建交叉表行列维值信息
     *
     * @param modelDTO 分析模板模型
     * @param dimList  模板交叉表
     */
    private List<AnalyseTplReportCalcValDTO> buildRowColDimValList(AnalyseTplReportCalcModelDTO modelDTO, List<AnalyseTplTemplateDimDTO> dimList, DimLocationEnum location) {
        //构建树的根节点
        AnalyseTplReportCalcValTreeNode root = new AnalyseTplReportCalcValTreeNode();
        // Starts at dimension index 0, depth 0 and position 0. The null member list makes each
        // level use its own dimension's member scope.
        buildReportDimTree(dimList, 0, 0, root, null, location, 0);
        // 根据模板配置，添加小计
        addSummaryIfNeed(root, dimList, location);

        // 根据合并单元格规则填充整理行列维上下级关系，行列合并信息
        rebuildRowColInfo(root, location);
        if(location == DimLocationEnum.COL){
            modelDTO.setColTree(new AnalyseReportCalcTree(root));
        }
        if(location == DimLocationEnum.ROW){
            modelDTO.setRowTree(new AnalyseReportCalcTree(root));
        }
        // The header list holds the calc values of root.getAllChildren(); the root itself is never
        // a cell.
        List<AnalyseTplReportCalcValDTO> colList = root.getAllChildren()
                .stream()
                .map(AnalyseTplReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        return colList;
    }

    /**
     * 根据模板配置，添加小计
     *
     * @param colRoot 列计算树的根
     * @param dimList 列拓扑的所有维度
     */
    protected void addSummaryIfNeed(AnalyseTplReportCalcValTreeNode colRoot, List<AnalyseTplTemplateDimDTO> dimList, DimLocationEnum location) {
        // Period subtotals are added only on the column side, and only when a period dimension is
        // configured with includeSum.
        if (location != DimLocationEnum.COL) {
            return;
        }
        Optional<AnalyseTplTemplateDimDTO> first = dimList.stream()
                .filter(templateDim -> templateDim.getLocation() == location)
                .filter(templateDim -> templateDim.getDimType() == CffDimensionEnum.PERIOD)
                .findFirst();
        // 没有期间维
        if (!first.isPresent()) {
            return;
        }
        // 期间维不需要小计时直接返回
        AnalyseTplTemplateDimDTO templateDim = first.get();
        if (!templateDim.isIncludeSum()) {
            return;
        }
        // The loop walks down level - 1 layers and keeps the layer above the period layer. For
        // example, period level 3 stops with the level-2 nodes as parents. A period at level 1
        // leaves the list empty, so no subtotal is added.
        int level = templateDim.getLevel();
        List<AnalyseTplReportCalcValTreeNode> periodParentNodes = Collections.emptyList();
        // 逐层向下，取期间维所在层的上一层节点
        List<AnalyseTplReportCalcValTreeNode> tempChildren = colRoot.getChildren();
        while (level > 1 && !EmptyUtil.isEmpty(tempChildren)) {
            periodParentNodes = tempChildren;
            tempChildren = tempChildren.stream()
                    .map(AnalyseTplReportCalcValTreeNode::getChildren)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            level--;
        }
        if (CollectionUtils.isEmpty(periodParentNodes)) {
            return;
        }
        // 为每个期间维父节点追加小计节点，下级结构复制自第一个子节点
        for (AnalyseTplReportCalcValTreeNode periodParentNode : periodParentNodes) {
            if (periodParentNode.getChildren().stream().anyMatch(AnalyseTplReportCalcValTreeNode::isSummary)) {
                continue;
            }
            // Each parent without a subtotal child gets one subtotal node after its existing children. Its dimension id is
            // 0 and it has no dimension name; its row and spans are placeholders that
            // rebuildRowColInfo overwrites.
            AnalyseTplReportCalcValTreeNode sumValTree = new AnalyseTplReportCalcValTreeNode();
            sumValTree.setDimensionId(0L);
            sumValTree.setDisplayVal(ResManager.loadKDString("小计", "AnalyseTplReportTemplateBuildAction_2",
                    "tmc-cff-business", new Object[0]));
            sumValTree.setSummary(true);
            sumValTree.setRow(1);
            sumValTree.setRowSpan(0);
            sumValTree.setColSpan(1);
            sumValTree.setParent(periodParentNode);
            periodParentNode.getChildren().add(sumValTree);
            // Deep-copies the sub-headers of the parent's first child, so the subtotal splits into
            // the same lower headers as its siblings.
            sumValTree.setChildren(copyChildren(periodParentNode.getChildren().get(0).getChildren(), true));
        }
    }

    /**
     * Recursively builds one tree layer per template dimension and returns the number of leaf
     * cells under parent, with 1 returned past the last dimension. height is the depth, and rowCol
     * is the running position across the other axis. Example with column dims Org {A,B} at level 1
     * and Metric {x,y} at level 2: A is at row 0, col 0 with colSpan 2; x is at col 0 and y at col
     * 1; B starts at col 2. The call returns 4.
     */
    protected int buildReportDimTree(List<AnalyseTplTemplateDimDTO> dimList, int index,
                                     int height, AnalyseTplReportCalcValTreeNode parent,
                                     List<Long> memberIdList, DimLocationEnum location, int rowCol) {
        if (index > dimList.size() - 1) {
            return 1;
        }
        int leafCnt = 0;
        //取出树的当前层次
        AnalyseTplTemplateDimDTO currDim = dimList.get(index);
        // 未指定成员范围时取当前维度的成员范围
        if (memberIdList == null) {
            // Every call shown passes null, so the scope always comes from the current dimension.
            // Ids that are not found in dimMemberMap are skipped.
            memberIdList = currDim.getMemberScope();
        }
        List<DimMember> dimMemberList = memberIdList.stream()
                .map(dimMemberMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        boolean includeSum = currDim.isIncludeSum();
        // dimList is non-empty here because index is within bounds, so get() has a value.
        Integer maxLevel = dimList.stream().map(item -> item.getLevel()).max(Integer::compareTo).get();
        // A non-last dimension with includeSum gets an extra placeholder member with no id. That
        // member receives its own full subtree of the lower dimensions and is marked as a summary
        // by its null id.
        if (includeSum && currDim.getLevel() < maxLevel) {
            DimMember dimMember = new DimMember();
            dimMember.setName(ResManager.loadKDString("小计", "AnalyseTplReportTemplateBuildAction_2",
                    "tmc-cff-business", new Object[0]));
            dimMemberList.add(dimMember);
        }
        List<AnalyseTplReportCalcValTreeNode> childList = new ArrayList<>(dimMemberList.size());
        AnalyseTplReportCalcValTreeNode valTree = null;
        // Levels are shown relative to the shallowest scoped member. For example, member levels 2,
        // 3, 3 are displayed as 1, 2, 2.
        Integer dimMemberMinLevel = dimMemberList.stream()
                .map(DimMember::getLevel)
                .min(Integer::compareTo)
                .orElse(0);
        for (DimMember dimMember : dimMemberList) {
            valTree = new AnalyseTplReportCalcValTreeNode();
            //设置父节点
            valTree.setParent(parent);
            valTree.setSkipVal(Boolean.FALSE);
            valTree.setDimensionName(currDim.getDimensionName());
            valTree.setDimensionId(currDim.getDimensionId());
            valTree.setValue(dimMember.getId());
            valTree.setDisplayVal(dimMember.getName());
            if (includeSum && dimMember.getId() == null) {
                valTree.setSummary(true);
            }
            //递归获取下一层的子节点
            int tRowSpan = 1;
            int curLeafCnt = buildReportDimTree(dimList, index + 1, height + tRowSpan, valTree, null, location, rowCol);
            // Row headers run down the sheet (row = running position, rowSpan = leaves, col =
            // depth); column headers are the transpose.
            if (location == DimLocationEnum.ROW) {
                valTree.setRow(rowCol);
                valTree.setRowSpan(curLeafCnt);
                valTree.setCol(height);
                valTree.setColSpan(1);
            } else {
                valTree.setRow(height);
                valTree.setRowSpan(tRowSpan);
                valTree.setCol(rowCol);
                valTree.setColSpan(curLeafCnt);
            }
            // 配置需要显示级次的维度，设置显示级次
            if (needLevelShowDimList.contains(currDim.getDimType())) {
                valTree.setLevel(dimMember.getLevel() - dimMemberMinLevel + 1);
            }
            leafCnt += curLeafCnt;
            // Advances the running position so the next sibling starts right after this member's
            // leaves.
            rowCol += curLeafCnt;
            childList.add(valTree);
        }

        // 最末级维度需要小计时，追加小计节点
        if (currDim.getLevel() == maxLevel && includeSum) {
            AnalyseTplReportCalcValTreeNode sumValTree = new AnalyseTplReportCalcValTreeNode();
            sumValTree.setDimensionName(currDim.getDimensionName());
            sumValTree.setDimensionId(currDim.getDimensionId());
            sumValTree.setDisplayVal(ResManager.loadKDString("小计", "AnalyseTplReportTemplateBuildAction_2",
                    "tmc-cff-business", new Object[0]));
            sumValTree.setSummary(true);
            //合计列行 必选 根据下级子节点列 动态生成 
            if (location == DimLocationEnum.ROW) {
                // The span reaches from this depth to the deepest descendant of the last member
                // node, or covers one cell when there are none. Optional.of(...).get() only
                // unwraps the stream result.
                Integer maxChildCol = valTree == null ? height : Optional.of(valTree.getAllChildren().stream()
                        .map(AnalyseTplReportCalcValTreeNode::getCol)
                        .max(Integer::compareTo)).get().orElse(height);
                sumValTree.setRow(rowCol);
                sumValTree.setCol(height);
                sumValTree.setRowSpan(1);
                sumValTree.setColSpan(maxChildCol - height + 1);
            } else {
                // 同上
                Integer maxChildRow = valTree == null ? height : Optional.of(valTree.getAllChildren().stream()
                        .map(AnalyseTplReportCalcValTreeNode::getRow)
                        .max(Integer::compareTo)).get().orElse(height);
                sumValTree.setRow(height);
                sumValTree.setCol(rowCol);
                sumValTree.setRowSpan(maxChildRow - height + 1);
                sumValTree.setColSpan(1);

                // 列维中存在度量维时，为小计补充度量维成员
                Optional<AnalyseTplTemplateDimDTO> metricTplDimOpt = template.getColDimList().stream().filter(tpl -> tpl.getDimType() == CffDimensionEnum.METRIC).findAny();
                if (metricTplDimOpt.isPresent() && template.getTemplateType() != TemplateTypeEnum.DETAIL) {
                    AnalyseTplTemplateDimDTO metricTplDim = metricTplDimOpt.get();
                    List<DimMember> metricMemberList = metricTplDim.getMemberScope().stream()
                            .map(dimMemberMap::get)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    for (DimMember metricMember : metricMemberList) {
                        AnalyseTplReportCalcValTreeNode metricNode = new AnalyseTplReportCalcValTreeNode();
                        metricNode.setDimensionId(metricTplDim.getDimensionId());
                        metricNode.setDimensionName(metricTplDim.getDimensionName());
                        metricNode.setDisplayVal(metricMember.getName());
                        metricNode.setParent(sumValTree);
                        metricNode.setMetric(true);
                        metricNode.setValue(metricMember.getId());
                        sumValTree.addChild(metricNode);
                    }
                }
            }
            // The subtotal counts as a single leaf here even when it has metric children;
            // rebuildRowColInfo recomputes the spans afterwards.
            leafCnt++;
            childList.add(sumValTree);
        }
        parent.setChildren(childList);
        return leafCnt;
    }

    /**
     * Copies a node's cell fields into a new node. The children list is the same list object as
     * the source's, and the parent still points at the source's parent; rebuildRowColInfo later
     * re-points the parents of copied descendants.
     */
    private AnalyseTplReportCalcValTreeNode setReportCalc(AnalyseTplReportCalcValTreeNode tree) {
        AnalyseTplReportCalcValTreeNode code = new AnalyseTplReportCalcValTreeNode();
        code.setChildren(tree.getChildren());
        code.setCol(tree.getCol());
        code.setRow(tree.getRow());
        code.setSummary(tree.isSummary());
        code.setColSpan(tree.getColSpan());
        code.setRowSpan(tree.getRowSpan());
        //设置维值
        code.setDimensionId(tree.getCalcVal().getDimensionId());
        code.setDisplayVal(tree.getDisplayVal());
        code.setValue(tree.getValue());
        code.setMetric(tree.getCalcVal().isMetric());
        code.setParent(tree.getParent());
        code.setSkipVal(tree.isSkipVal());
        code.setSkipVal(tree.isSkipVal());
        return code;
    }

    /**
     * With isDeep true, every level is copied again, so the copies share no children lists with
     * the source. With isDeep false, the grandchildren lists stay shared.
     */
    public List<AnalyseTplReportCalcValTreeNode> copyChildren(List<AnalyseTplReportCalcValTreeNode> children, Boolean isDeep) {
        if (CollectionUtils.isNotEmpty(children)) {
            List<AnalyseTplReportCalcValTreeNode> calcValTrees = new ArrayList<>(children.size());
            children.forEach(item -> {
                AnalyseTplReportCalcValTreeNode treeNode = setReportCalc(item);
                if (isDeep) {
                    treeNode.setChildren(copyChildren(item.getChildren(), true));
                }
                calcValTrees.add(treeNode);
            });
            return calcValTrees;
        }
        // Null or empty input is returned unchanged, so a copy of a leaf's children can be null.
        return children;
    }

    /**
     * 构建空数据
     */
    private void initEmptyData(AnalyseTplReportCalcModelDTO templateModel) {
        // All column headers count, not only the leaves, so the range covers group columns too.
        int endCol = templateModel.getColDimValList()
                .stream()
                .map(AnalyseTplReportCalcValDTO::getCol)
                .max(Integer::compareTo)
                .orElse(0);
        int startCol = templateModel.getColDimValList()
                .stream()
                .map(AnalyseTplReportCalcValDTO::getCol)
                .min(Integer::compareTo)
                .orElse(0);
        int endRow = 0;
        int startRow = 0;
        if (template.getTemplateType() == TemplateTypeEnum.FIXED) {
            endRow = templateModel.getRowDimValList()
                    .stream()
                    .map(AnalyseTplReportCalcValDTO::getRow)
                    .max(Integer::compareTo)
                    .orElse(0);
            startRow = templateModel.getRowDimValList()
                    .stream()
                    .map(AnalyseTplReportCalcValDTO::getRow)
                    .min(Integer::compareTo)
                    .orElse(0);
        }
        List<AnalyseTplReportCalcValDTO> emptyDataValList = new ArrayList<>(10);
        // Non-FIXED templates keep startRow = endRow = 0, so they get a single data row.
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                AnalyseTplReportCalcValDTO val = new AnalyseTplReportCalcValDTO();
                val.setRow(row);
                val.setCol(col);
                val.setRowSpan(1);
                val.setColSpan(1);
                AnalyseTplReportValueType reportValueType = new AnalyseTplReportValueType();
                reportValueType.setReportCellType(ReportCellTypeEnum.TEXT);
                val.setValueType(reportValueType);
                emptyDataValList.add(val);
            }
        }
        // The cells must be stored on the model before fixRowColOffSet, which shifts them together
        // with the headers.
        templateModel.setDataValList(emptyDataValList);
        // 对行列初始单元格偏移修复
        fixRowColOffSet(templateModel);
        // Cells returned by setRowDimName are appended to the column headers after the shift, so
        // they keep the coordinates that method gives them.
        if (template.getTemplateType() == TemplateTypeEnum.FIXED &&
                CollectionUtils.isNotEmpty(templateModel.getRowDimValList())){
            templateModel.getColDimValList().addAll(AnalyseReportModelHelper.setRowDimName(templateModel, template));
        }

    }

    /**
     * 根据合并单元格计划重新整理交叉表行列维度合并单元格行列上下级关系
     *
     * @param root 计算树的根
     */
    protected List<AnalyseTplReportCalcValDTO> rebuildRowColInfo(AnalyseTplReportCalcValTreeNode root, DimLocationEnum dimLocation) {
        if (EmptyUtil.isEmpty(root)) {
            return Collections.emptyList();
        }
        List<AnalyseTplReportCalcValTreeNode> firstChildren = root.getChildren();
        if (EmptyUtil.isEmpty(firstChildren)) {
            return Collections.emptyList();
        }

        // 逐个处理第一级节点，计算合并单元格
        int depth = 0;
        int index = 0;
        // index is the running position along the axis, advanced past each top-level node.
        for (int i = 0; i < firstChildren.size(); i++) {
            AnalyseTplReportCalcValTreeNode firstChild = firstChildren.get(i);
            List<AnalyseTplReportCalcValTreeNode> children = firstChild.getChildren();
            // A top-level node with no children is placed at the running index and covers one
            // cell.
            if (EmptyUtil.isEmpty(children)) {
                firstChild.setCol(dimLocation == DimLocationEnum.COL ? index : depth);
                firstChild.setRow(dimLocation == DimLocationEnum.ROW ? index : depth);
                firstChild.setColSpan(1);
                firstChild.setRowSpan(1);
                firstChild.setParent(root);
                index++;
            } else {
                // Lays out the subtree first, so this node's span equals the number of leaf cells
                // below it.
                int maxLastChildCount = doRebuildRowColInfo(firstChild, depth + 1, dimLocation, index, 0);
                // 关联合并单元格信息
                firstChild.setCol(dimLocation == DimLocationEnum.COL ? index : depth);
                firstChild.setRow(dimLocation == DimLocationEnum.ROW ? index : depth);
                firstChild.setColSpan(dimLocation == DimLocationEnum.COL ? maxLastChildCount : 1);
                firstChild.setRowSpan(dimLocation == DimLocationEnum.ROW ? maxLastChildCount : 1);
                firstChild.setParent(root);
                index += maxLastChildCount;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns maxLastChildCount plus the number of leaf cells under child. Callers here pass 0, so
     * the return value is the leaf count. Example at index 4, with P1 and P2 each holding metrics
     * x and y: x and y go to 4 and 5, P1 is at 4 with span 2, P2 covers 6–7, and the call returns
     * 4.
     */
    private int doRebuildRowColInfo(AnalyseTplReportCalcValTreeNode child, int depth, DimLocationEnum dimLocation, int index, int maxLastChildCount) {
        List<AnalyseTplReportCalcValTreeNode> children = child.getChildren();
        // A node with no children counts as one leaf cell.
        if (CollectionUtils.isEmpty(children)) {
            return maxLastChildCount + 1;
        }
        AnalyseTplReportCalcValTreeNode childChild = children.get(0);
        List<AnalyseTplReportCalcValTreeNode> childChildren = childChild.getChildren();
        // This is the bottom layer only when every child is a leaf. When it is, every
        // sibling is placed at consecutive positions starting at index + maxLastChildCount.
        if (EmptyUtil.isEmpty(childChildren) && children.stream().allMatch(node -> EmptyUtil.isEmpty(node.getChildren()))) {
            for (AnalyseTplReportCalcValTreeNode anyChild : children) {
                anyChild.setCol(dimLocation == DimLocationEnum.COL ? (maxLastChildCount + index) : depth);
                anyChild.setRow(dimLocation == DimLocationEnum.ROW ? (maxLastChildCount + index) : depth);
                anyChild.setColSpan(1);
                anyChild.setRowSpan(1);
                anyChild.setParent(child);
                maxLastChildCount++;
            }
            return maxLastChildCount;
        } else {
            // Each child is placed at the running index and spans its own leaf count, and index
            // advances past it.
            int childCount = maxLastChildCount;
            for (AnalyseTplReportCalcValTreeNode anyChild : children) {
                int span = doRebuildRowColInfo(anyChild, depth + 1, dimLocation, index, maxLastChildCount);
                anyChild.setCol(dimLocation == DimLocationEnum.COL ? index : depth);
                anyChild.setRow(dimLocation == DimLocationEnum.ROW ? index : depth);
                anyChild.setColSpan(dimLocation == DimLocationEnum.COL ? span : 1);
                anyChild.setRowSpan(dimLocation == DimLocationEnum.ROW ? span : 1);
                anyChild.setParent(child);
                index += span;
                childCount += span;
            }
            return childCount;
        }
    }


    /* 成员排序 */

    private boolean dimNeedSort(AnalyseTplTemplateDimDTO templateDim) {
        return templateDim.getDimType() != CffDimensionEnum.METRIC;
    }

    /**
     * Null template dimensions are skipped. Non-metric scopes are resolved through dimMemberMap,
     * sorted, and deduplicated by id; ids with no member are dropped.
     */
    private void memberSort() {
        List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();
        allTemplateDim.stream()
                .filter(Objects::nonNull)
                .filter(this::dimNeedSort)
                .forEach(templateDim -> templateDim.setMemberScope(templateDim.getMemberScope()
                        .stream()
                        .map(dimMemberMap::get)
                        .filter(Objects::nonNull)
                        .sorted(getDimMemberComparator())
                        .map(DimMember::getId)
                        .distinct()
                        .collect(Collectors.toList())
                ));
    }

    /**
     * Compares members by their sort code, or by their long number when the sort code is empty.
     * The comparison is a plain string compareTo, so it is lexicographic: "10" sorts before "9".
     */
    private Comparator<DimMember> getDimMemberComparator() {
        return (o1, o2) -> {
            // （根据sortCode排序，没有就用longNumber）
            String sortCode1 = EmptyUtil.isNoEmpty(o1.getSortCode()) ? o1.getSortCode() : o1.getLongNumber();
            String sortCode2 = EmptyUtil.isNoEmpty(o2.getSortCode()) ? o2.getSortCode() : o2.getLongNumber();
            int result = sortCode1.compareTo(sortCode2);
            if (!NumberUtils.equalsZero(result)) {
                return result;
            }
            return 0;
        };
    }
}
