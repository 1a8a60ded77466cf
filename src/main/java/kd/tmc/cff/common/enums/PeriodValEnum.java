/*
 * Period value type of a business chart.
 */
package kd.tmc.cff.common.enums;

public enum PeriodValEnum {
    TOTAL_AMOUNT("1");

    private final String value;

    PeriodValEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
