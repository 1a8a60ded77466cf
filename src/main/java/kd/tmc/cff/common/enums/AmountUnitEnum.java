/*
 * Display unit of report amounts; the value is the number of base units (元) in one unit.
 */
package kd.tmc.cff.common.enums;

import java.math.BigDecimal;
import java.util.Arrays;

public enum AmountUnitEnum {
    ONE("1", "元"),
    THOUSAND("1000", "千元"),
    TEN_THOUSAND("10000", "万元"),
    MILLION("1000000", "百万元"),
    HUNDRED_MILLION("100000000", "亿元");

    private final String value;
    private final String name;

    AmountUnitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getMultiple() {
        return new BigDecimal(value);
    }

    public static AmountUnitEnum get(String value) {
        return Arrays.stream(values()).filter(e -> e.value.equals(value)).findFirst().orElse(null);
    }
}
