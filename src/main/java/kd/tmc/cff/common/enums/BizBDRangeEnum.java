package kd.tmc.cff.common.enums;

/**
 * Range of a mapped business base-data row: this level only, or including its sub-levels.
 */
public enum BizBDRangeEnum {
    CURRENT("1"),
    SUBLEVEL("2");

    private final String value;

    BizBDRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
