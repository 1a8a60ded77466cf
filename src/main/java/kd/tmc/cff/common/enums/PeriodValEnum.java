package kd.tmc.cff.common.enums;

/**
 * Period value type of a business chart.
 */
public enum PeriodValEnum {
    TOTAL_AMOUNT("1"),
    END_BALANCE("2");

    private final String value;

    PeriodValEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
