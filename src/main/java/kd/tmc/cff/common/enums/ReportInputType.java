/*
 * Input way of a subject; WaysEnum uses the same numbers.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

/**
 * WaysEnum builds its values from these numbers, so renumbering a constant here also changes
 * WaysEnum's comparisons.
 */
public enum ReportInputType {
    MANUAL_INPUT("1"),
    DETAILED_REPORT("2"),
    SUMMARY_ITEM("3"),
    FORMULA("4");

    private final String number;

    ReportInputType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Exact match on the number, e.g. "4" gives FORMULA; null or an unmatched string gives null
     * rather than throwing.
     */
    public static ReportInputType getByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
