/*
 * Value type of a metric member.
 */
package kd.tmc.cff.common.enums;

public enum MetricValType {
}
