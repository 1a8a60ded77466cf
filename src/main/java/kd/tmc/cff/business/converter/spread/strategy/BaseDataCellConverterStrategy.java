/*
 * Converts cells of type F7WIDGET, using the calculated value's value type as the widget value.
 */
package kd.tmc.cff.business.converter.spread.strategy;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.core.Cell;

public class BaseDataCellConverterStrategy extends AbsCellConverterStrategy {

    public BaseDataCellConverterStrategy(AnalyseTplReportCalcValDTO calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, AnalyseTplReportCalcValDTO calcVal) {
        cell.setCellType(CellTypeEnum.F7WIDGET);
        // calcVal.getValueType() must be non-null here.
        cell.setWidgetValue(calcVal.getValueType().getValue());
    }
}
