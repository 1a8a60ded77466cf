/*
 * Builds one spreadsheet Cell from one calculated report value as a template method. convert
 * copies position, spans, level, lock and summary flags, then calls the subclass hooks
 * setFeatureVal, dealValue and setCellStyle at fixed points. Subclasses pick the cell type, how
 * the display value is converted and which style settings go on top of the generated style.
 */
package kd.tmc.cff.business.converter.spread.strategy;

import kd.tmc.cff.business.converter.spread.AuxiliaryCellStyleConvert;
import kd.tmc.cff.business.converter.spread.ICellDisplayTypeStyleDeal;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValDTO;
import kd.tmc.cff.business.dto.spread.AuxiliaryCellStyleInfoDTO;
import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.DisplayTypeEnum;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbsCellConverterStrategy implements ICellDisplayTypeStyleDeal {

    private AnalyseTplReportCalcValDTO calcVal;
    private CellDimTypeEnum cellDimType;
    private CellStyleInfo styleInfo;
    private Cell cell;

    /**
     * Creates a fresh Cell on each call. setFeatureVal runs before the display value and style are
     * set. The generated style then replaces whatever setFeatureVal put on the cell, so a subclass
     * that needs such a setting must copy it inside setCellStyle.
     */
    public Cell convert() {
        cell = new Cell();

        if (!EmptyUtil.isEmpty(this.calcVal.getDataId())) {
            cell.setDataId(this.calcVal.getDataId());
        }
        cell.setRow(this.calcVal.getRow());
        cell.setCol(this.calcVal.getCol());
        cell.setRowSpan(this.calcVal.getRowSpan());
        cell.setColSpan(this.calcVal.getColSpan());
        // 设置层级
        cell.setLevel(this.calcVal.getLevel());
        // 设置锁定
        cell.setLock(!this.calcVal.isEnable());
        // 设置汇总
        cell.setSummary(this.calcVal.isSummary());
        cell.setCellDimType(this.cellDimType);

        AuxiliaryCellStyleInfoDTO auxiliaryCellStyleInfo = new AuxiliaryCellStyleConvert()
                .toAuxiliaryCellStyle(this.calcVal, this.cellDimType);
        cell.setCellStyleMark(auxiliaryCellStyleInfo.toCellStyleMark());

        // 动态设置部分属性值
        setFeatureVal(cell, this.calcVal);

        // 设置单元格显示值
        Object displayVal = dealValue(this.calcVal.getDisplayVal());
        // && binds tighter than ||, so row and column dimension cells are always indented, but
        // extended dimension cells are indented only when locked. Three spaces pad each side, plus
        // seven more in front per level; at level 2 the value gets 17 leading spaces.
        if (this.cellDimType == CellDimTypeEnum.COLDIMS || this.cellDimType == CellDimTypeEnum.ROWDIMS
                || this.cellDimType == CellDimTypeEnum.EXTDIMS && cell.isLock()) {
            StringBuilder stringBuilder = new StringBuilder("   %s   ");
            for (int i = 0; i < cell.getLevel(); i++) {
                stringBuilder.insert(0, "       ");
            }
            displayVal = String.format(stringBuilder.toString(), displayVal);
        }
        cell.setDisplayValue(displayVal);
        cell.setValue(this.calcVal.getValue());

        // 模板参数设置为必录
        if (cell.getDisplayType() == DisplayTypeEnum.MUSTRECORD) {
            // The trim strips the indentation padding before the marker is added, so "   Cash   "
            // becomes "Cash *".
            cell.setDisplayValue(String.format("%s *", cell.getDisplayValue().toString().trim()));
        }

        // This replaces the style made in the constructor. The subclass hook then edits this
        // generated style before it is put on the cell.
        this.styleInfo = auxiliaryCellStyleInfo.generateStyle();

        // 动态设置部分样式
        setCellStyle(cell, this.styleInfo, this.cellDimType);

        cell.setStyleInfo(this.styleInfo);
        return cell;
    }

    /**
     * 动态设置部分属性
     * 
     * @param cell cell
     * @param calcVal 计算结果
     */
    protected abstract void setFeatureVal(Cell cell, AnalyseTplReportCalcValDTO calcVal);

    /**
     * 根据单元格值类型，转换值
     * 
     * @param val 初始值
     * @return 转换后值
     */
    protected Object dealValue(Object val) {
        return val;
    }

    /**
     * 用于动态设置样式
     * 
     * @param cell
     * @param cellStyle
     * @param cellDimType
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        // 动态设置部分样式
    }

    public AbsCellConverterStrategy(AnalyseTplReportCalcValDTO calcVal, CellDimTypeEnum cellDimType) {
        this.calcVal = calcVal;
        this.cellDimType = cellDimType;
        this.styleInfo = new CellStyleInfo();
    }

    /**
     * Because this constructor is private, every subclass must pass a calculated value and a
     * dimension type to the public constructor.
     */
    private AbsCellConverterStrategy() {

    }
}
