/*
 * Data type of a metric member.
 */
package kd.tmc.cff.common.enums;

/**
 * The numbers "1" and "2" are the stored values, read through ITypeEnum's getNumber.
 */
public enum TemplateMetricDataType implements ITypeEnum {
    MONEY("1"),
    PERCENT("2");

    private final String number;

    TemplateMetricDataType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Identity check; MONEY, the only other constant, returns false.
     */
    public boolean isPercent() {
        return this == PERCENT;
    }
}
