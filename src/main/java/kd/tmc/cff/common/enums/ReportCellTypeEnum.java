/*
 * Value type of a report cell (ordinal()+1 is packed into 3 bits: keep the order).
 */
package kd.tmc.cff.common.enums;

public enum ReportCellTypeEnum {
    TEXT,
    AMOUNT,
    PERCENT,
    DATE
}
