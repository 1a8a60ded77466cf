/*
 * Dimension numbers used as member dimtype filter values; numbers are those of DimensionType.
 */
package kd.tmc.cff.common.enums;

public enum DimsionEnums {
    SUBJECT(DimensionType.SUBJECTS),
    METRIC(DimensionType.METRIC);

    private final String number;

    DimsionEnums(DimensionType type) {
        this.number = type.getNumber();
    }

    public String getNumber() {
        return number;
    }
}
