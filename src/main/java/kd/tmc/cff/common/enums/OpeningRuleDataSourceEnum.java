/*
 * Data source of an opening-value rule, with the entity its balance data comes from.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum OpeningRuleDataSourceEnum {
    STOCK_BALANCE("1", "cff_stockbalance"),
    CUSTOM_VAL("2", null);

    private final String code;
    private final String entityType;

    OpeningRuleDataSourceEnum(String code, String entityType) {
        this.code = code;
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }

    public static OpeningRuleDataSourceEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
