/*
 * Period granularity.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum PeriodType {
    YEAR("year"),
    HALF_YEAR("halfyear"),
    QUARTER("quarter"),
    MONTH("month"),
    TEN_DAY("tenday"),
    MONTH_WEEK("monthweek"),
    YEAR_WEEK("yearweek"),
    DAY("day");

    private final String number;

    PeriodType(String number) {
        this.number = number;
    }

    /**
     * Linear exact-match scan over the lowercase numbers, e.g. "quarter" gives QUARTER; a
     * different case such as "Month", an unknown number or null gives null rather than throwing.
     */
    public static PeriodType getByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
