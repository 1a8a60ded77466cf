package kd.tmc.cff.common.enums;

/**
 * Value type of a report cell (ordinal()+1 is packed into 3 bits: keep the order).
 */
public enum ReportCellTypeEnum {
    TEXT,
    AMOUNT,
    PERCENT,
    DATE
}
