/*
 * Maps between spreadsheet cell positions and the dimension-member combinations of a report grid.
 * Positions are resolved against the model's row and column dimension trees, whose nodes each
 * cover an inclusive range of rows or columns. Page dimensions apply to every cell. buildMeta
 * reduces a cell list to bounds, offsets and the non-empty data columns of each row, and stores
 * the trees in the meta. getFixReportSelectedDimCombinationData later walks those stored trees
 * breadth first for a selection. The summary predicates and setRowDimName read the same node
 * ranges.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportValueType;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.spread.widget.SpreadSelector;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资表格模型操作帮助类
 */
public class AnalyseReportModelHelper {
	/**
	 * 获取维度信息
	 *
	 * @param dto 模型
	 * @param col 列
	 * @param row 行
	 * @return DimensionInfoBean
	 */
	public static DimensionInfoBean getDimensionInfo(AnalyseTplReportCalcModelDTO dto, int col, int row) {
		return getDimensionInfoBean(dto, col, row);
	}

	/**
	 * Page members are collected first, but a null row or column tree returns null and discards
	 * them. The result concatenates column, row and page dimensions in that order, with each tree
	 * lookup taking the model's offset for its axis.
	 */
	private static DimensionInfoBean getDimensionInfoBean(AnalyseTplReportCalcModelDTO dto, int col, int row) {
		DimensionInfoBean dimensionInfoBean = null;
		DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
		List<AnalyseTplReportCalcValDTO> pageDimValList = dto.getPageDimValList();
		for (AnalyseTplReportCalcValDTO reportCalcVal : pageDimValList) {
			pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
			pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
		}
		AnalyseReportCalcTree rowTree = dto.getRowTree();
		AnalyseReportCalcTree colTree = dto.getColTree();
		if (null == colTree || null == rowTree) {
			return null;
		}
		int colOffset = dto.getColOffset();
		int rowOffset = dto.getRowOffset();
		DimensionInfoBean colDimList = colTree.getDimInfoByLocation(col, colOffset);
		DimensionInfoBean rowDimList = rowTree.getDimInfoByLocation(row, rowOffset);
		dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
		return dimensionInfoBean;
	}

	/**
	 * 封装表格的元数据信息
	 * 
	 * @param cellList   表格单元格列表
	 * @param calcModel  融资表格表达式树
	 * @return CacheCellMeta 缓存Meta
	 */
	public static CacheCellMeta buildMeta(List<Cell> cellList, AnalyseTplReportCalcModelDTO calcModel) {
		CacheCellMeta meta = new CacheCellMeta();
		// 当前融资表格支持的修改属性。
		meta.setPropList(getFixReportCachePropList());
		// Bounds start at sentinels, so an empty cell list leaves maxCol at -1 and ends in the
		// exception below. A cell with a negative row or column also ends in that exception.
		int maxCol = -1;
		int maxRow = -1;
		int minCol = Integer.MAX_VALUE;
		int minRow = Integer.MAX_VALUE;
		Map<Integer, Set<Integer>> rowNonEmptyValMap = new HashMap<>(16);
		for (Cell cell : cellList) {
			int row = cell.getRow();
			int col = cell.getCol();
			maxCol = Math.max(maxCol, col);
			maxRow = Math.max(maxRow, row);
			minCol = Math.min(minCol, col);
			minRow = Math.min(minRow, row);
			CellDimTypeEnum cellDimType = cell.getCellDimType();
			// Only data-dimension cells are recorded in the non-empty map. Header and other cells
			// only widen the bounds.
			if (cellDimType != CellDimTypeEnum.DATADIMS) {
				continue;
			}
			Set<Integer> cols = rowNonEmptyValMap.get(cell.getRow());
			if (cols == null) {
				cols = new HashSet<>(meta.getColLen() - meta.getColOffSet());
			}
			if (EmptyUtil.isNoEmpty(cell.getValue())) {
				cols.add(cell.getCol());
			}
			// The row is stored even when none of its values is non-empty, so a data row whose
			// cells are all empty maps to an empty set rather than being absent.
			rowNonEmptyValMap.put(cell.getRow(), cols);
		}
		meta.setRowNonEmptyValMap(rowNonEmptyValMap);
		if (maxCol < 0 || maxRow < 0 || minCol < 0 || minRow < 0) {
			throw new IllegalArgumentException("Cell's col param or row param illegal.");
		}
		meta.setMaxCol(maxCol);
		meta.setMaxRow(maxRow);
		// Offsets are the smallest coordinates, and lengths count inclusively. For example, cells
		// in columns 2..5 and rows 1..3 give colOffSet 2, colLen 4 and rowLen 3.
		meta.setColOffSet(minCol);
		meta.setRowOffSet(minRow);
		meta.setColLen(maxCol - minCol + 1);
		meta.setRowLen(maxRow - minRow + 1);
		// 更新 totalcnt
		int dataSize = meta.getDataCnt();
		meta.setTotalCnt(dataSize);
		// With a null model the meta has no dimension trees, and later selection lookups need
		// them.
		if (null != calcModel) {
			meta.setColDimTree(calcModel.getColTree());
			meta.setRowDimTree(calcModel.getRowTree());
			meta.setPageCalcValList(calcModel.getPageDimValList());
		}
		return meta;
	}

