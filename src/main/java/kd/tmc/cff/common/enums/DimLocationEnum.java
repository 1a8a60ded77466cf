/*
 * Area where a template dimension is placed.
 */
package kd.tmc.cff.common.enums;

public enum DimLocationEnum {
    ROW,
    COL,
    PAGE;

    public boolean inRow() {
        return this == ROW;
    }

    public boolean inCol() {
        return this == COL;
    }

    public boolean inPage() {
        return this == PAGE;
    }
}
