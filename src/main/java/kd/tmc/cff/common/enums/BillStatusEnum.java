package kd.tmc.cff.common.enums;

/**
 * Bill status: "A" staged (saved), "C" audited.
 */
public enum BillStatusEnum {
    STAGE("A"),
    AUDITED("C"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return value;
    }

    public static boolean isAudit(String billStatus) {
        return AUDIT.value.equals(billStatus);
    }
}