	/**
	 * 获取当前融资表格支持的修改属性。
	 *
	 * @return List
	 */
	public static List<String> getFixReportCachePropList() {
		final String PROP_VALUE = "value";
		final String PROP_CELL_TYPE = "cellType";
		final String PROP_SUMMARY = "summary";
		final String PROP_CELLDIMTYPE = "cellDimType";
		final String PROP_CELLSTYLEMARK = "cellStyleMark";
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries; a new
		// list is built on each call.
		return Arrays.asList(PROP_VALUE, PROP_CELL_TYPE, PROP_SUMMARY, PROP_CELLDIMTYPE, PROP_CELLSTYLEMARK);
	}

	public static IntPredicate getSummaryRowPredicate(List<AnalyseTplReportCalcValTreeNode> allRowDimTreeNode) {
		// The inclusive row ranges of summary nodes are captured once, and the predicate scans
		// them all on every test. For example, a summary node over rows 5..7 makes test(6) true
		// and test(8) false.
		List<int[]> summaryColInterval = allRowDimTreeNode.stream()
				.filter(AnalyseTplReportCalcValTreeNode::isSummary)
				.map(calcValTreeNode -> new int[]{
						calcValTreeNode.getCalcVal().getStartRow(),
						calcValTreeNode.getCalcVal().getEndRow()
				}).collect(Collectors.toList());
		return row -> summaryColInterval.stream().anyMatch(interval -> interval[0] <= row && row <= interval[1]);
	}

	public static IntPredicate getSummaryColPredicate(List<AnalyseTplReportCalcValTreeNode> allColDimTreeNode) {
		// This works like the row version but uses start and end columns. A column is a summary
		// column if any summary node's inclusive range contains it.
		List<int[]> summaryColInterval = allColDimTreeNode.stream()
				.filter(AnalyseTplReportCalcValTreeNode::isSummary)
				.map(calcValTreeNode -> new int[]{
						calcValTreeNode.getCalcVal().getStartCol(),
						calcValTreeNode.getCalcVal().getEndCol()
				}).collect(Collectors.toList());
		return col -> summaryColInterval.stream().anyMatch(interval -> interval[0] <= col && col <= interval[1]);
	}

