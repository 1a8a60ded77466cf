/*
 * Converts plain text cells. It sets the TEXT cell type with no widget value and marks the style
 * with the text number format.
 */
package kd.tmc.cff.business.converter.spread.strategy;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;

public class TextCellConverterStrategy extends AbsCellConverterStrategy {
    
    public TextCellConverterStrategy(AnalyseTplReportCalcValDTO calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, AnalyseTplReportCalcValDTO calcVal) {
        cell.setCellType(CellTypeEnum.TEXT);
        cell.setWidgetValue(null);
    }
    
    @Override
    protected void setCellStyle(Cell cell, CellStyleInfo styleInfo,CellDimTypeEnum styleType) {
        super.setCellStyle(cell, styleInfo, styleType);
        // "@" is the Excel-style format code for text. It is applied after the generated style is
        // built, so it overrides any format that style already had.
        styleInfo.setFm("@");
    }
}
