/*
 * Describes one report cell: the dimension and member it stands for, its display text, its
 * position and span, two nesting levels, flags, colour and value type. Identity rests only on
 * dataId, row and col. Two cells with the same ID at the same place are therefore equal even if
 * their text, spans or flags differ. The start and end getters turn position and span into an
 * inclusive range. clone gives a shallow copy, so object fields stay shared with the source.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.Objects;

import kd.tmc.cff.common.enums.SpecialColorEnum;
import kd.tmc.cff.spread.widget.DisplayTypeEnum;

public class AnalyseTplReportCalcValDTO implements Serializable, Cloneable {

    /**
     * May be null; equals and hashCode then treat two null IDs as matching.
     */
    private Object dataId;
    private Long dimensionId;
    private String dimensionName;
    private String displayVal;
    /**
     * col and row give the top-left cell; colSpan and rowSpan count the cells covered, and all
     * default to 0.
     */
    private int col;
    private Object value;
    private int row;
    private int colSpan;
    private int rowSpan;
    private int level;
    /**
     * dimLevel is written by AnalyseReportCalcTree.rebuildDimLevel as the depth below the tree
     * root. level is a separate value that callers set.
     */
    private int dimLevel;
    /**
     * Boolean flags default to false, so a new cell is disabled, not a summary, not a metric and
     * not hidden.
     */
    private boolean enable;
    private boolean summary;
    private boolean metric;
    private SpecialColorEnum specialColor;
    private AnalyseTplReportValueType valueType;
    private DisplayTypeEnum displayType;
    /**
     * 是否隐藏
     */
    private boolean hide;

    public int getStartRow() {
        return row;
    }

    public int getEndRow() {
        // Inclusive end: row 3 with rowSpan 2 ends at row 4. A span left at 0 yields one less than
        // the start row.
        return row + rowSpan - 1;
    }

    public int getStartCol() {
        return col;
    }

    public int getEndCol() {
        // The same inclusive rule applies: col 5 with colSpan 3 covers columns 5 to 7.
        return col + colSpan - 1;
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDisplayVal() {
        return displayVal;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    @Override
    public AnalyseTplReportCalcValDTO clone() {
        // Object.clone copies the fields one by one, so dataId, value, valueType and specialColor
        // references are shared with the source. Because the class implements Cloneable, the catch
        // is not reached.
        AnalyseTplReportCalcValDTO o = null;
        try {
            o = (AnalyseTplReportCalcValDTO) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AnalyseTplReportCalcValDTO that = (AnalyseTplReportCalcValDTO) o;
        // Only position and data ID decide equality; text, spans, levels and flags are ignored.
        return col == that.col && row == that.row && Objects.equals(dataId, that.dataId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal cells fall into the same
        // hash bucket.
        return Objects.hash(dataId, col, row);
    }

    public int getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(int dimLevel) {
        this.dimLevel = dimLevel;
    }

    public AnalyseTplReportValueType getValueType() {
        return valueType;
    }

    public void setValueType(AnalyseTplReportValueType valueType) {
        this.valueType = valueType;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public SpecialColorEnum getSpecialColor() {
        return specialColor;
    }

    public void setSpecialColor(SpecialColorEnum specialColor) {
        this.specialColor = specialColor;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String toString() {
        // Lists identity, dimension, text, position, span and levels only; the flags, colour and
        // types are left out.
        final StringBuilder sb = new StringBuilder("AnalyTplReportCalcValDTO{");
        sb.append("dataId=").append(dataId);
        sb.append(", dimensionId=").append(dimensionId);
        sb.append(", dimensionName='").append(dimensionName).append('\'');
        sb.append(", displayVal='").append(displayVal).append('\'');
        sb.append(", col=").append(col);
        sb.append(", value=").append(value);
        sb.append(", row=").append(row);
        sb.append(", colSpan=").append(colSpan);
        sb.append(", rowSpan=").append(rowSpan);
        sb.append(", level=").append(level);
        sb.append(", dimLevel=").append(dimLevel);
        sb.append('}');
        return sb.toString();
    }
}
