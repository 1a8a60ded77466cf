/*
 * One (possibly merged) spreadsheet cell: 0-based position, spans (1 = no merge), raw and
 * displayed value, editor type, style and flags. formula, when set, starts with "=".
 */
package kd.tmc.cff.spread.widget.core;

import kd.tmc.cff.common.enums.CellDimTypeEnum;
import kd.tmc.cff.spread.widget.CellTypeEnum;
import kd.tmc.cff.spread.widget.DisplayTypeEnum;
import kd.tmc.cff.spread.widget.style.CellStyleInfo;

/**
 * A mutable bean in which each setter stores its argument as given, with no range or null checks,
 * so callers must keep row and col 0-based and spans at least 1.
 */
public class Cell {

    private int row;
    private int col;
    /**
     * Default spans of 1 mean an unmerged cell; a cell at (4,1) with rowSpan 2 and colSpan 3
     * covers rows 4 to 5 and columns 1 to 3, which is the inclusive rectangle a SpreadSelector
     * gives as start (4,1) and end (5,3).
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    private Object dataId;
    private Object value;
    private Object displayValue;
    /**
     * Read for an F7WIDGET cell, where it names the base-data entity the picker offers; other
     * editor types may leave it null.
     */
    private Object widgetValue;
    private String formula;
    /**
     * Null until set; cellType picks the editor, while cellDimType holds a separate
     * CellDimTypeEnum classification.
     */
    private CellTypeEnum cellType;
    /**
     * Selects a border preset; DisplayTypeEnum's ordinal is packed into three bits elsewhere, so
     * the order of its constants must stay stable.
     */
    private DisplayTypeEnum displayType;
    private CellDimTypeEnum cellDimType;
    private String cellStyleMark;
    /**
     * styleInfo holds the style object and cellStyleMark a separate string mark; the two are set
     * independently.
     */
    private CellStyleInfo styleInfo;
    private int level;
    /**
     * The boolean flags default to false, so a new cell is unlocked and not a summary until set.
     */
    private boolean lock;
    private boolean summary;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    public String getFormula() {
        return formula;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }
}
