/*
 * Converts amount cells: blank values become an empty string, numbers become BigDecimal, and the
 * cell is right-aligned with a two-decimal grouped format.
 */
package kd.tmc.cff.business.converter.spread.strategy;

import java.math.BigDecimal;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;
import kd.tmc.cff.spread.widget.style.HorizontalAlignEnum;

public class AmountCellConvertStrategy extends AbsCellConverterStrategy {
    
    private static final Integer DEFAULT_AMTPRECISION = 4;
    
    public AmountCellConvertStrategy(AnalyseTplReportCalcValDTO calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal,cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, AnalyseTplReportCalcValDTO calcVal) {
        cell.setCellType(CellTypeEnum.AMOUNT);
        cell.setWidgetValue(null);

    }

    @Override
    protected Object dealValue(Object val) {
        // Null or whitespace-only input yields "". Otherwise the text is parsed, so "1200.50"
        // becomes 1200.5. Non-numeric text throws NumberFormatException.
        if (val == null || val.toString().trim().isEmpty()) {
            val = "";
            return val;
        }
        BigDecimal amt = new BigDecimal(val.toString()).stripTrailingZeros();
        return amt.scale() < 0 ? amt.setScale(0) : amt;
    }

    @Override
    protected void setCellStyle(Cell cell, CellStyleInfo styleInfo,CellDimTypeEnum styleType) {
        super.setCellStyle(cell, styleInfo, styleType);
        // This runs on the generated style, so it overrides any alignment or format that style
        // already had.
        styleInfo.setHa(HorizontalAlignEnum.RIGHT);
        styleInfo.setFm("#,##0.00");
    }
}
