/*
 * Turns a finished report calculation model into a single-sheet spreadsheet book. The sheet's size
 * comes from the largest coordinates among the header values. Column-header, row-header, data and
 * extra values are each turned into cells through a converter chosen by the value's cell type, and
 * they are added in that order into one flat cell list.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.cff.business.converter.spread.CellDataConverterFactory;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.service.analysereport.AnalyseReportSpreadDataService;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Sheet;

public class AnalyseReportSpreadDataServiceImpl implements AnalyseReportSpreadDataService {
    @Override
    public Book convertModelToBook(AnalyseTplReportCalcModelDTO model) {
        return generate(model);
    }

    /**
     * 将报表模型对象转成book对象。
     */
    private Book generate(AnalyseTplReportCalcModelDTO reportCalcModel) {
        Sheet sheet = new Sheet();

        // 行数和列数应该根据rowDimValList和colDimValList中的最大坐标dim.getRow()/dim.getCol()+1
        Optional<AnalyseTplReportCalcValDTO> rowEndInxOp = reportCalcModel.getRowDimValList().stream().max(Comparator.comparing(AnalyseTplReportCalcValDTO::getRow));
        // The row count comes from the row-dimension values' largest row index, and the column
        // count from the column-dimension values' largest column index. Each is plus one to turn a
        // zero-based index into a count, so a largest index of 4 gives 5. An empty list gives 0.
        Optional<AnalyseTplReportCalcValDTO> colEndInxOp = reportCalcModel.getColDimValList().stream().max(Comparator.comparing(AnalyseTplReportCalcValDTO::getCol));
        sheet.setColEndInx(colEndInxOp.map(o -> o.getCol() + 1).orElseGet(() -> 0));
        sheet.setRowEndInx(rowEndInxOp.map(o -> o.getRow() + 1).orElseGet(() -> 0));

        // 加载存储对象的每个数据
        List<Cell> cells = new ArrayList(10) {{
            // The anonymous ArrayList subclass fills itself in its instance initializer, so the
            // cell order is column headers, then row headers, data, and extra values.
            addAll(convertToCell(reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS));
            addAll(convertToCell(reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS));
            addAll(convertToCell(reportCalcModel.getDataValList(), CellDimTypeEnum.DATADIMS));
            addAll(convertToCell(reportCalcModel.getExtValList(), CellDimTypeEnum.EXTDIMS));
        }};
        sheet.setCellList(cells);
        return new Book(sheet);
    }

    /**
     * 多个维度值转成cell
     */
    private List<Cell> convertToCell(List<AnalyseTplReportCalcValDTO> reportCalcValCol, CellDimTypeEnum cellDimType) {
        // A null or empty list gives an empty list, so one missing group does not stop the others
        // from being added.
        if (reportCalcValCol == null || reportCalcValCol.isEmpty()) {
            return new ArrayList(0);
        }
        // Null entries are filtered out before conversion, so the overload below never returns
        // null on this path.
        return reportCalcValCol.stream().filter(Objects::nonNull).map(dimensionVal -> convertToCell(dimensionVal, cellDimType)).collect(Collectors.toList());
    }

    /**
     * 维度值转成Cell
     */
    private Cell convertToCell(AnalyseTplReportCalcValDTO reportCalcVal, CellDimTypeEnum cellDimType) {
        if (null == reportCalcVal) {
            return null;
        }
        // The cell converter is chosen by the value type's report cell type, and the dimension
        // kind tells it which region of the sheet the cell belongs to.
        ReportCellTypeEnum type = reportCalcVal.getValueType().getReportCellType();
        return CellDataConverterFactory.createCellConverter(type, reportCalcVal, cellDimType).convert();
    }
}
