/*
 * A rectangular selection in the spread control; all four indices are inclusive.
 */
package kd.tmc.cff.spread.widget;

/**
 * A plain mutable holder; every index defaults to 0, so an unset selector covers only cell (0,0).
 */
public class SpreadSelector {

    /**
     * Because both ends are inclusive, a single cell has start equal to end, and rows 2 to 4 cover
     * three rows.
     */
    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
