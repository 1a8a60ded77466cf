/*
 * Decides the display style of one report cell from its calculated value and dimension type, and
 * builds an AuxiliaryCellStyleInfoDTO through its builder. Horizontal alignment is chosen in two
 * passes: first by dimension type, then by the value's cell type, which overrides the first pass
 * for amounts, percentages and dates. The remaining flags come straight from the value: lock from
 * its enabled state, the span flags, empty value, special colour and level.
 */
package kd.tmc.cff.business.converter.spread;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.spread.AuxiliaryCellStyleInfoDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;
import kd.tmc.cff.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.cff.spread.widget.style.VerticalAlignEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AuxiliaryCellStyleConvert implements ICellStyleInfoConverter {


    @Override
    public AuxiliaryCellStyleInfoDTO toAuxiliaryCellStyle(AnalyseTplReportCalcValDTO reportCalcVal, CellDimTypeEnum cellDimType) {
        HorizontalAlignEnum horizontalAlign = HorizontalAlignEnum.Center;
        // The default is centre. Row dimensions spanning at most one column, data dimensions, and
        // extension dimensions go left. The exception is an extension cell of type TEXT whose
        // display value is exactly "==", which stays centred.
        if (cellDimType == CellDimTypeEnum.ROWDIMS && reportCalcVal.getColSpan() <= 1) {
            // 行维度靠左，一行展示
            horizontalAlign = HorizontalAlignEnum.LEFT;
        } else if (cellDimType == CellDimTypeEnum.DATADIMS) {
            horizontalAlign = HorizontalAlignEnum.LEFT;
        } else if (cellDimType == CellDimTypeEnum.EXTDIMS &&
                (reportCalcVal.getValueType().getReportCellType() != ReportCellTypeEnum.TEXT
                        || !"==".equals(reportCalcVal.getDisplayVal()))) {
            horizontalAlign = HorizontalAlignEnum.LEFT;
        }

        ReportCellTypeEnum reportCellType = reportCalcVal.getValueType().getReportCellType();
        // Amounts and percentages align right and dates centre, whatever the dimension pass chose.
        // For example, an amount in a DATADIMS cell ends up RIGHT, not LEFT.
        if (reportCellType == ReportCellTypeEnum.AMOUNT || reportCellType == ReportCellTypeEnum.PERCENT) {
            horizontalAlign = HorizontalAlignEnum.RIGHT;
        } else if (reportCellType == ReportCellTypeEnum.DATE) {
            horizontalAlign = HorizontalAlignEnum.Center;
        }

        // A disabled value is rendered as locked, and the level is narrowed to a short when passed
        // to the builder.
        AuxiliaryCellStyleInfoDTO auxiliaryCellStyle = new AuxiliaryCellStyleInfoDTO.AuxiliaryCellStyleInfoBuilder()
                .setLock(!reportCalcVal.isEnable())
                .setSummary(reportCalcVal.isSummary())
                .setColSpanUp1(reportCalcVal.getColSpan() > 1)
                .setRowSpanUp1(reportCalcVal.getRowSpan() > 1)
                .setEmptyValue(EmptyUtil.isEmpty(reportCalcVal.getValue()))
                .setReprotCellType(reportCalcVal.getValueType().getReportCellType())
                .setCellDimType(cellDimType)
                .setVerticalAlign(VerticalAlignEnum.Center)
                .setHorizontalAlign(horizontalAlign)
                .setSpecialColor(reportCalcVal.getSpecialColor())
                .setLevel((short) reportCalcVal.getLevel())
                .build();
        return auxiliaryCellStyle;
    }
}
