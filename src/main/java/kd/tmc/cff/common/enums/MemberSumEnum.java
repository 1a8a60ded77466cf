/*
 * Roll-up sign of a member into its parent.
 */
package kd.tmc.cff.common.enums;

public enum MemberSumEnum {
    PLUS("+");

    private final String code;

    MemberSumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
