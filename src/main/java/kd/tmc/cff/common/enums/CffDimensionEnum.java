/*
 * Dimension kind used by analysis templates and report queries; numbers are those of DimensionType.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum CffDimensionEnum {
    ORG(DimensionType.ORG, "预测组织"),
    CURRENCY(DimensionType.CURRENCY, "币种"),
    PERIOD(DimensionType.PERIOD, "期间"),
    SUBJECT(DimensionType.SUBJECTS, "预测科目"),
    METRIC(DimensionType.METRIC, "度量"),
    CUSTOM(DimensionType.CUSTOM, "自定义维度"),
    SETLTMENT(DimensionType.SETTLEMENT_TYPE, "结算方式"),
    COMPANY(DimensionType.COMPANY, "经营公司");

    private final String number;
    private final String name;

    /**
     * The number comes from DimensionType, so both enums share one number per kind: SUBJECT
     * carries "subject" and SETLTMENT carries "settlement".
     */
    CffDimensionEnum(DimensionType type, String name) {
        this.number = type.getNumber();
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first constant whose number equals the argument. A null or unknown number gives
     * null, and "detaildim" also gives null because DETAILDIM has no constant here.
     */
    public static CffDimensionEnum getDimsionByNumber(String number) {
        return Arrays.stream(values()).filter(e -> e.number.equals(number)).findFirst().orElse(null);
    }

    public static boolean isCurrency(CffDimensionEnum dim) {
        return dim == CURRENCY;
    }

    public static boolean isSubject(CffDimensionEnum dim) {
        return dim == SUBJECT;
    }

    /**
     * The comparison starts from the constant's own number, so a null argument returns false
     * instead of throwing.
     */
    public static boolean isCustom(String number) {
        return CUSTOM.number.equals(number);
    }

    /**
     * The fixed dimensions every system has.
     */
    public static boolean isMainDim(CffDimensionEnum dim) {
        // Only ORG, CURRENCY, PERIOD, SUBJECT and METRIC count, so CUSTOM, SETLTMENT, COMPANY and
        // a null argument all return false.
        return dim == ORG || dim == CURRENCY || dim == PERIOD || dim == SUBJECT || dim == METRIC;
    }
}