	/**
	 * 通过表格模型获取当前选择单元格的维度组合数据。
	 * 
	 * @param cellMeta 表格的完整结构信息
	 * @param spreadSelector 当前选择的范围信息，其中行列索引为表格内容的索引，即从第一行第一列开始。
	 * @return List 选择范围内的维度组合数据
	 */
	public static List<DimensionInfoBean> getFixReportSelectedDimCombinationData(CacheCellMeta cellMeta,
			SpreadSelector spreadSelector) {
		// The selection must cover at least one cell, because the helper below takes the min and
		// max of this list with getAsInt.
		int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
		List<ReportDataDTO> reportDataList = new ArrayList<>(selectedCellSize);
		// One DTO is made per cell in row-major order, and the returned beans keep that order. For
		// example, rows 1..2 and columns 3..4 yield (1,3), (1,4), (2,3), (2,4).
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				ReportDataDTO reportData = new ReportDataDTO();
				reportData.setRow(i);
				reportData.setCol(j);
				reportData.setDimensionInfoBean(new DimensionInfoBean());
				reportDataList.add(reportData);
			}
		}
		// Rows go first, so each bean lists row dimensions before column ones. If a dimension id
		// appears on both axes, the column member replaces the row member.
		setSelectedRowOrColDimCombination(reportDataList, DimLocationEnum.ROW, cellMeta);
		setSelectedRowOrColDimCombination(reportDataList, DimLocationEnum.COL, cellMeta);

		return reportDataList.stream()
				.map(ReportDataDTO::getDimensionInfoBean)
				.collect(Collectors.toList());
	}

	/**
	 * 设置选择内容中的行或列的维度组合
	 *
	 * @param reportDataList 表格对应维度组合列表
	 * @param dimLocation 当前处理的维度位置
	 * @param cellMeta 表格的完整结构信息
	 */
	private static void setSelectedRowOrColDimCombination(List<ReportDataDTO> reportDataList, DimLocationEnum dimLocation, CacheCellMeta cellMeta) {
		int minIdx = dimLocation == DimLocationEnum.ROW ?
				reportDataList.stream().mapToInt(ReportDataDTO::getRow).min().getAsInt() :
				reportDataList.stream().mapToInt(ReportDataDTO::getCol).min().getAsInt();
		int maxIdx = dimLocation == DimLocationEnum.ROW ?
				reportDataList.stream().mapToInt(ReportDataDTO::getRow).max().getAsInt() :
				reportDataList.stream().mapToInt(ReportDataDTO::getCol).max().getAsInt();

		// 层序遍历维度树，逐层找出选中范围内当前层次的维度成员，手动剪枝
		Queue<AnalyseTplReportCalcValTreeNode> queue =
				new LinkedList<>(dimLocation == DimLocationEnum.ROW ?
						cellMeta.getRowDimTree().getRoot().getChildren() :
						cellMeta.getColDimTree().getRoot().getChildren());
		while (!queue.isEmpty()) {
			// The size is taken before the pass, so each pass of the for loop handles exactly one
			// tree level while children go to the back of the queue.
			int size = queue.size();
			for (int i = 0; i < size; i++) {
				AnalyseTplReportCalcValTreeNode curr = queue.poll();
				if (EmptyUtil.isEmpty(curr)) {
					continue;
				}
				int startIdx = dimLocation == DimLocationEnum.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
				int endIdx = dimLocation == DimLocationEnum.ROW ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
				// 根据指定范围剪枝 (范围不相交时剪枝)
				if (maxIdx < startIdx || minIdx > endIdx) {
					continue;
				}
				// 若当前值代表合计/指标，则跳过
				if (curr.getCalcVal().isSummary() || curr.getCalcVal().isMetric()) {
					continue;
				}

				// 确保只添加维度成员而不包括维度
				if (!EmptyUtil.isEmpty(curr.getChildren())) {
					// Children are queued before the value check, so descendants of valueless
					// nodes are still visited.
					queue.addAll(curr.getChildren());
				}
				// 若当前节点没有value(一般是set元素节点)，则跳过
				if (Objects.isNull(curr.getCalcVal().getValue())) {
					continue;
				}

				Long dimensionId = curr.getCalcVal().getDimensionId();
				reportDataList.stream().filter(reportData -> {
					int idx = dimLocation == DimLocationEnum.ROW ? reportData.getRow() : reportData.getCol();
					return idx >= startIdx && idx <= endIdx;
				}).forEach(reportData -> {
					DimensionInfoBean dimensionInfoBean = reportData.getDimensionInfoBean();
					List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
					List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
					OptionalInt currTemplateDimIdxOpt = IntStream.range(0, dimensionIdList.size())
							.filter(idx -> dimensionIdList.get(idx).equals(dimensionId)).findAny();
					// Deeper levels are processed later, so a deeper node's member replaces a
					// shallower one's for the same dimension. For example, a parent of dimension A
					// with member 10 spans rows 2..5, and a child of A with member 11 spans rows
					// 2..3. Rows 2..3 end with 11, and rows 4..5 keep 10.
					if (currTemplateDimIdxOpt.isPresent()) {
						// 更新同一维度
						memberIdList.set(currTemplateDimIdxOpt.getAsInt(), curr.getCalcVal().getValue());
					} else {
						dimensionIdList.add(dimensionId);
						memberIdList.add(curr.getCalcVal().getValue());
					}
				});
			}
		}
	}

	/**
	 * 补充融资表格头部的数据。
	 *
	 * @param templateModel 融资表格模型
	 * @param template 融资表格模板信息
	 * @return List 表格头部数据
	 */
	public static List<AnalyseTplReportCalcValDTO> setRowDimName(AnalyseTplReportCalcModelDTO templateModel,
															  AnalyseTplTemplateDTO template) {
		List<AnalyseTplReportCalcValDTO> rowDimDataList = templateModel.getRowDimValList();
		if (EmptyUtil.isEmpty(rowDimDataList)) {
			return new ArrayList<>(0);
		}
		// 模板dimId-dim映射
		Map<Long, AnalyseTplTemplateDimDTO> dimMap =
				template.getAllTemplateDim().stream().collect(
						Collectors.toMap(AnalyseTplTemplateDimDTO::getDimensionId, Function.identity()));
		List<AnalyseTplReportCalcValDTO> result = new ArrayList<>(rowDimDataList.size());
		int minRow = rowDimDataList.stream()
				.map(AnalyseTplReportCalcValDTO::getRow)
				.min(Integer::compareTo)
				.orElse(0);
		// 按不同列分组
		Map<Integer, List<AnalyseTplReportCalcValDTO>> colMap =
				rowDimDataList.stream().collect(Collectors.groupingBy(AnalyseTplReportCalcValDTO::getCol));
		// One header cell is built per column holding row-dimension data. Its column, span and
		// dimension name come from the first value in that column.
		for (Map.Entry<Integer, List<AnalyseTplReportCalcValDTO>> next : colMap.entrySet()) {
			AnalyseTplReportCalcValDTO reportCalcVal = next.getValue().get(0);
			AnalyseTplReportCalcValDTO rowDimColNameVal = new AnalyseTplReportCalcValDTO();
			AnalyseTplReportValueType reportValueType = new AnalyseTplReportValueType();
			reportValueType.setReportCellType(ReportCellTypeEnum.TEXT);

			// The header starts at row 0 and spans down to the first data row. For example, if
			// row-dimension values begin at row 2, the header occupies rows 0..1.
			rowDimColNameVal.setRow(0);
			rowDimColNameVal.setRowSpan(minRow);
			rowDimColNameVal.setCol(reportCalcVal.getCol());
			rowDimColNameVal.setColSpan(reportCalcVal.getColSpan());
			rowDimColNameVal.setDisplayVal(dimMap.get(reportCalcVal.getDimensionId()).getDimensionName());
			rowDimColNameVal.setValueType(reportValueType);
			result.add(rowDimColNameVal);
		}
		return result;
	}

}
