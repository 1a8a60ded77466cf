/*
 * Type of a detail plan field dimension (cff_detailplanfields.detaildimtype). The extension value,
 * when set, is the base-data entity searched by name for this type.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum DetailDimType {
    PLAN_AMOUNT("planamount", null),
    PLAN_DATE("plandate", null),
    CONNTERPARTY_TYPE("counterpartytype", null),
    COUNTERPARTY_NAME("counterpartyname", null),
    BANK_CATE("bankcate", "bd_bankcate"),
    BANK_ACCOUNT("bankaccount", "bd_accountbanks"),
    BUSINESS_PARTNER("businesspartner", "bd_bizpartner");

    private final String number;
    private final Object extVal;

    DetailDimType(String number, Object extVal) {
        this.number = number;
        this.extVal = extVal;
    }

    public String getNumber() {
        return number;
    }

    public Object getExtVal() {
        return extVal;
    }

    public static DetailDimType getDimsionByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }
}
