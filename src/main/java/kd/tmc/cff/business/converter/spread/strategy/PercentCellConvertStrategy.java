/*
 * Converts percentage cells. The value is parsed to BigDecimal and shown with a percent format,
 * and a font colour is set for ratios above one.
 */
package kd.tmc.cff.business.converter.spread.strategy;

import java.math.BigDecimal;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;
import kd.tmc.cff.spread.widget.style.HorizontalAlignEnum;

public class PercentCellConvertStrategy extends AbsCellConverterStrategy {

    public PercentCellConvertStrategy(AnalyseTplReportCalcValDTO calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, AnalyseTplReportCalcValDTO calcVal) {
        cell.setCellType(CellTypeEnum.PERCENT);
        cell.setWidgetValue(null);

        // 红色显示大于100%比例
        String val = calcVal.getDisplayVal();
        if (val != null && !val.trim().isEmpty()) {
            BigDecimal tVal = new BigDecimal(val);
            // Red applies only when the raw display value is strictly greater than 1: "1.25" is
            // red, "1" is not. Non-numeric text throws NumberFormatException.
            if (BigDecimal.ONE.compareTo(tVal) < 0) {
                CellStyleInfo tStyleInfo = cell.getStyleInfo();
                if (tStyleInfo == null) {
                    tStyleInfo = new CellStyleInfo();
                }
                tStyleInfo.setFrc("#FF0000");
                cell.setStyleInfo(tStyleInfo);
            }
        }

    }

    @Override
    protected Object dealValue(Object val) {
        if (val == null || val.toString().trim().isEmpty()) {
            val = "";
            return val;
        }
        BigDecimal pct = new BigDecimal(val.toString()).stripTrailingZeros();
        return pct.scale() < 0 ? pct.setScale(0) : pct;
    }

    @Override
    protected void setCellStyle(Cell cell, CellStyleInfo styleInfo,CellDimTypeEnum styleType) {
        super.setCellStyle(cell, styleInfo, styleType);
        styleInfo.setHa(HorizontalAlignEnum.RIGHT);
        styleInfo.setFm("#,##0.00%");
        // convert replaces the cell's style with styleInfo after this hook. The red font colour
        // set in setFeatureVal survives only because it is copied here.
        CellStyleInfo tStyleInfo = cell.getStyleInfo();
        if (tStyleInfo != null) {
            styleInfo.setFrc(tStyleInfo.getFrc());
        }
    }
}
