/*
 * Index item of a business chart.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum IndexItemEnum {
    TOTAL_FUNDS("1"),
    INFLOW("2"),
    OUTFLOW("3");

    private final String value;

    IndexItemEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Finds the constant by its stored code: "2" gives INFLOW, and an unknown or null value gives
     * null, since equals(null) is false.
     */
    public static IndexItemEnum getEnum(String value) {
        return Arrays.stream(values()).filter(e -> e.value.equals(value)).findFirst().orElse(null);
    }
}
