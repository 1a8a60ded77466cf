/*
 * Fields of the detail plan field entity (cff_detailplanfields).
 */
package kd.tmc.cff.common.property;

public final class DetailPlanFieldsProp {

    /** Fields read when a detail plan field is converted to a dimension. */
    public static final String CONVERT_FIELDS =
            "id,bodysys,name,detaildimtype,datatype,option,basedatatype,ismustinput,isshow,sort";

    private DetailPlanFieldsProp() {
    }
}
