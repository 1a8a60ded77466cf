/*
 * Metric data type written to a metric member; values are those of TemplateMetricDataType.
 */
package kd.tmc.cff.common.enums;

public enum MetricMemberDataTypeEnum {
    MONEY(TemplateMetricDataType.MONEY),
    PERCENT(TemplateMetricDataType.PERCENT);

    private final String value;

    MetricMemberDataTypeEnum(TemplateMetricDataType type) {
        this.value = type.getNumber();
    }

    public String getValue() {
        return value;
    }
}
