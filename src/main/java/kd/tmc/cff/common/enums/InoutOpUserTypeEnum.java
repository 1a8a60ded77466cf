/*
 * Counterparty type of a history in/out detail; the code is the counterparty's base-data entity.
 */
package kd.tmc.cff.common.enums;

public enum InoutOpUserTypeEnum {
    BOS_ORG("bos_org"),
    BD_CUSTOMER("bd_customer"),
    BD_SUPPLIER("bd_supplier");

    private final String code;

    InoutOpUserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
