/*
 * Use scenario of a metric.
 */
package kd.tmc.cff.common.enums;

/**
 * Implements ITypeEnum; getNumber and getValue return the same stored number, so either accessor
 * works for comparisons.
 */
public enum MetricMemberUseTypeEnum implements ITypeEnum {
    FORECAST("1");

    private final String number;

    MetricMemberUseTypeEnum(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getValue() {
        return number;
    }
}
