package kd.tmc.cff.common.enums;

/**
 * Area of the report grid a cell belongs to (ordinal()+1 is packed into 3 bits: keep the order).
 */
public enum CellDimTypeEnum {
    ROWDIMS,
    COLDIMS,
    DATADIMS,
    EXTDIMS
}
