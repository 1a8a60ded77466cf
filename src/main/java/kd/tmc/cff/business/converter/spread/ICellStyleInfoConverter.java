package kd.tmc.cff.business.converter.spread;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.spread.AuxiliaryCellStyleInfoDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;

/**
 * 辅助类单元格样式转换器
 */
public interface ICellStyleInfoConverter {

    /**
     * 分析模板转报表类型单元格样式转换器
     */
    AuxiliaryCellStyleInfoDTO toAuxiliaryCellStyle(AnalyseTplReportCalcValDTO reportCalcVal, CellDimTypeEnum cellDimType);

}
