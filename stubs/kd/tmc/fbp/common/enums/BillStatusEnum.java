// Stand-in for the platform enum kd.tmc.fbp.common.enums.BillStatusEnum: "billstatus" values (audited is "C").
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAudit(String billStatus) {
        return AUDIT.value.equals(billStatus);
    }
}
