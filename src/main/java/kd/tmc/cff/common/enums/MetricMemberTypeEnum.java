/*
 * Metric type: a base (plain amount) metric or an analysis metric computed by formula.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum MetricMemberTypeEnum {
    BASE("1"),
    ANALYSE("2");

    private final String value;

    MetricMemberTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MetricMemberTypeEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.value.equals(code)).findFirst().orElse(null);
    }
}
