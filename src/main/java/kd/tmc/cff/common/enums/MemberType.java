/*
 * Data type of a dimension's members (detail plan field datatype).
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum MemberType {
    DIM_MEMBER("dimmember"),
    ENUM("enum"),
    BASE_DATA("basedata"),
    MUTI_BASE_DATA("mulbasedata"),
    DATE("date"),
    AMOUNT("amount"),
    TEXT("text");

    /**
     * Has no getter, so the lookup below is the only place the number is read.
     */
    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    /**
     * Needs the exact stored spelling: "mulbasedata" gives MUTI_BASE_DATA, while the constant's
     * own name "muti_base_data", an unknown string or null all give null.
     */
    public static MemberType getDimsionByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
