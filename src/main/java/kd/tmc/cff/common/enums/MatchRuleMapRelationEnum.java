/*
 * Map relation of a match-rule mapping entry.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

public enum MatchRuleMapRelationEnum {
    EQUALS("1"),
    CONTAINS("2");

    private final String code;

    MatchRuleMapRelationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Finds the constant by its code: "1" gives EQUALS and "2" gives CONTAINS. Any other value,
     * including null, gives null, so callers must handle that result.
     */
    public static MatchRuleMapRelationEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
