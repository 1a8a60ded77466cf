/*
 * Detail dimension type values for filters; values are those of DetailDimType.
 */
package kd.tmc.cff.common.enums;

public enum DetailDimTypeEnum {
    PLAN_AMOUNT(DetailDimType.PLAN_AMOUNT);

    private final String value;

    DetailDimTypeEnum(DetailDimType type) {
        this.value = type.getNumber();
    }

    public String getValue() {
        return value;
    }
}
