/*
 * Picks the cell conversion strategy for a report cell by its cell type, and builds it around the
 * cell's calculated value and dimension type. AMOUNT and PERCENT each get their own strategy. TEXT
 * and every other type, including DATE, fall back to the text strategy. The three create methods
 * are public, so callers that already know the type can build a strategy directly.
 */
package kd.tmc.cff.business.converter.spread;

import kd.tmc.cff.business.converter.spread.strategy.AbsCellConverterStrategy;
import kd.tmc.cff.business.converter.spread.strategy.AmountCellConvertStrategy;
import kd.tmc.cff.business.converter.spread.strategy.PercentCellConvertStrategy;
import kd.tmc.cff.business.converter.spread.strategy.TextCellConverterStrategy;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.common.enums.ReportCellTypeEnum;

/**
 * 单元格数据转换工厂，将实体对象转为单元格数据格式
 */
public class CellDataConverterFactory {

    /**
     * 创建单元格转换器
     */
    public static AbsCellConverterStrategy createCellConverter(ReportCellTypeEnum type,
                                                               AnalyseTplReportCalcValDTO reportCalcVal,
                                                               CellDimTypeEnum cellDimType) {
        // The null start value is always replaced, because every branch assigns a strategy, so
        // this method never returns null itself.
        AbsCellConverterStrategy absCellConvter = null;

        if (type == ReportCellTypeEnum.AMOUNT) {
            absCellConvter = createAmountCellConverter(reportCalcVal, cellDimType);
        } else if (type == ReportCellTypeEnum.TEXT) {
            absCellConvter = createTextCellConverter(reportCalcVal, cellDimType);
        } else if (type == ReportCellTypeEnum.PERCENT) {
            absCellConvter = createPercentCellConverter(reportCalcVal, cellDimType);
        } else {
            absCellConvter = createTextCellConverter(reportCalcVal, cellDimType);
        }
        return absCellConvter;
    }

    /**
     * 创建文本类型单元格
     */
    public static AbsCellConverterStrategy createTextCellConverter(AnalyseTplReportCalcValDTO reportCalcVal,
                                                                   CellDimTypeEnum cellDimType) {
        // Each call creates a new strategy bound to the given value and dimension type; nothing is
        // cached or shared between calls.
        return new TextCellConverterStrategy(reportCalcVal, cellDimType);
    }

    /**
     * 创建金额类型单元格
     */
    public static AbsCellConverterStrategy createAmountCellConverter(AnalyseTplReportCalcValDTO reportCalcVal,
                                                                     CellDimTypeEnum cellDimType) {
        return new AmountCellConvertStrategy(reportCalcVal, cellDimType);
    }

    /**
     * 创建百分比类型单元格
     */
    public static AbsCellConverterStrategy createPercentCellConverter(AnalyseTplReportCalcValDTO reportCalcVal,
                                                                      CellDimTypeEnum cellDimType) {
        return new PercentCellConvertStrategy(reportCalcVal, cellDimType);
    }
}
