package kd.tmc.cff.common.enums;

/**
 * Chart type of a chart series.
 */
public enum ChartTypeEnum {
    LINE,
    BAR,
    CYCLE
}
