/*
 * Bill status: "A" staged (saved), "C" audited.
 */
package kd.tmc.cff.common.enums;

public enum BillStatusEnum {
    STAGE("A"),
    AUDITED("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
