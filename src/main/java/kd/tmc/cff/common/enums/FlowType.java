/*
 * Flow direction of a subject: inflow, outflow or balance.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum FlowType {
    IN("in"),
    OUT("out"),
    BALANCE("balance");

    private final String number;

    FlowType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The match is exact and case-sensitive: "out" gives OUT, but "OUT" or null gives null,
     * because String.equals does not ignore case.
     */
    public static FlowType getByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
