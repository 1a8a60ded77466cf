package kd.tmc.cff.common.enums;

/**
 * Roll-up sign of a member into its parent.
 */
public enum MemberSumEnum {
    PLUS("+"),
    MINUS("-");

    private final String code;

    MemberSumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
