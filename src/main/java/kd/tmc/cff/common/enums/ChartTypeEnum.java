/*
 * Chart type of a chart series.
 */
package kd.tmc.cff.common.enums;

public enum ChartTypeEnum {
}
