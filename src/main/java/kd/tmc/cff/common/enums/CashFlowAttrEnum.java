/*
 * Cash-flow attribute of a subject.
 */
package kd.tmc.cff.common.enums;

public enum CashFlowAttrEnum implements ITypeEnum {
    OPERATING("1"),
    INVESTING("2"),
    FINANCING("3");

    private final String number;

    CashFlowAttrEnum(String number) {
        this.number = number;
    }

    /**
     * ITypeEnum.getByNumber matches on this value, so "2" resolves to INVESTING.
     */
    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Returns the same string as getNumber, so either accessor can be used for the stored value.
     */
    public String getValue() {
        return number;
    }
}
