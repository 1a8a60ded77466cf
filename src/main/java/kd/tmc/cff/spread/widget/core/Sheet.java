/*
 * A sheet: a flat list of cells plus its size (row and column counts, i.e. last index + 1).
 */
package kd.tmc.cff.spread.widget.core;

import java.util.ArrayList;
import java.util.List;

public class Sheet {

    private List<Cell> cellList = new ArrayList<>();
    private int rowEndInx;
    private int colEndInx;

    public List<Cell> getCellList() {
        return cellList;
    }

    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
    }

    public int getRowEndInx() {
        return rowEndInx;
    }

    public void setRowEndInx(int rowEndInx) {
        this.rowEndInx = rowEndInx;
    }

    public int getColEndInx() {
        return colEndInx;
    }

    public void setColEndInx(int colEndInx) {
        this.colEndInx = colEndInx;
    }
}
