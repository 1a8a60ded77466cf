/*
 * Source of a body system record: created by hand, or by the fund plan application.
 */
package kd.tmc.cff.common.enums;

public enum BodySystemSourceEnum {
    MANUAL("1");

    private final String value;

    BodySystemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
