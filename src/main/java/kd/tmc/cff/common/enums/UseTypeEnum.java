/*
 * Business use of a chart component.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum UseTypeEnum {
    CUSTOM("0", "自定义"),
    TOTAL_INFLOW("1", "累计流入总额"),
    TOTAL_OUTFLOW("2", "累计流出总额"),
    LIQUIDITY_GAP_ANALYSE("3", "资金缺口分析"),
    REVENUE_ANALYSE("4", "收支分析"),
    POSITION_ANALYSE("5", "头寸分析"),
    TOTAL_FUNDS("6", "资金总额");

    private final String value;
    private final String name;

    UseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static UseTypeEnum getEnum(String value) {
        return Arrays.stream(values()).filter(e -> e.value.equals(value)).findFirst().orElse(null);
    }

    /**
     * Funds-gap use, whose data setting is read from the TOTAL_FUNDS series row.
     */
    public static boolean isTotalFundsGaps(String useType) {
        return LIQUIDITY_GAP_ANALYSE.value.equals(useType);
    }

    /**
     * Distribution of the existing funds (ring chart).
     */
    public static boolean isExistFundsDis(String useType) {
        return TOTAL_FUNDS.value.equals(useType);
    }
}
