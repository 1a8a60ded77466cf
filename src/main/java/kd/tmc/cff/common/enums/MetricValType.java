package kd.tmc.cff.common.enums;

/**
 * Value type of a metric member.
 */
public enum MetricValType {
    AMOUNT,
    PERCENT
}
