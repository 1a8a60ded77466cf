/*
 * Area of the report grid a cell belongs to (ordinal()+1 is packed into 3 bits: keep the order).
 */
package kd.tmc.cff.common.enums;

public enum CellDimTypeEnum {
    ROWDIMS,
    COLDIMS,
    DATADIMS,
    EXTDIMS
}
