/*
 * Type of a system dimension; the number is the dimension's basedata value (and a main
 * dimension's number). CffDimensionEnum and DimsionEnums share these numbers.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum DimensionType {
    ORG("org"),
    CURRENCY("currency"),
    PERIOD("period"),
    SUBJECTS("subject"),
    METRIC("metric"),
    CUSTOM("custom"),
    SETTLEMENT_TYPE("settlement"),
    COMPANY("company"),
    DETAILDIM("detaildim");

    private final String number;

    DimensionType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    /**
     * Optional dimensions a system may add: carried in the custom/member columns of records.
     */
    public boolean isOptionDimension() {
        return this == CUSTOM || this == SETTLEMENT_TYPE || this == COMPANY;
    }

    /**
     * Built-in dimensions of every system.
     */
    public boolean isSystemDim() {
        return this != CUSTOM && this != DETAILDIM;
    }

    public static DimensionType getDimsionByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
