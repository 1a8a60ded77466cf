/*
 * Nesting level of a dimension in an analysis-scheme layout.
 */
package kd.tmc.cff.common.enums;

public enum DimLevelEnum {
    ONE(1),
    TWO(2),
    THREE(3);

    private final int value;

    DimLevelEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
