/*
 * Fields of the dimension entity (cff_dimension).
 */
package kd.tmc.cff.common.property;

public final class DimensionProp {

    /** Fields read when a dimension record is converted to a main dimension. */
    public static final String allSelectProp =
            "id,name,cffname,number,dimensionrel,shrekdatakey,bodysystem,basedata";

    private DimensionProp() {
    }
}
