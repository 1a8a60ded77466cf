/*
 * Range of a mapped business base-data row: this level only, or including its sub-levels.
 */
package kd.tmc.cff.common.enums;

public enum BizBDRangeEnum {
    SUBLEVEL("2");

    private final String value;

    BizBDRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
